/*
 * STAND-IN (not part of the SDK): a plain stand-in for the vendor's cloud, which commands other
 * machines and is not rebuilt. On loopback and free ports it runs the HTTP API (HttpApi), the login
 * server and the long-connection server in the frame format of Frame, relays the app's JSON
 * commands to the devices bound to the user (DeviceStandIn) and pushes their answers and the
 * messages a test or the example asks for. Every answer is computed from its input and its state.
 * Start it in-process with start(), or from main() with "loginName md5Password" pairs.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn {
    public static final int HEARTBEAT_SECONDS = 30;

    public static class Account {
        public String loginName;
        public String password;
        public String uid;
        public String openId;
        public String apiKey;
        public String nickname;
        public String telephone;
        public String email;
        public String birthday;
        public String sex;
        public String extPropVal;
        public byte[] avatar;
        public final List<JSONObject> groups = new CopyOnWriteArrayList<>();
        /** Messages kept while the user had no long connection. */
        public final List<JSONObject> offline = new CopyOnWriteArrayList<>();
        /** Types of the control frames received: 4 unsubscribe, 5 ping. */
        public final List<Integer> controlFrames = new CopyOnWriteArrayList<>();
        volatile Connection connection;

        public boolean isConnected() {
            return connection != null;
        }
    }

    /** Devices by did; the dids each user has bound; each device's host user. */
    final Map<String, DeviceStandIn> devices = new ConcurrentHashMap<>();
    final Map<String, Set<String>> bindings = new ConcurrentHashMap<>();
    final Map<String, String> hosts = new ConcurrentHashMap<>();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, String> valCodes = new ConcurrentHashMap<>();
    final Map<String, JSONObject> messages = new ConcurrentHashMap<>();
    final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    final Map<String, String[]> modelMap = new ConcurrentHashMap<>();
    final Map<String, JSONObject> menus = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    /** While set, the HTTP API keeps each request it receives until this counts down. */
    public volatile CountDownLatch httpHold;

    private final HttpApi http;
    private final ServerSocket loginServer;
    private final ServerSocket longServer;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    private CloudStandIn() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        loginServer = new ServerSocket(0, 50, loopback);
        longServer = new ServerSocket(0, 50, loopback);
        http = new HttpApi(this);
        accept(loginServer, this::login);
        accept(longServer, this::longConnection);
    }

    public static CloudStandIn start() throws IOException {
        return new CloudStandIn();
    }

    public String httpAddr() {
        return "http://127.0.0.1:" + http.port();
    }

    public int loginPort() {
        return loginServer.getLocalPort();
    }

    public int longPort() {
        return longServer.getLocalPort();
    }

    public void stop() {
        stopped = true;
        http.stop();
        close(loginServer);
        close(longServer);
        for (Socket socket : sockets) {
            close(socket);
        }
        for (DeviceStandIn device : devices.values()) {
            device.stopLan();
        }
    }

    public Account addUser(String loginName, String md5Password) {
        Account account = new Account();
        account.loginName = loginName;
        account.password = md5Password;
        accounts.put(loginName, account);
        return account;
    }

    public Account account(String loginName) {
        return accounts.get(loginName);
    }

    /** Registers a device as made, bound to nobody. */
    public DeviceStandIn addDevice(String did, String pin, String lanPin, String model) {
        DeviceStandIn device = new DeviceStandIn(did, pin, lanPin, model);
        devices.put(did, device);
        return device;
    }

    public DeviceStandIn device(String did) {
        return devices.get(did);
    }

    /** Binds a device to a user; the first user becomes its host. */
    public synchronized void bind(String loginName, String did) {
        bindings.computeIfAbsent(loginName, k -> new LinkedHashSet<>()).add(did);
        hosts.putIfAbsent(did, loginName);
    }

    public synchronized void unbind(String loginName, String did) {
        Set<String> dids = bindings.get(loginName);
        if (dids != null) {
            dids.remove(did);
        }
        if (loginName.equals(hosts.get(did))) {
            hosts.remove(did);
        }
    }

    public synchronized boolean isBound(String loginName, String did) {
        Set<String> dids = bindings.get(loginName);
        return dids != null && dids.contains(did);
    }

    public synchronized List<DeviceStandIn> devicesOf(String loginName) {
        List<DeviceStandIn> list = new ArrayList<>();
        Set<String> dids = bindings.get(loginName);
        if (dids != null) {
            for (String did : dids) {
                list.add(devices.get(did));
            }
        }
        return list;
    }

    public synchronized List<String> usersOf(String did) {
        List<String> users = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : bindings.entrySet()) {
            if (entry.getValue().contains(did)) {
                users.add(entry.getKey());
            }
        }
        return users;
    }

    public String host(String did) {
        return hosts.get(did);
    }

    /** The verification code last sent to an account for a purpose (flag), as the SMS or mail gateway would deliver it. */
    public String valCode(String account, String flag) {
        return valCodes.get(account + "/" + flag);
    }

    /** A file the HTTP API serves under /files/{name}, with its content type (null for none). */
    public void putFile(String name, String contentType, byte[] body) {
        files.put(name, new StoredFile(contentType, body));
    }

    /** A menu the HTTP API serves as /menu/{id}.zip, holding cmd.json. */
    public String putMenu(String id, JSONObject cmd) {
        menus.put(id, cmd);
        return httpAddr() + "/menu/" + id + ".zip";
    }

    public void mapModel(String thirdModel, String model, String modelPin) {
        modelMap.put(thirdModel, new String[]{model, modelPin});
    }

    /** Sends a message to the user's long connection, or keeps it as an offline message. */
    public void push(String loginName, JSONObject message) {
        Account account = accounts.get(loginName);
        Connection connection = account.connection;
        if (connection == null || !connection.send(17, message.toString().getBytes(StandardCharsets.UTF_8))) {
            account.offline.add(message);
        }
    }

    /** A business message ("message" push) with its detail kept for /businessMessage/{id}. */
    public String postMessage(String loginName, String content) {
        String id = String.valueOf(messages.size() + 1);
        try {
            JSONObject message = new JSONObject().put("cmd", "message").put("id", id).put("content", content);
            messages.put(id, message);
            push(loginName, message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return id;
    }

    /** Sends the kick-out frame: another client of this type logged in with the account. */
    public boolean kickout(String loginName, int clientType) {
        Connection connection = accounts.get(loginName).connection;
        return connection != null && connection.send(3, new byte[]{(byte) clientType});
    }

    /** Drops the user's long connection, as a server restart would. */
    public void disconnect(String loginName) {
        Connection connection = accounts.get(loginName).connection;
        if (connection != null) {
            close(connection.socket);
        }
    }

    /** Takes a device on or off line and tells its users. */
    public void setOnline(String did, boolean online) {
        DeviceStandIn device = devices.get(did);
        device.online = online;
        for (String user : usersOf(did)) {
            try {
                push(user, new JSONObject().put("cmd", online ? "online" : "offline").put("from", did));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    Account byOpenId(String openId) {
        for (Account account : accounts.values()) {
            if (openId != null && openId.equals(account.openId)) {
                return account;
            }
        }
        return null;
    }

    String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    interface Session {
        void run(Socket socket) throws Exception;
    }

    private void accept(final ServerSocket server, final Session session) {
        Thread thread = new Thread(() -> {
            while (!stopped) {
                try {
                    final Socket socket = server.accept();
                    sockets.add(socket);
                    new Thread(() -> {
                        try {
                            session.run(socket);
                        } catch (Exception ignored) {
                            // the peer went away
                        } finally {
                            close(socket);
                            sockets.remove(socket);
                        }
                    }, "standin-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-accept");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Login server: a type 9 frame whose extension is login type, platform (2 bytes) and login name,
     * its data keyed with the user's md5 password. The reply issues uid, openId and apiKey and names
     * the long-connection server; an unknown user or a frame that does not decrypt gets status 2.
     */
    private void login(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        Frame frame = Frame.read(in);
        if (frame == null || frame.type != 9 || frame.ext.length < 4) {
            return;
        }
        String name = new String(frame.ext, 3, frame.ext.length - 3, StandardCharsets.UTF_8);
        Account account = accounts.get(name);
        if (account == null || frame.open(account.password) == null) {
            out.write(Frame.bare(11, Frame.status(2)));
            in.read();
            return;
        }
        account.uid = token();
        account.openId = token();
        account.apiKey = token();
        byte[] data = new byte[104];
        System.arraycopy(Frame.status(0), 0, data, 0, 2);
        System.arraycopy(account.uid.getBytes(StandardCharsets.US_ASCII), 0, data, 2, 32);
        System.arraycopy(account.openId.getBytes(StandardCharsets.US_ASCII), 0, data, 34, 32);
        System.arraycopy(account.apiKey.getBytes(StandardCharsets.US_ASCII), 0, data, 66, 32);
        byte[] ip = InetAddress.getByName("127.0.0.1").getAddress();
        System.arraycopy(ip, 0, data, 98, 4);
        data[102] = (byte) (longPort() >> 8);
        data[103] = (byte) longPort();
        out.write(Frame.build(11, random.nextInt(10000), data, Frame.status(0), account.password));
        in.read();
    }

    /**
     * Long-connection server: a type 10 frame whose extension is the uid the login issued. The
     * reply gives the heartbeat seconds and, at offset 9, whether offline messages wait. Then it
     * answers heartbeats, relays type 17 JSON commands to the user's devices and records the
     * control frames.
     */
    private void longConnection(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        Frame frame = Frame.read(in);
        if (frame == null || frame.type != 10) {
            return;
        }
        String uid = new String(frame.ext, StandardCharsets.US_ASCII);
        Account account = null;
        for (Account a : accounts.values()) {
            if (uid.equals(a.uid)) {
                account = a;
            }
        }
        if (account == null || frame.open(account.password) == null) {
            socket.getOutputStream().write(Frame.bare(11, Frame.status(3)));
            return;
        }
        Connection connection = new Connection(socket, account.password);
        byte[] body = new byte[10];
        body[3] = HEARTBEAT_SECONDS;
        body[9] = (byte) (account.offline.isEmpty() ? 0 : 1);
        connection.send(11, body, Frame.status(0));
        account.connection = connection;
        try {
            while ((frame = Frame.read(in)) != null) {
                if (frame.type == Frame.HEARTBEAT) {
                    connection.send(2, null);
                } else if (frame.type == 4 || frame.type == 5) {
                    account.controlFrames.add(frame.type);
                } else if (frame.type == 17) {
                    byte[] plain = frame.open(account.password);
                    if (plain != null) {
                        relay(account, new JSONObject(Frame.text(plain)));
                    }
                }
            }
        } finally {
            if (account.connection == connection) {
                account.connection = null;
            }
        }
    }

    private void relay(Account account, JSONObject command) throws JSONException {
        String did = command.optString("to", command.optString("did"));
        DeviceStandIn device = devices.get(did);
        if (device == null || !isBound(account.loginName, did) || !device.online) {
            return;
        }
        JSONObject reply = device.answer(command, "cloud");
        if (reply != null) {
            push(account.loginName, reply);
        }
    }

    static class StoredFile {
        final String contentType;
        final byte[] body;

        StoredFile(String contentType, byte[] body) {
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** One app's long connection; frames out carry the server's own sequence numbers. */
    static class Connection {
        private final Socket socket;
        private final String key;
        private int seq;

        Connection(Socket socket, String key) {
            this.socket = socket;
            this.key = key;
            this.seq = (int) (Math.random() * 10000);
        }

        boolean send(int type, byte[] data) {
            return send(type, data, null);
        }

        synchronized boolean send(int type, byte[] data, byte[] ext) {
            try {
                seq = (seq + 1) & 0xffff;
                socket.getOutputStream().write(Frame.build(type, seq, data, ext, key));
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = start();
        for (int i = 0; i + 1 < args.length; i += 2) {
            cloud.addUser(args[i], args[i + 1]);
        }
        System.out.println("http " + cloud.httpAddr() + " login 127.0.0.1:" + cloud.loginPort());
        Thread.currentThread().join();
    }
}
