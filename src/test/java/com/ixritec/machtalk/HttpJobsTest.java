package com.ixritec.machtalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixritec.machtalk.bean.export.Custom;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.bean.export.DeviceAttrPostParam;
import com.ixritec.machtalk.bean.export.DeviceModelMapInfo;
import com.ixritec.machtalk.bean.export.DeviceVersion;
import com.ixritec.machtalk.bean.export.Group;
import com.ixritec.machtalk.bean.export.ServerTime;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.RequestManager;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.manager.DeviceManager;
import com.ixritec.machtalk.requestqueue.RequestDispatcher;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.EnumData.UnbindType;
import com.ixritec.machtalk.util.EnumData.UserType;
import com.ixritec.machtalk.util.EnumData.ValCodeType;
import com.ixritec.machtalk.util.MachtalkSDKType;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class HttpJobsTest extends CloudTestBase {
    /**
     * Login name of a second account, used where a device must be shared with, unbound from or
     * handed to another user.
     */
    private static final String OTHER = "13800000002";

    /**
     * Looked up on each call rather than kept in a field, so every use goes to the manager of the
     * SDK as currently set up.
     */
    private static RequestManager requests() {
        return MachtalkSDK.getRequestManager();
    }

    /** The "data" of a reply the app parses itself. */
    private static JSONObject data(Reply<Custom> reply) throws Exception {
        // `await()` blocks until the reply succeeds; the raw content is then parsed and its "data"
        // object returned. If the content has no "data" object, JSONObject throws and the test
        // fails.
        return new JSONObject(reply.await().getContent()).getJSONObject("data");
    }

    private static Reply<Integer> done() {
        return new Reply<Integer>() {};
    }

    private static FileDownload file(Reply<?> reply) {
        // Downloads report through `file` or `failed`, so this polls until one of them is set and
        // then requires that no failure was recorded.
        await(() -> reply.file != null || reply.failed != null);
        assertNull(reply.failed);
        return reply.file;
    }

    private void bound(String did, String pin, String lanPin) {
        cloud.addDevice(did, pin, lanPin, "m-" + did);
        cloud.bind(USER, did);
    }

    private DeviceManager fetchDevices() {
        Reply<DeviceAndGroup> list = new Reply<DeviceAndGroup>() {};
        requests().getDeviceList(list);
        list.await();
        return MachtalkSDK.getDeviceManager();
    }

    @Test
    public void deviceListFillsTheCacheAndHandsLanKeysToTheService() {
        // dev2 gets a higher order than dev1, and the test expects it first in the cached list;
        // the name filter "Lamp" finds only dev1.
        loginSdk();
        bound("dev1", "pin1", "lan1");
        bound("dev2", "pin2", "lan2");
        cloud.device("dev1").name = "Lamp";
        cloud.device("dev2").order = 5;
        Reply<DeviceAndGroup> list = new Reply<DeviceAndGroup>() {};
        requests().getDeviceList(list);
        assertEquals(2, list.await().getDevs().size());
        DeviceManager devices = MachtalkSDK.getDeviceManager();
        assertEquals("dev2", devices.getDeviceList().get(0).getDid());
        assertEquals("dev1", devices.getDeviceList("Lamp").get(0).getDid());
        assertEquals("lan1", devices.getDevice("dev1").getLanPin());
        // For the LAN pin "lan1" the connection layer is expected to hold "lan1lan1", i.e. the pin
        // written twice.
        assertEquals("lan1lan1", ConnectionManager.devicePasswords.get("dev1"));

        cloud.unbind(USER, "dev2");
        fetchDevices();
        assertNull(devices.getDevice("dev2"));
        assertFalse(ConnectionManager.devicePasswords.containsKey("dev2"));
        devices.clear();
        assertTrue(devices.getDeviceList().isEmpty());
    }

    @Test
    public void bindUnbindAndShare() throws Exception {
        loginSdk();
        cloud.addDevice("dev1", "pin1", "lan1", "m1");
        cloud.addDevice("dev2", "pin2", "lan2", "m2");
        // dev3 is found only through this mac value, which `bindDeviceByImei` passes below.
        cloud.addDevice("dev3", "pin3", "lan3", "m3").mac = "aabbccddeeff";
        Reply<Device> one = new Reply<Device>() {};
        requests().bindDevice("dev1", "m1", "pin1", "1700000000", "Lamp", one);
        assertEquals("Lamp", one.await().getName());
        Reply<Device> two = new Reply<Device>() {};
        // This overload takes two more string arguments after the name; the reply still carries
        // the bound device.
        requests().bindDevice("dev2", "m2", "pin2", "1700000000", "Fan", "30.5", "120.25", two);
        assertEquals("dev2", two.await().getDid());
        Reply<Device> three = new Reply<Device>() {};
        requests().bindDeviceByImei("aabbccddeeff", three);
        assertEquals("dev3", three.await().getDid());
        assertEquals(3, cloud.devicesOf(USER).size());

        DeviceManager devices = fetchDevices();
        Reply<Integer> unbound = done();
        requests().unbindDevice(devices.getDevice("dev1"), unbound);
        unbound.await();
        assertNull(devices.getDevice("dev1"));
        assertFalse(cloud.isBound(USER, "dev1"));

        cloud.addUser(OTHER, PASSWORD);
        cloud.bind(OTHER, "dev2");
        Reply<Integer> guest = done();
        requests().unbindDevice("dev2", UnbindType.HOST_UNBIND_CLIENT, OTHER, guest);
        guest.await();
        assertFalse(cloud.isBound(OTHER, "dev2"));
        assertEquals("dev2", devices.getDevice("dev2").getDid());

        Reply<Custom> share = new Reply<Custom>() {};
        requests().getShareCode("dev2", share);
        // The share code must be read while USER still holds dev2; USER then unbinds and rebinds
        // through the code alone.
        String code = data(share).getString("shareCode");
        requests().unbindDevice(devices.getDevice("dev2"), done());
        await(() -> !cloud.isBound(USER, "dev2"));
        Reply<Device> shared = new Reply<Device>() {};
        requests().bindShareDevice(code, shared);
        assertEquals("dev2", shared.await().getDid());
        assertTrue(cloud.isBound(USER, "dev2"));
    }

    @Test
    public void deviceQueriesAndReports() throws Exception {
        loginSdk();
        bound("dev1", "pin1", "lan1");
        // Attribute "2001" is what the description call later reports in "dvids", and newVersion
        // is what the version query returns.
        cloud.device("dev1").set("2001", "0");
        cloud.device("dev1").newVersion = "2.0";
        // Maps third-party model "TM-1" to the device's model "m-dev1" with model pin "mp1", which
        // `getModelInfoByThirdModel` returns.
        cloud.mapModel("TM-1", "m-dev1", "mp1");
        Reply<DeviceVersion> version = new Reply<DeviceVersion>() {};
        requests().getDeviceVersion("dev1", version);
        assertEquals("2.0", version.await().getNewVersion());
        Reply<List<User>> users = new Reply<List<User>>() {};
        requests().getDeviceUsers("dev1", users);
        assertEquals(USER, users.await().get(0).getLoginName());
        Reply<Custom> desc = new Reply<Custom>() {};
        requests().getDeviceAttributeDescription("dev1", desc);
        assertEquals("2001", data(desc).getJSONArray("dvids").getString(0));
        Reply<DeviceModelMapInfo> model = new Reply<DeviceModelMapInfo>() {};
        requests().getModelInfoByThirdModel("TM-1", model);
        assertEquals("mp1", model.await().getModelPin());

        DeviceAttrPostParam param = new DeviceAttrPostParam();
        param.setGid("m-dev1");
        param.setDeviceId("dev1");
        param.setDeviceAttr(2001, "1", null);
        Reply<Integer> posted = done();
        requests().postDeviceAttribute(param, posted);
        posted.await();
        assertEquals("1", cloud.device("dev1").get("2001"));
        Reply<Custom> fault = new Reply<Custom>() {};
        requests().postDeviceFault("dev1", "7,9", fault);
        assertEquals("9", data(fault).getJSONArray("fids").getString(1));
    }

    @Test
    public void renameSortTransferAndReset() throws Exception {
        loginSdk();
        bound("dev1", "pin1", "lan1");
        bound("dev2", "pin2", "lan2");
        DeviceManager devices = fetchDevices();
        Reply<Integer> renamed = done();
        // Passing null for the second argument changes only the name; the reply code is 0, and the
        // cached device is renamed too.
        requests().modDevice("dev1", null, "Kitchen", renamed);
        assertEquals(0, (int) renamed.await());
        assertEquals("Kitchen", cloud.device("dev1").name);
        assertEquals("Kitchen", devices.getDevice("dev1").getName());

        Reply<Integer> sorted = done();
        requests().sortDevice(new JSONObject().put("dev1", 3).put("dev2", 7), sorted);
        sorted.await();
        assertEquals(7, cloud.device("dev2").order);

        cloud.addUser(OTHER, PASSWORD);
        Reply<Integer> moved = done();
        requests().transferHost("dev1", OTHER, moved);
        moved.await();
        assertEquals(OTHER, cloud.host("dev1"));

        Reply<Integer> reset = done();
        // A reset leaves the device with no users at all, not just without USER.
        requests().resetDevice("dev2", "pin2", "1700000000", reset);
        reset.await();
        assertTrue(cloud.usersOf("dev2").isEmpty());
    }

    @Test
    public void groups() {
        loginSdk();
        Group group = new Group();
        group.setName("Home");
        group.setDids(Arrays.asList("dev1"));
        Reply<Group> added = new Reply<Group>() {};
        requests().addGroup(group, added);
        group.setId(added.await().getId());
        group.setName("Office");
        requests().modGroup(group, done());
        Reply<List<Group>> list = new Reply<List<Group>>() {};
        await(() -> "Office".equals(cloud.account(USER).groups.get(0).optString("name")));
        requests().getGroupList(list);
        assertEquals("Office", list.await().get(0).getName());
        // `list.data` still holds the list returned by `await()` above.
        assertEquals("dev1", list.data.get(0).getDids().get(0));
        Reply<Integer> deleted = done();
        requests().delGroup(group.getId(), deleted);
        deleted.await();
        assertTrue(cloud.account(USER).groups.isEmpty());
    }

    @Test
    public void accountWithoutLogin() throws Exception {
        initSdk();
        Reply<Custom> exists = new Reply<Custom>() {};
        requests().isUserExist(USER, UserType.PHONE, exists);
        assertTrue(data(exists).getBoolean("exist"));
        Reply<Integer> shortPhone = done();
        // A five-digit number is expected to be refused with a failure message containing "1002".
        requests().sendValCode("12345", UserType.PHONE, ValCodeType.VALCODE_REGIST, shortPhone);
        assertTrue(shortPhone.awaitFailure().contains("1002"));

        String phone = "13900000009";
        requests().sendValCode(phone, UserType.PHONE, ValCodeType.VALCODE_REGIST, done());
        // The second argument of `cloud.valCode` pairs with the code type: this file reads "1"
        // after VALCODE_REGIST, "2" after VALCODE_RESET_PASSWORD, "3" after VALCODE_CHANGE_EMAIL,
        // "4" after VALCODE_CHANGE_PHONE and "7" after VALCODE_BIND_PHONE.
        await(() -> cloud.valCode(phone, "1") != null);
        Reply<Integer> right = done();
        requests().checkValCode(phone, cloud.valCode(phone, "1"), UserType.PHONE, ValCodeType.VALCODE_REGIST, right);
        right.await();
        User user = user(null, "pw1");
        user.setTelephone(phone);
        Reply<Integer> reg = done();
        requests().regUser(user, UserType.PHONE, cloud.valCode(phone, "1"), reg);
        reg.await();
        assertEquals(DataUtil.md5("pw1", 32), cloud.account(phone).password);

        String mail = "a@b.example";
        // Email codes go through the overloads that also take the app id "app1"; the same id is
        // passed to check and register.
        requests().sendValCode(mail, UserType.EMAIL, "app1", ValCodeType.VALCODE_REGIST, done());
        await(() -> cloud.valCode(mail, "1") != null);
        Reply<Integer> checked = done();
        requests().checkValCode(mail, cloud.valCode(mail, "1"), UserType.EMAIL, ValCodeType.VALCODE_REGIST, "app1", checked);
        checked.await();
        // The same User object is reused, now carrying the email, for the second registration.
        user.setEmail(mail);
        Reply<Integer> regMail = done();
        requests().regUser(user, UserType.EMAIL, cloud.valCode(mail, "1"), "app1", regMail);
        regMail.await();

        requests().sendValCode(phone, UserType.PHONE, ValCodeType.VALCODE_RESET_PASSWORD, done());
        await(() -> cloud.valCode(phone, "2") != null);
        Reply<Integer> found = done();
        requests().findPwd(phone, cloud.valCode(phone, "2"), "pw2", UserType.PHONE, found);
        found.await();
        assertEquals(DataUtil.md5("pw2", 32), cloud.account(phone).password);
        requests().sendValCode(mail, UserType.EMAIL, "app1", ValCodeType.VALCODE_RESET_PASSWORD, done());
        await(() -> cloud.valCode(mail, "2") != null);
        Reply<Integer> foundMail = done();
        requests().findPwd(mail, cloud.valCode(mail, "2"), "pw3", UserType.EMAIL, "app1", foundMail);
        foundMail.await();
        assertEquals(DataUtil.md5("pw3", 32), cloud.account(mail).password);

        requests().sendValCode(phone, UserType.PHONE, ValCodeType.VALCODE_BIND_PHONE, done());
        await(() -> cloud.valCode(phone, "7") != null);
        Reply<Integer> bindChecked = done();
        requests().checkValCode(phone, cloud.valCode(phone, "7"), UserType.PHONE, ValCodeType.VALCODE_BIND_PHONE, bindChecked);
        // Checking a bind-phone code answers 0 both without and with the app id.
        assertEquals(Integer.valueOf(0), bindChecked.await());
        String otherPhone = "13900000008";
        requests().sendValCode(otherPhone, UserType.PHONE, "app1", ValCodeType.VALCODE_BIND_PHONE, done());
        await(() -> cloud.valCode(otherPhone, "7") != null);
        Reply<Integer> bindCheckedForApp = done();
        requests().checkValCode(otherPhone, cloud.valCode(otherPhone, "7"), UserType.PHONE, ValCodeType.VALCODE_BIND_PHONE, "app1", bindCheckedForApp);
        assertEquals(Integer.valueOf(0), bindCheckedForApp.await());

        Reply<Custom> wx = new Reply<Custom>() {};
        requests().getWXLoginAccessToken("wxapp", "wxcode", wx);
        assertEquals(40, data(wx).getString("access_token").length());
    }

    @Test
    public void profilePhoneEmailAndPassword() throws Exception {
        loginSdk();
        Reply<User> info = new Reply<User>() {};
        requests().getUserInfo(info);
        assertEquals(USER, info.await().getLoginName());
        User change = new User();
        change.setNickname("Ann");
        requests().modUser(change, done());
        await(() -> "Ann".equals(cloud.account(USER).nickname));
        Reply<Integer> pwd = done();
        requests().modPwd("secret", "secret2", pwd);
        pwd.await();
        // After modPwd the stored password must be the md5 of the new plain password.
        assertEquals(DataUtil.md5("secret2", 32), cloud.account(USER).password);

        requests().sendValCode("13900000001", UserType.PHONE, ValCodeType.VALCODE_CHANGE_PHONE, done());
        await(() -> cloud.valCode("13900000001", "4") != null);
        requests().modPhone("13900000001", cloud.valCode("13900000001", "4"), done());
        await(() -> "13900000001".equals(cloud.account(USER).telephone));
        requests().sendValCode("13900000002", UserType.PHONE, "app1", ValCodeType.VALCODE_CHANGE_PHONE, done());
        await(() -> cloud.valCode("13900000002", "4") != null);
        requests().modPhone("13900000002", cloud.valCode("13900000002", "4"), "app1", done());
        await(() -> "13900000002".equals(cloud.account(USER).telephone));
        requests().sendValCode("c@d.example", UserType.EMAIL, ValCodeType.VALCODE_CHANGE_EMAIL, done());
        await(() -> cloud.valCode("c@d.example", "3") != null);
        requests().modEmail("c@d.example", cloud.valCode("c@d.example", "3"), done());
        await(() -> "c@d.example".equals(cloud.account(USER).email));
        requests().sendValCode("e@f.example", UserType.EMAIL, "app1", ValCodeType.VALCODE_CHANGE_EMAIL, done());
        await(() -> cloud.valCode("e@f.example", "3") != null);
        requests().modEmail("e@f.example", cloud.valCode("e@f.example", "3"), "app1", done());
        await(() -> "e@f.example".equals(cloud.account(USER).email));

        requests().sendValCode("13900000003", UserType.PHONE, ValCodeType.VALCODE_BIND_PHONE, done());
        await(() -> cloud.valCode("13900000003", "7") != null);
        Reply<Object> phoneBound = new Reply<Object>() {};
        // bindPhone takes the md5 of the current password and the plain new one; the first reply
        // receives 0 on success.
        requests().bindPhone("13900000003", cloud.valCode("13900000003", "7"), DataUtil.md5("secret2", 32), "secret3", phoneBound, done());
        await(() -> Integer.valueOf(0).equals(phoneBound.data));
        assertEquals("13900000003", cloud.account(USER).telephone);
        assertEquals(DataUtil.md5("secret3", 32), cloud.account(USER).password);
        requests().sendValCode("13900000004", UserType.PHONE, "app1", ValCodeType.VALCODE_BIND_PHONE, done());
        await(() -> cloud.valCode("13900000004", "7") != null);
        requests().bindPhone("13900000004", cloud.valCode("13900000004", "7"), DataUtil.md5("secret3", 32), "secret4", "app1", phoneBound, done());
        await(() -> "13900000004".equals(cloud.account(USER).telephone));
        assertEquals(DataUtil.md5("secret4", 32), cloud.account(USER).password);

        // The bytes go up Base64-encoded; downloading from the URL the upload returned must give
        // back exactly the same bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Reply<Custom> avatar = new Reply<Custom>() {};
        requests().modAvatar("me.png", Base64.getEncoder().encodeToString(png), avatar);
        Reply<Object> got = new Reply<Object>() {};
        requests().getAvatar(data(avatar).getString("url"), got);
        assertArrayEquals(png, file(got).getInputStream().readAllBytes());
    }

    @Test
    public void logoutThenLogoff() {
        loginSdk();
        bound("dev1", "pin1", "lan1");
        DeviceManager devices = fetchDevices();
        Reply<Integer> out = done();
        requests().logout(out);
        out.await();
        assertNull(cloud.account(USER).apiKey);
        assertTrue(devices.getDeviceList().isEmpty());
        await(() -> !cloud.account(USER).isConnected());

        events.list.clear();
        // Logging in again goes through MessageManager, whose result is reported as an
        // "onLogin:1007" event rather than through a Reply.
        MachtalkSDK.getMessageManager().login(user(USER, PASSWORD), MachtalkSDKType.LOGIN_FROM_LOGIN);
        events.await("onLogin:1007");
        Reply<Integer> off = done();
        requests().logoff(off);
        off.await();
        assertNull(cloud.account(USER));
        assertTrue(cloud.devicesOf(USER).isEmpty());
    }

    @Test
    public void serverTimeIpMessagesAndFiles() throws Exception {
        loginSdk();
        Reply<ServerTime> time = new Reply<ServerTime>() {};
        requests().getServerTime(time);
        // The server time must lie within 5000 ms of the local clock.
        assertTrue(Math.abs(time.await().getTs() - System.currentTimeMillis()) < 5000);
        Reply<Custom> ip = new Reply<Custom>() {};
        requests().getClientIp(ip);
        assertEquals("127.0.0.1", data(ip).getString("ip"));
        // A message queued on the account beforehand must appear in the offline-message content.
        cloud.account(USER).offline.add(new JSONObject().put("cmd", "notify").put("content", "kept"));
        Reply<Custom> offline = new Reply<Custom>() {};
        requests().getOfflineMsgs(offline);
        assertTrue(offline.await().getContent().contains("kept"));
        String id = cloud.postMessage(USER, "news");
        Reply<Custom> detail = new Reply<Custom>() {};
        requests().getMsgDetail(id, detail);
        assertEquals("news", data(detail).getString("content"));

        cloud.putFile("fw.bin", "application/octet-stream", new byte[]{1, 2, 3});
        Reply<Object> fw = new Reply<Object>() {};
        requests().downloadFile(cloud.httpAddr() + "/files/fw.bin", fw);
        assertEquals("fw.bin", file(fw).getFileName());
        assertArrayEquals(new byte[]{1, 2, 3}, fw.file.getInputStream().readAllBytes());
        cloud.putFile("pic.jpg", "image/jpeg", new byte[]{4, 5});
        Reply<Object> pic = new Reply<Object>() {};
        // The dispatcher is taken before imageLoader so that the same instance can be checked
        // after its thread has ended.
        RequestDispatcher drained = RequestDispatcher.getInstance();
        requests().imageLoader(cloud.httpAddr() + "/files/pic.jpg", pic);
        assertArrayEquals(new byte[]{4, 5}, file(pic).getInputStream().readAllBytes());
        // Once the queue drains the dispatcher thread ends; enqueuing on the ended instance must
        // still deliver the file.
        await(() -> !drained.isAlive());
        Reply<Object> late = new Reply<Object>() {};
        drained.enqueue(cloud.httpAddr() + "/files/pic.jpg", late);
        assertArrayEquals(new byte[]{4, 5}, file(late).getInputStream().readAllBytes());
    }

    @Test
    public void needLoginIsRefusedWhileLoggedOut() {
        initSdk();
        Reply<User> info = new Reply<User>() {};
        requests().getUserInfo(info);
        assertTrue(info.awaitFailure().contains("-3004"));
    }

    @Test
    public void aRepeatIsDroppedUnlessItCanRepeat() {
        loginSdk();
        Group group = new Group();
        group.setName("Once");
        cloud.putFile("a.bin", "application/octet-stream", new byte[]{9});
        Reply<Group> first = new Reply<Group>() {};
        Reply<Group> repeat = new Reply<Group>() {};
        Reply<Object> one = new Reply<Object>() {};
        Reply<Object> two = new Reply<Object>() {};
        cloud.httpHold = new CountDownLatch(1);
        requests().addGroup(group, first);
        requests().addGroup(group, repeat);
        requests().downloadFile(cloud.httpAddr() + "/files/a.bin", one);
        requests().downloadFile(cloud.httpAddr() + "/files/a.bin", two);
        cloud.httpHold.countDown();
        file(one);
        // Both identical downloads complete, since a download may repeat.
        file(two);
        first.await();
        assertEquals(1, cloud.account(USER).groups.size());
        // The repeated addGroup is dropped: it neither succeeds nor fails, and only one group
        // exists.
        assertNull(repeat.data);
        assertNull(repeat.failed);
    }

    @Test
    public void aRefusedSignGoesToOnFailed() {
        loginSdk();
        cloud.account(USER).apiKey = "0123456789abcdef0123456789abcdef";
        Reply<User> info = new Reply<User>() {};
        requests().getUserInfo(info);
        assertTrue(info.awaitFailure().contains("1001"));
    }

    @Test
    public void httpErrorsAndWrongContentTypesFail() {
        initSdk();
        Reply<Object> missing = new Reply<Object>() {};
        requests().downloadFile(cloud.httpAddr() + "/files/none", missing);
        // A missing file fails with "-3000"; an HTML page and a reply without any content type
        // both fail with "-3001".
        assertTrue(missing.awaitFailure().contains("-3000"));
        cloud.putFile("page", "text/html", "<html></html>".getBytes());
        Reply<Object> html = new Reply<Object>() {};
        requests().downloadFile(cloud.httpAddr() + "/files/page", html);
        assertTrue(html.awaitFailure().contains("-3001"));
        cloud.putFile("raw", null, new byte[]{1});
        Reply<Object> raw = new Reply<Object>() {};
        requests().downloadFile(cloud.httpAddr() + "/files/raw", raw);
        assertTrue(raw.awaitFailure().contains("-3001"));
    }
}
