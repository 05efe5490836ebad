/*
 * STAND-IN (not part of the SDK): the cloud's HTTP API on loopback, every reply computed from the
 * request and the stand-in's state in the {"code":0,"data":...} shape, or a non-zero code and a
 * message when the input is wrong. Requests the SDK sends with need_login must carry the headers it
 * signs (ts, openId, sign = sha1(method + path + body + ts + apiKey)); a bad sign is refused.
 * /files/{name} serves the files a test puts, /menu/{id}.zip a menu zip holding its cmd.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpApi implements HttpHandler {
    private final CloudStandIn cloud;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> shareCodes = new HashMap<>();
    private int nextGroupId = 1;

    HttpApi(CloudStandIn cloud) throws IOException {
        this.cloud = cloud;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A failed check: the reply carries this code and message. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            CountDownLatch hold = cloud.httpHold;
            if (hold != null) {
                hold.await();
            }
            if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                CloudStandIn.StoredFile file = cloud.files.get(name);
                if (file == null) {
                    send(ex, 404, null, new byte[0]);
                } else {
                    String type = file.contentType;
                    if (type != null && !type.startsWith("image")) {
                        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
                    }
                    send(ex, 200, type, file.body);
                }
                return;
            }
            if (path.startsWith("/menu/") && path.endsWith(".zip")) {
                String id = path.substring("/menu/".length(), path.length() - 4);
                JSONObject menu = cloud.menus.get(id);
                if (menu == null) {
                    send(ex, 404, null, new byte[0]);
                    return;
                }
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + id + ".zip\"");
                send(ex, 200, "application/zip", zip(menu));
                return;
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            String bodyText = new String(raw, StandardCharsets.UTF_8);
            JSONObject body = bodyText.trim().isEmpty() ? new JSONObject() : new JSONObject(bodyText);
            Object data;
            try {
                data = route(ex, ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body, bodyText);
            } catch (Refusal refusal) {
                json(ex, new JSONObject().put("code", refusal.code).put("msg", refusal.getMessage()));
                return;
            }
            if (data instanceof byte[]) {
                send(ex, 200, "image/png", (byte[]) data);
                return;
            }
            JSONObject reply = new JSONObject().put("code", 0);
            if (data != null) {
                reply.put("data", data);
            }
            if (data instanceof JSONArray) {
                reply.put("total", ((JSONArray) data).length());
            }
            json(ex, reply);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(HttpExchange ex, String method, String path, Map<String, String> query,
                         JSONObject body, String bodyText) throws Exception {
        // 无需登录的接口
        switch (method + " " + path) {
            case "GET /v1/system/timestamp":
                return new JSONObject().put("ts", System.currentTimeMillis());
            case "GET /v1/ip/clientip":
                return new JSONObject().put("ip", ex.getRemoteAddress().getAddress().getHostAddress());
            case "GET /v1/user/valid":
                return new JSONObject().put("exist", find(query.get("value")) != null);
            case "POST /v1/validCode/send":
                return sendValCode(body);
            case "POST /v1/validCode/validate":
                checkCode(body.optString("value"), body.optString("flag"), body.optString("valCode"));
                return null;
            case "POST /v1/user/regist":
                return register(body);
            case "PUT /v1/user/forgetpassword": {
                String value = body.optString("value");
                checkCode(value, "2", body.optString("token"));
                account(value).password = body.getString("newPassword");
                return null;
            }
            case "GET /v1/user/weixin/accessToken":
                return new JSONObject().put("access_token", sha1(query.get("appid") + ":" + query.get("code")))
                        .put("openid", sha1(String.valueOf(query.get("code"))));
            default:
                break;
        }
        CloudStandIn.Account user = auth(ex, method, path, bodyText);
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        switch (method + " " + path) {
            case "GET /v1/user/devices": {
                JSONArray devs = new JSONArray();
                for (DeviceStandIn device : cloud.devicesOf(user.loginName)) {
                    devs.put(device(device));
                }
                return new JSONObject().put("devs", devs);
            }
            case "GET /v1/user/logout":
                user.apiKey = null;
                return null;
            case "PUT /v1/user/logoff":
                for (DeviceStandIn device : cloud.devicesOf(user.loginName)) {
                    cloud.unbind(user.loginName, device.did);
                }
                cloud.accounts.remove(user.loginName);
                return null;
            case "GET /v1/user":
                return new JSONObject().put("loginName", user.loginName).put("nickname", user.nickname)
                        .put("telephone", user.telephone).put("email", user.email).put("birthday", user.birthday)
                        .put("sex", user.sex).put("extPropVal", user.extPropVal).put("uid", user.uid);
            case "PUT /v1/user":
                user.nickname = body.optString("nickname", user.nickname);
                user.birthday = body.optString("birthday", user.birthday);
                user.extPropVal = body.optString("extPropVal", user.extPropVal);
                user.sex = body.optString("sex", user.sex);
                return null;
            case "PUT /v1/user/editpassword":
                if (!body.optString("oldPassword").equals(user.password)) {
                    throw new Refusal(2003, "old password is wrong");
                }
                user.password = body.getString("newPassword");
                return null;
            case "PUT /v1/user/avatar":
                user.avatar = Base64.getDecoder().decode(body.getString("base64"));
                return new JSONObject().put("url", cloud.httpAddr() + "/v1/user/avatar");
            case "GET /v1/user/avatar":
                if (user.avatar == null) {
                    throw new Refusal(2004, "no avatar");
                }
                return user.avatar;
            case "PUT /v1/user/telephone": {
                String phone = body.getString("telephone");
                if (!body.optString("valcode").equals(cloud.valCode(phone, "4"))) {
                    checkCode(phone, "7", body.optString("valcode"));
                }
                user.telephone = phone;
                return null;
            }
            case "PUT /v1/user/email":
                checkCode(body.getString("email"), "3", body.optString("valcode"));
                user.email = body.getString("email");
                return null;
            case "POST /v1/user/offMsgs": {
                JSONArray list = new JSONArray(user.offline);
                user.offline.clear();
                return list;
            }
            case "POST /v1/user/device/transfer":
                return transfer(user, body);
            case "POST /v1/user/device/group":
                synchronized (this) {
                    JSONObject group = group(body).put("id", nextGroupId++);
                    user.groups.add(group);
                    return new JSONObject().put("id", group.getInt("id"));
                }
            case "GET /v1/user/device/group/list":
                return new JSONArray(user.groups);
            case "POST /v1/device/sort": {
                JSONObject dids = body.getJSONObject("dids");
                Iterator<String> keys = dids.keys();
                while (keys.hasNext()) {
                    String did = keys.next();
                    owned(user, did).order = dids.getInt(did);
                }
                return null;
            }
            case "POST /v1/data/datapoints/post": {
                DeviceStandIn device = owned(user, body.getString("did"));
                JSONArray points = body.getJSONArray("data");
                for (int i = 0; i < points.length(); i++) {
                    device.set(points.getJSONObject(i).getString("aid"), points.getJSONObject(i).getString("value"));
                }
                return null;
            }
            case "POST /v1/data/faults/post":
                owned(user, body.getString("did"));
                return new JSONObject().put("fids", new JSONArray(body.getString("fids").split(",")));
            default:
                break;
        }
        if (path.startsWith("/v1/user/device/bind/mac/")) {
            for (DeviceStandIn device : cloud.devices.values()) {
                if (last.equals(device.mac)) {
                    return bind(user, device);
                }
            }
            throw new Refusal(3001, "no device with this mac");
        }
        if (path.startsWith("/v1/user/device/bind/")) {
            DeviceStandIn device = made(last);
            if (!device.pin.equals(body.optString("pin"))) {
                throw new Refusal(3002, "wrong pin");
            }
            if (body.has("name")) {
                device.name = body.getString("name");
            }
            return bind(user, device);
        }
        if (path.startsWith("/v1/user/device/unbind/")) {
            return unbind(user, last, body);
        }
        if (path.startsWith("/v1/user/device/share/bind/")) {
            String did;
            synchronized (shareCodes) {
                did = shareCodes.remove(last);
            }
            if (did == null) {
                throw new Refusal(3003, "unknown share code");
            }
            cloud.bind(user.loginName, did);
            return device(made(did));
        }
        if (path.startsWith("/v1/user/device/share/")) {
            host(user, last);
            String code = String.valueOf(100000 + cloud.random.nextInt(900000));
            synchronized (shareCodes) {
                shareCodes.put(code, last);
            }
            return new JSONObject().put("shareCode", code);
        }
        if (path.startsWith("/v1/user/device/users/")) {
            owned(user, last);
            JSONArray users = new JSONArray();
            for (String name : cloud.usersOf(last)) {
                CloudStandIn.Account account = cloud.account(name);
                users.put(new JSONObject().put("loginName", name).put("nickname", account == null ? null : account.nickname));
            }
            return users;
        }
        if (path.startsWith("/v1/user/device/group/")) {
            JSONObject group = null;
            for (JSONObject g : user.groups) {
                if (String.valueOf(g.getInt("id")).equals(last)) {
                    group = g;
                }
            }
            if (group == null) {
                throw new Refusal(4001, "no such group");
            }
            user.groups.remove(group);
            if ("PUT".equals(method)) {
                user.groups.add(group(body).put("id", group.getInt("id")));
            }
            return null;
        }
        if (path.startsWith("/v1/businessMessage/")) {
            JSONObject message = cloud.messages.get(last);
            if (message == null) {
                throw new Refusal(5001, "no such message");
            }
            return message;
        }
        if (path.startsWith("/v1/device/version/")) {
            DeviceStandIn device = owned(user, last);
            return new JSONObject()
                    .put("device", new JSONObject().put("ver", device.version).put("newVer", device.newVersion)
                            .put("info", "upgrade " + device.version + " to " + device.newVersion).put("cancel", 0)
                            .put("ts", String.valueOf(System.currentTimeMillis())))
                    .put("module", new JSONObject().put("ver", device.version).put("newVer", device.newVersion).put("cancel", 0));
        }
        if (path.startsWith("/v1/device/desc/")) {
            DeviceStandIn device = owned(user, last);
            JSONArray dvids = new JSONArray();
            synchronized (device) {
                Iterator<String> keys = device.status.keys();
                while (keys.hasNext()) {
                    dvids.put(keys.next());
                }
            }
            return new JSONObject().put("did", device.did).put("model", device.model).put("dvids", dvids);
        }
        if (path.startsWith("/v1/device/modelMap/")) {
            String[] model = cloud.modelMap.get(last);
            if (model == null) {
                throw new Refusal(3004, "unknown model");
            }
            return new JSONObject().put("gid", model[0]).put("modelPin", model[1]).put("thirdModel", last);
        }
        if (path.startsWith("/v1/device/reset/")) {
            DeviceStandIn device = owned(user, last);
            if (!device.pin.equals(body.optString("pin"))) {
                throw new Refusal(3002, "wrong pin");
            }
            for (String name : cloud.usersOf(last)) {
                cloud.unbind(name, last);
            }
            return null;
        }
        if ("PUT".equals(method) && parts.length == 4 && path.startsWith("/v1/device/")) {
            String target = body.optString("sid", "");
            DeviceStandIn device = owned(user, target.isEmpty() ? last : target);
            device.name = body.getString("name");
            return null;
        }
        throw new Refusal(404, "no such interface: " + method + " " + path);
    }

    private CloudStandIn.Account auth(HttpExchange ex, String method, String path, String body) throws Refusal {
        String openId = ex.getRequestHeaders().getFirst("openId");
        String ts = ex.getRequestHeaders().getFirst("ts");
        String sign = ex.getRequestHeaders().getFirst("sign");
        CloudStandIn.Account user = cloud.byOpenId(openId);
        if (user == null || user.apiKey == null || ts == null
                || !sha1(method + path + body + ts + user.apiKey).equals(sign)) {
            throw new Refusal(1001, "not logged in or bad sign");
        }
        return user;
    }

    private JSONObject sendValCode(JSONObject body) throws Exception {
        String value = body.getString("value");
        if (body.optInt("sendMode") == 2) {
            if (value.length() < 6 || !md5(value.substring(0, 3) + value.substring(value.length() - 3)
                    + new StringBuilder(value.substring(3, value.length() - 3)).reverse()).equals(body.optString("sign"))) {
                throw new Refusal(1002, "bad sign");
            }
        }
        String code = String.valueOf(100000 + cloud.random.nextInt(900000));
        cloud.valCodes.put(value + "/" + body.getString("flag"), code);
        return null;
    }

    private void checkCode(String account, String flag, String code) throws Refusal {
        String sent = cloud.valCode(account, flag);
        if (sent == null || !sent.equals(code)) {
            throw new Refusal(1003, "wrong verification code");
        }
    }

    private Object register(JSONObject body) throws Exception {
        String name = body.has("telephone") ? body.getString("telephone") : body.getString("email");
        checkCode(name, "1", body.optString("token"));
        if (find(name) != null) {
            throw new Refusal(2001, "account exists");
        }
        CloudStandIn.Account account = cloud.addUser(name, body.getString("password"));
        account.nickname = body.optString("nickname", null);
        account.telephone = body.optString("telephone", null);
        account.email = body.optString("email", null);
        return null;
    }

    private CloudStandIn.Account find(String value) {
        for (CloudStandIn.Account account : cloud.accounts.values()) {
            if (value != null && (value.equals(account.loginName) || value.equals(account.telephone)
                    || value.equals(account.email))) {
                return account;
            }
        }
        return null;
    }

    private CloudStandIn.Account account(String value) throws Refusal {
        CloudStandIn.Account account = find(value);
        if (account == null) {
            throw new Refusal(2002, "no such account");
        }
        return account;
    }

    private DeviceStandIn made(String did) throws Refusal {
        DeviceStandIn device = cloud.device(did);
        if (device == null) {
            throw new Refusal(3001, "no such device");
        }
        return device;
    }

    private DeviceStandIn owned(CloudStandIn.Account user, String did) throws Refusal {
        if (!cloud.isBound(user.loginName, did)) {
            throw new Refusal(3005, "device not bound");
        }
        return made(did);
    }

    private DeviceStandIn host(CloudStandIn.Account user, String did) throws Refusal {
        DeviceStandIn device = owned(user, did);
        if (!user.loginName.equals(cloud.host(did))) {
            throw new Refusal(3006, "not the host");
        }
        return device;
    }

    private JSONObject bind(CloudStandIn.Account user, DeviceStandIn device) throws Exception {
        if (cloud.host(device.did) != null) {
            throw new Refusal(3007, "device bound by another user");
        }
        cloud.bind(user.loginName, device.did);
        return device(device);
    }

    private Object unbind(CloudStandIn.Account user, String did, JSONObject body) throws Exception {
        owned(user, did);
        if (body.has("usr")) {
            host(user, did);
            cloud.unbind(body.getString("usr"), did);
        } else if (body.has("host")) {
            host(user, did);
            CloudStandIn.Account next = account(body.getString("host"));
            cloud.unbind(user.loginName, did);
            cloud.hosts.put(did, next.loginName);
        } else {
            cloud.unbind(user.loginName, did);
        }
        return null;
    }

    private Object transfer(CloudStandIn.Account user, JSONObject body) throws Exception {
        String did = body.getString("did");
        host(user, did);
        CloudStandIn.Account target = account(body.getString("to"));
        cloud.bind(target.loginName, did);
        cloud.hosts.put(did, target.loginName);
        return null;
    }

    private static JSONObject group(JSONObject body) throws JSONException {
        return new JSONObject().put("name", body.optString("name")).put("icon", body.optString("icon"))
                .put("pid", body.optInt("pid", -1)).put("dids", body.optJSONArray("dids") == null
                        ? new JSONArray() : body.getJSONArray("dids"));
    }

    private JSONObject device(DeviceStandIn device) throws JSONException {
        return new JSONObject().put("did", device.did).put("name", device.name).put("lanPin", device.lanPin)
                .put("pid", device.pid).put("online", device.online ? 1 : 0).put("order", device.order)
                .put("model", device.model).put("mac", device.mac);
    }

    private static byte[] zip(JSONObject menu) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("cmd.json"));
            zip.write(menu.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void json(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, 200, "application/json;charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().add("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String sha1(String text) {
        return hex("SHA-1", text);
    }

    static String md5(String text) {
        return hex("MD5", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
