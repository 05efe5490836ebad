/*
 * Tests device-level messaging over the long connection (status queries, operations, upgrades,
 * camera requests, menus, cloud pushes and permission-guarded broadcasts), plus FileUtil's unzip
 * and rename. Most tests follow one path: device registers and binds a device on the cloud with
 * dvid 1 at "0" and dvid 2 at "20", loginSdk logs in, and listDevices fills the SDK's device
 * cache. The test then sends through MessageManager, waits for the listener event, and checks both
 * the requests the cloud device recorded and the cached status read through as. runActs and the
 * menu test depend on onActs events adding up across calls, because the event list is never
 * cleared within a test.
 */
package com.ixritec.machtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.ixritec.machtalk.bean.MenuItem;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.bean.export.DeviceUpgrade;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.manager.message.device.CameraMessage;
import com.ixritec.machtalk.manager.message.device.DeviceOptionMessage;
import com.ixritec.machtalk.socket.message.MenuMessage;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.FileUtil;
import com.ixritec.machtalk.util.StorageConfig;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.DeviceStandIn;

public class DeviceMessagesTest extends CloudTestBase {

    private DeviceStandIn device(String did) {
        // Status starts with dvid 1 = "0" and dvid 2 = "20"; set returns the device, so calls can
        // be chained.
        DeviceStandIn device = cloud.addDevice(did, "pin", "0123456789abcdef", "oven").set("1", "0").set("2", "20");
        cloud.bind(USER, did);
        return device;
    }

    private void listDevices() {
        // Without this the SDK cache holds no device, and getDevice in as would return nothing to
        // read.
        new Reply<DeviceAndGroup>() {}.await(r -> MachtalkSDK.getRequestManager().getDeviceList(r));
    }

    private JSONObject as(String did) {
        // Reads the "as" object of the cached status, where dvid values sit as strings keyed by
        // dvid.
        return MachtalkSDK.getDeviceManager().getDevice(did).getStatus().optJSONObject("as");
    }

    @Test
    public void queryReplacesTheCachedStatus() {
        device("q1").set("2", "85");
        DeviceStandIn off = device("q2");
        off.online = false;
        loginSdk();
        listDevices();
        MessageManager messages = MachtalkSDK.getMessageManager();
        messages.queryDeviceStatus("q1");
        events.await("onQuery:q1");
        assertEquals("85", as("q1").optString("2"));
        // The query result replaces the cached status rather than merging into it, so a key absent
        // from the reply is absent afterwards.
        assertFalse(as("q1").has("1000"));
        // isDeviceLanOnline is expected to return 0 for q1.
        assertEquals(0, messages.isDeviceLanOnline("q1"));

        off.online = true;
        messages.queryAllDevStatus();
        await(() -> cloud.device("q1").requests().size() == 2);
        // q2 was offline when the list was loaded; after it is turned online on the cloud,
        // queryAllDevStatus must send q1 its second request and q2 none.
        assertTrue(off.requests().isEmpty());
    }

    @Test
    public void queryTimeoutIsResentOnceThenReported() {
        device("t1").timeoutReplies = 2;
        loginSdk();
        listDevices();
        MachtalkSDK.getMessageManager().queryDeviceStatus("t1");
        String query = events.await("onQuery:t1");
        // The test expects exactly two identical requests on the device, then an onQuery result
        // carrying code -1003 and an onOther event with 2010.
        assertTrue(query, query.contains("\"code\":\"-1003\""));
        List<String> requests = cloud.device("t1").requests();
        assertEquals(2, requests.size());
        assertEquals(requests.get(0), requests.get(1));
        events.await("onOther:2010");
    }

    @Test
    public void operationIsPostedAndMerged() {
        device("o1");
        loginSdk();
        listDevices();
        // dvids and values pair up by position: dvid 1 gets "1" and dvid 2 gets "180", both on the
        // device and in the cache.
        MachtalkSDK.getMessageManager().operateDevice("o1", "1,2", "1,180");
        String post = events.await("onPost:o1");
        assertTrue(post, post.contains("\"code\":\"0\""));
        assertEquals("180", cloud.device("o1").get("2"));
        assertEquals("1", as("o1").optString("1"));
        assertEquals("180", as("o1").optString("2"));

        // The same operation built as a DeviceOptionMessage and sent through sendMsg; its value
        // for dvid 1 must reach the cache.
        DeviceOptionMessage message = new DeviceOptionMessage("o1");
        message.setDvids("1");
        message.setValues("0");
        MachtalkSDK.getMessageManager().sendMsg(message);
        await(() -> "0".equals(as("o1").optString("1")));
    }

