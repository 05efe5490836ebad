/*
 * STAND-IN (not part of the SDK): a plain device, not rebuilt. It keeps its status ("as": dvid ->
 * value), answers the commands the cloud relays or the LAN carries from that status, and records
 * each request with the way it came. On request it also serves the LAN: discovery on UDP 7680
 * (binary, LAN 2.0) and 7682 (JSON "getLanDev", LAN 1.0), and a TCP connection on 7681, framed and
 * keyed with lanPin twice (LAN 2.0) or newline JSON (an old, LAN 1.0 device). Loopback only.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a device on loopback: answer keeps a string status map and a record of every request, and
 * maps query, opt, upgrade, startCamera and acts commands to replies built from that status.
 * Replies are null when the device is silent, and code -1003 is returned while timeoutReplies
 * lasts. startLan starts daemon threads for UDP discovery and a TCP server on fixed ports. Each
 * accepted socket gets its own thread, which uses either newline JSON (old) or frames keyed with
 * lanPin twice. stopLan closes every socket, which ends those loops.
 */
public class DeviceStandIn {
    public static final int DISCOVERY_PORT = 7680;
    public static final int LAN_PORT = 7681;
    public static final int QUERY_PORT = 7682;

    public final String did;
    public final String pin;
    public volatile String lanPin;
    public final String model;
    public String mac;
    public String name;
    public String pid = "0";
    public int order;
    public volatile boolean online = true;
    /** An old device answers in the "values" form and serves LAN 1.0. */
    public volatile boolean old;
    /** A silent device answers nothing. */
    public volatile boolean silent;
    /** This many commands are answered with code -1003 before the device answers again. */
    public volatile int timeoutReplies;
    public String version = "1.0";
    public String newVersion = "1.1";

    final JSONObject status = new JSONObject();
    private JSONObject recipe;
    private String actsStatus = "stop";
    private int actsStep;
    /** Each request as "cloud:" or "lan:" followed by its JSON. */
    private final List<String> requests = new ArrayList<>();

    private final List<AutoCloseable> lanSockets = new ArrayList<>();

    public DeviceStandIn(String did, String pin, String lanPin, String model) {
        this.did = did;
        this.pin = pin;
        this.lanPin = lanPin;
        this.model = model;
        this.name = did;
    }

    public synchronized DeviceStandIn set(String dvid, String value) {
        try {
            status.put(dvid, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public synchronized String get(String dvid) {
        return status.optString(dvid, null);
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The reply to one command, or null when the device stays silent or has none for it. */
    public synchronized JSONObject answer(JSONObject req, String via) throws JSONException {
        requests.add(via + ":" + req);
        String cmd = req.optString("cmd");
        String replyCmd;
        if ("query".equals(cmd)) {
            replyCmd = "resp";
        } else if ("opt".equals(cmd)) {
            replyCmd = "post";
        } else if ("upgrade".equals(cmd)) {
            replyCmd = "otaPost";
        } else if ("startCamera".equals(cmd)) {
            replyCmd = "connectNotify";
        } else if (cmd.startsWith("acts")) {
            replyCmd = "actsPost";
        } else {
            return null;
        }
        if (silent) {
            return null;
        }
        JSONObject reply = new JSONObject().put("cmd", replyCmd).put("mid", req.optString("mid")).put("from", did);
        if (timeoutReplies > 0) {
            timeoutReplies--;
            return reply.put("code", "-1003").put("msg", "timeout");
        }
        reply.put("code", "0");
        if ("opt".equals(cmd)) {
            JSONObject as = req.optJSONObject("as");
            if (as == null) {
                as = new JSONObject().put(req.getString("dvid"), req.getString("value"));
            }
            merge(as);
            putStatus(reply);
        } else if ("query".equals(cmd)) {
            putStatus(reply);
        } else if ("upgrade".equals(cmd)) {
            // 升级到请求的版本，未给出时升级到设备已知的新版本；已是该版本时报告完成
            String ver = req.optString("ver", newVersion);
            boolean upgrading = !ver.equals(version);
            version = ver;
            reply.put("type", req.optInt("type")).put("status", upgrading ? 2 : 3).put("percent", upgrading ? 0 : 100);
        } else if ("startCamera".equals(cmd)) {
            reply.put("p2pIp", "127.0.0.1").put("p2pPort", 10000 + Math.abs(did.hashCode() % 1000))
                    .put("relayIp", "127.0.0.1").put("relayPort", 11000 + Math.abs(did.hashCode() % 1000))
                    .put("session", did + "-" + req.optString("mid"));
        } else {
            acts(cmd, req, reply);
        }
        return reply;
    }

    private void acts(String cmd, JSONObject req, JSONObject reply) throws JSONException {
        if ("actsOpt".equals(cmd)) {
            recipe = req;
            actsStatus = "ready";
            actsStep = 0;
        } else if ("actsStart".equals(cmd)) {
            actsStatus = "run";
            actsStep = 1;
        } else if ("actsStep".equals(cmd)) {
            actsStep = Integer.parseInt(req.getString("realStep"));
        } else if ("actsPause".equals(cmd)) {
            actsStatus = "pause";
        } else if ("actsStop".equals(cmd)) {
            actsStatus = "stop";
            actsStep = 0;
        }
        JSONArray steps = recipe == null ? new JSONArray() : recipe.optJSONArray("steps");
        JSONObject applied = new JSONObject();
        if ("run".equals(actsStatus) && actsStep >= 1 && actsStep <= steps.length()) {
            JSONObject opts = steps.getJSONObject(actsStep - 1).optJSONObject("opts");
            if (opts != null) {
                merge(opts);
                applied = opts;
            }
        }
        reply.put("did", recipe == null ? "" : recipe.optString("id")).put("status", actsStatus)
                .put("step", actsStep).put("realStep", actsStep)
                .put("left", Math.max(0, steps.length() - actsStep)).put("as", applied);
    }

    private void merge(JSONObject as) throws JSONException {
        Iterator<String> keys = as.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            status.put(key, as.getString(key));
        }
    }

    private void putStatus(JSONObject reply) throws JSONException {
        if (!old) {
            reply.put("as", new JSONObject(status.toString()));
            return;
        }
        JSONArray values = new JSONArray();
        Iterator<String> keys = status.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(new JSONObject().put("dvid", key).put("value", status.getString(key)));
        }
        reply.put("values", values);
    }

    /** Joins the LAN: answers discovery and takes connections on the loopback ports. */
    public synchronized void startLan() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final DatagramSocket discovery = udp(loopback, DISCOVERY_PORT);
        final DatagramSocket query = udp(loopback, QUERY_PORT);
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, LAN_PORT));
        lanSockets.add(discovery);
        lanSockets.add(query);
        lanSockets.add(server);
        loop("discovery", discovery::isClosed, () -> {
            byte[] buf = new byte[512];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            discovery.receive(packet);
            if (!old && packet.getLength() >= 3 && (buf[2] & 0xff) == 6) {
                byte[] reply = discoveryReply();
                discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        });
        loop("query", query::isClosed, () -> {
            byte[] buf = new byte[512];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            query.receive(packet);
            String text = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
            if (old && "getLanDev".equals(new JSONObject(text).optString("cmd"))) {
                byte[] reply = new JSONObject().put("cmd", "lanDevInfo").put("did", did).toString()
                        .getBytes(StandardCharsets.UTF_8);
                query.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        });
        loop("lan", server::isClosed, () -> {
            final Socket socket = server.accept();
            synchronized (this) {
                lanSockets.add(socket);
            }
            new Thread(() -> serve(socket), "device-" + did).start();
        });
    }

    /** Leaves the LAN: every socket closes, so connected apps see the device drop. */
    public synchronized void stopLan() {
        for (AutoCloseable socket : lanSockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        lanSockets.clear();
    }

    private byte[] discoveryReply() {
        byte[] id = did.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[Math.max(10, 1 + id.length)];
        data[0] = (byte) id.length;
        System.arraycopy(id, 0, data, 1, id.length);
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        byte[] out = new byte[7 + data.length];
        out[0] = (byte) 0xaa;
        out[1] = (byte) 0xbb;
        out[2] = 11;
        out[3] = (byte) data.length;
        out[4] = (byte) sum;
        System.arraycopy(data, 0, out, 7, data.length);
        return out;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (old) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    JSONObject reply = "{0}".equals(line) ? null : answer(new JSONObject(line), "lan");
                    String text = reply == null ? "{1}" : reply.toString();
                    out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            String key = lanPin + lanPin;
            int seq = (int) (Math.random() * 10000);
            Frame login = Frame.read(in);
            if (login == null || login.type != 8 || login.open(key) == null) {
                out.write(Frame.bare(11, Frame.status(1)));
                return;
            }
            out.write(Frame.build(11, ++seq, null, Frame.status(0), key));
            Frame frame;
            while ((frame = Frame.read(in)) != null) {
                if (frame.type == Frame.HEARTBEAT) {
                    out.write(Frame.build(2, ++seq, null, null, key));
                } else if (frame.type == 17) {
                    byte[] plain = frame.open(key);
                    JSONObject reply = plain == null ? null : answer(new JSONObject(Frame.text(plain)), "lan");
                    if (reply != null) {
                        out.write(Frame.build(17, ++seq, reply.toString().getBytes(StandardCharsets.UTF_8), null, key));
                    }
                }
            }
        } catch (Exception ignored) {
            // the app or stopLan closed the connection
        }
    }

    private static DatagramSocket udp(InetAddress address, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        return socket;
    }

    interface Step {
        void run() throws Exception;
    }

    private void loop(String name, BooleanSupplier closed, Step step) {
        Thread thread = new Thread(() -> {
            while (!closed.getAsBoolean()) {
                try {
                    step.run();
                } catch (Exception ignored) {
                    // a bad datagram is dropped; a closed socket ends the loop
                }
            }
        }, name + "-" + did);
        thread.setDaemon(true);
        thread.start();
    }
}