    @Test
    public void identicalPendingOperationIsDroppedAndItsTimeoutReported() {
        device("p1").silent = true;
        loginSdk();
        listDevices();
        MessageManager messages = MachtalkSDK.getMessageManager();
        messages.operateDevice("p1", "1", "1");
        await(() -> cloud.device("p1").requests().size() == 1);
        // Sent while the first identical post is still unanswered; it must not reach the device
        // (the count stays 1), and an onPost with -1003 must be reported instead.
        messages.operateDevice("p1", "1", "1");
        String post = events.await("onPost:p1");
        assertTrue(post, post.contains("\"cmd\":\"post\"") && post.contains("-1003"));
        assertEquals(1, cloud.device("p1").requests().size());

        // Once that timeout has been reported, the same operation is sent again and reaches the
        // device.
        messages.operateDevice("p1", "1", "1");
        await(() -> cloud.device("p1").requests().size() == 2);
    }

    @Test
    public void upgradeReachesTheDeviceAndItsProgressIsKept() throws Exception {
        device("u1");
        loginSdk();
        listDevices();
        DeviceUpgrade upgrade = new DeviceUpgrade();
        upgrade.setDeviceId("u1");
        upgrade.setOtaType(1);
        MachtalkSDK.getMessageManager().queryDeviceUpgrade(upgrade);
        events.await("onOtaPost:");
        assertTrue(cloud.device("u1").requests().get(0).contains("\"cmd\":\"upgrade\""));
        assertEquals("1.1", cloud.device("u1").version);
        // The cached OTA status must read [1,2,0] after the upgrade, and the device version must
        // be "1.1".
        assertEquals("[1,2,0]", MachtalkSDK.getDeviceManager().getDevice("u1").getOtaStatus().toString());
    }

    @Test
    public void cameraRequestGetsTheVideoServers() {
        device("c1");
        loginSdk();
        listDevices();
        MachtalkSDK.getMessageManager().sendMsg(new CameraMessage("c1", 0));
        String info = events.await("onVideoServerInfo:");
        assertTrue(info, info.contains("\"to\":\"c1\"") && info.contains("\"p2pIp\":\"127.0.0.1\""));
    }

    @Test
    public void menuIsDownloadedConvertedAndRunOnTheDevice() throws Exception {
        device("m1");
        loginSdk();
        listDevices();
        // The downloaded menu has two steps: the first with auto "1" setting dvid 2 to 90, the
        // second with auto "0" setting it to 60.
        String url = cloud.putMenu("601", new JSONObject("{\"actsType\":\"1\",\"acts\":{\"actsid\":\"601\","
                + "\"name\":\"Soup\",\"totalStep\":\"2\",\"steps\":["
                + "{\"auto\":\"1\",\"startNotice\":\"add water\",\"worktime\":\"60\",\"opts\":[{\"dvid\":\"2\",\"value\":\"90\"}]},"
                + "{\"auto\":\"0\",\"startNotice\":\"simmer\",\"worktime\":\"30\",\"opts\":[{\"dvid\":\"2\",\"value\":\"60\"}]}]}}"));
        Reply<Object> loaded = new Reply<Object>() {};
        MachtalkSDK.getMenuManager().loadMenu(url, "601", null, loaded);
        // Waits for either a load failure or the menu appearing in the cache, since the loaded
        // Reply may never see data.
        await(() -> loaded.failed != null || MachtalkSDK.getMenuManager().getMenu("601", false) != null);
        MenuItem menu = MachtalkSDK.getMenuManager().getMenu("601", false);
        // The cached item's url field holds the converted recipe as JSON: cmd becomes actsOpt,
        // each step's opts list becomes a map from dvid to value ({"2":"90"}), and the step with
        // auto "0" gets pause "1".
        JSONObject recipe = new JSONObject(menu.getUrl());
        assertEquals("actsOpt", recipe.getString("cmd"));
        assertEquals("90", recipe.getJSONArray("steps").getJSONObject(0).getJSONObject("opts").getString("2"));
        assertEquals("1", recipe.getJSONArray("steps").getJSONObject(1).getString("pause"));
        // A menu already in actsOpt form and without steps; sending it must leave it cached with
        // "602" as its title, not "Tea".
        String bare = cloud.putMenu("602", new JSONObject("{\"cmd\":\"actsOpt\",\"name\":\"Tea\"}"));
        new Reply<Integer>() {}.await(r -> MachtalkSDK.getMenuManager().loadMenu(bare, "602", null, r));
        MenuMessage noSteps = new MenuMessage("m1");
        noSteps.setMenuId("602");
        noSteps.setActsType("send");
        MachtalkSDK.getMessageManager().sendMsg(noSteps);
        assertEquals("602", MachtalkSDK.getMenuManager().getMenu("602", false).getTitle());

        MenuMessage send = new MenuMessage("m1");
        send.setMenuId("601");
        send.setActsType("send");
        runActs(send, 1);
        // The first request the device saw must carry menu id 601 and no "notice" text, so the
        // startNotice strings are not sent.
        assertTrue(cloud.device("m1").requests().get(0).contains("\"id\":\"601\""));
        assertFalse(cloud.device("m1").requests().get(0).contains("notice"));
        MenuMessage start = new MenuMessage("m1");
        start.setActsType("start");
        runActs(start, 2);
        // Starting runs step 1 and puts its dvid 2 value 90 into the cache; the actsStep with step
        // "2" then gives 60.
        assertEquals("90", as("m1").optString("2"));
        MenuMessage step = new MenuMessage("m1");
        step.setCmd("actsStep");
        step.setStep("2");
        runActs(step, 3);
        assertEquals("60", as("m1").optString("2"));
        MenuMessage pause = new MenuMessage("m1");
        pause.setActsType("pause");
        runActs(pause, 4);
        MenuMessage stop = new MenuMessage("m1");
        stop.setActsType("stop");
        runActs(stop, 5);
        // The last recorded event, from the stop message, must report status stop.
        assertTrue(events.list.get(events.list.size() - 1).contains("\"status\":\"stop\""));
    }

    @Test
    public void unzipMakesNestedFoldersKeepsAPagesFilesAndAFailedRenameKeepsItsSource() throws Exception {
        initSdk();
        File menus = new File(StorageConfig.cloudWindowDir, "menu");
        File web = new File(menus, "web");
        assertTrue(web.mkdirs());
        Files.write(new File(web, "index.html").toPath(), "old".getBytes());
        File zip = new File(menus, "web.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("new".getBytes());
            out.putNextEntry(new ZipEntry("a/b/c.txt"));
            out.write("deep".getBytes());
        }
        FileUtil.unzip(zip.getPath(), web.getPath());
        // readFile paths are resolved under StorageConfig.cloudWindowDir, so "menu/web" is the
        // same folder as web above.
        assertEquals("old", FileUtil.readFile("menu/web", "index.html"));
        assertEquals("deep", FileUtil.readFile("menu/web/a/b", "c.txt"));

        // Renaming to a path whose parent "none" does not exist must fail and leave the source
        // folder with its files in place.
        FileUtil.renameFile("menu", "web", "none/web");
        assertEquals("deep", FileUtil.readFile("menu/web/a/b", "c.txt"));
    }

    private void runActs(MenuMessage message, int count) {
        MachtalkSDK.getMessageManager().sendMsg(message);
        // Waits for the total number of onActs events to equal count exactly, so each call must
        // add exactly one; the totals run from 1 to 5 across the test.
        await(() -> events.list.stream().filter(e -> e.startsWith("onActs:")).count() == count);
    }

    @Test
    public void cloudPushesReachTheListenerAndTheCache() throws Exception {
        device("w1");
        loginSdk();
        listDevices();
        cloud.setOnline("w1", false);
        events.await("onWanOffline:w1");
        assertFalse(MachtalkSDK.getDeviceManager().getDevice("w1").isOnline());
        cloud.setOnline("w1", true);
        events.await("onWanOnline:w1");
        assertTrue(MachtalkSDK.getDeviceManager().getDevice("w1").isOnline());

        cloud.push(USER, new JSONObject("{\"cmd\":\"otaPost\",\"from\":\"w1\",\"type\":2,\"status\":6,\"percent\":40}"));
        events.await("onOtaPost:");
        // The pushed type 2, status 6 and percent 40 are kept in that order as [2,6,40].
        assertEquals("[2,6,40]", MachtalkSDK.getDeviceManager().getDevice("w1").getOtaStatus().toString());
        cloud.push(USER, new JSONObject("{\"cmd\":\"actsPost\",\"from\":\"w1\",\"status\":\"run\",\"as\":{\"2\":\"75\"}}"));
        events.await("onActs:");
        // The actsPost "as" values are merged into the cached status.
        assertEquals("75", as("w1").optString("2"));
        cloud.push(USER, new JSONObject("{\"cmd\":\"connectNotify\",\"from\":\"w1\",\"session\":\"s\"}"));
        events.await("onVideoServerInfo:");

        cloud.disconnect(USER);
        // Dropping the connection from the cloud side must report every device offline, clear the
        // login flag and mark w1 offline in the cache.
        events.await("onWanOffline:null");
        assertFalse(AppGlobals.loggedIn);
        assertFalse(MachtalkSDK.getDeviceManager().getDevice("w1").isOnline());
    }

    @Test
    public void alarmsNotificationsFaultsAndMessagesAreBroadcastUnderThePermission() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.machtalk.sdk.sendMsgPermission", "com.example.permission.MACHTALK_MSG");
        // Puts the permission name into the app's meta-data, where the SDK is expected to read it
        // and pass it as the receiver permission.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        final List<String> sent = new CopyOnWriteArrayList<>();
        // Records action, target class, permission and the msgDetailInfo extra instead of sending;
        // each intent must name an explicit component, or getComponent would return null here.
        ContextWrapper appContext = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent, String receiverPermission) {
                sent.add(intent.getAction() + " " + intent.getComponent().getClassName() + " "
                        + receiverPermission + " " + intent.getStringExtra("msgDetailInfo"));
            }
        };
        device("n1");
        // The wrapper is given as the init context, so the SDK's broadcasts go through it.
        initSdk(appContext);
        // Logs in with type 10001 instead of LOGIN_FROM_LOGIN.
        MachtalkSDK.getMessageManager().login(user(USER, PASSWORD), 10001);
        events.await("onLogin:1007");
        listDevices();

        cloud.push(USER, new JSONObject("{\"cmd\":\"alarm\",\"from\":\"n1\",\"code\":\"7\"}"));
        cloud.push(USER, new JSONObject("{\"cmd\":\"fault\",\"from\":\"n1\",\"fids\":\"3,4\"}"));
        cloud.postMessage(USER, "welcome");
        cloud.push(USER, new JSONObject("{\"cmd\":\"notify\",\"type\":\"unbind\",\"did\":\"n1\"}"));
        // The four pushes must come out as four broadcasts, in push order, each addressed to the
        // package's MachtalkMsgReceiver under the permission; the alarm's detail is JSON and
        // starts with "{".
        await(() -> sent.size() == 4);
        String receiver = app.getPackageName() + ".receiver.MachtalkMsgReceiver com.example.permission.MACHTALK_MSG ";
        assertTrue(sent.get(0), sent.get(0).startsWith("com.machtalk.sdk.msgAlarm " + receiver + "{"));
        assertTrue(sent.get(1), sent.get(1).startsWith("com.machtalk.sdk.msgFault " + receiver));
        assertTrue(sent.get(2), sent.get(2).startsWith("com.machtalk.sdk.msgOfficial " + receiver) && sent.get(2).contains("welcome"));
        assertTrue(sent.get(3), sent.get(3).startsWith("com.machtalk.sdk.msgNotify " + receiver));
        // The unbind notify must remove n1 from the device cache.
        assertNull(MachtalkSDK.getDeviceManager().getDevice("n1"));
    }
}
