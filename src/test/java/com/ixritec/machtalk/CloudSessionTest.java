/*
 * Covers the SDK's session life cycle: init and its failure, the shortcut taken inside the service
 * process, destroy, saved server addresses, log files, login over the long connection (including
 * through a binder that forces marshalling), refused and timed-out logins, relogin from saved
 * credentials, disconnect and logout, the background and foreground switch, and kickout delivery.
 * Each test starts from the fresh cloud, globals and recording listener that CloudTestBase sets
 * up, drives MachtalkSDK from the test thread, and then waits with await or events.await until the
 * expected state or listener call shows up. A few tests steer a path by changing Server fields
 * first, or by setting a private ConnectionManager field through reflection.
 */
package com.ixritec.machtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.service.CloudService;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.MachtalkSDKType;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.StorageConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

public class CloudSessionTest extends CloudTestBase {

    @Test
    public void peerSequenceWrapsFrom65535ToZero() {
        SocketConnection connection = new SocketConnection("server", null, false);
        // Read modulo 65536: after 65534, 0 is accepted as a later number even though it is
        // smaller, while 3 right after 0 is refused; the test fixes exactly these three answers.
        assertTrue(connection.acceptSequence(65534));
        assertTrue(connection.acceptSequence(0));
        assertFalse(connection.acceptSequence(3));
    }

    @Test
    public void initBindsTheServiceAndTakesTheServerTime() {
        initSdk();
        assertTrue(MachtalkSDK.checkInit());
        // The cloud and the test share this machine's clock, so the offset taken from the server
        // time should stay under 5000 ms in either direction.
        assertTrue(Math.abs(AppGlobals.serverTimeOffset) < 5000);
        // initSdk passes filesDir/sdk as the storage root, and the log directory is expected four
        // levels below it.
        assertEquals(new File(app.getFilesDir(), "sdk/yunho/cloudWindow/log").getPath(), StorageConfig.logDir);
        // No process list is faked here, so the test process does not count as the service process
        // (compare the setup at 178).
        assertFalse(MachtalkSDK.isServerProgress(app));
    }

    @Test
    public void initFailsWhenTheServerTimeIsUnreachable() {
        // Port 1 on loopback leaves the server-time request with nothing to reach. createService
        // is called directly because initSdk would assert success.
        Server.resetServer("http://127.0.0.1:1", "127.0.0.1", cloud.loginPort());
        createService();
        final String[] failed = new String[1];
        MachtalkSDK.init(app, "1", "10", new MachtalkSDK.IInitCallback() {
            @Override
            public void onSuccess() {
                failed[0] = "success";
            }

            @Override
            public void onFailed(String errorInfo) {
                failed[0] = errorInfo;
            }
        });
        await(() -> failed[0] != null);
        // The failure text is expected to carry -3004; the assert message prints the whole text if
        // it does not.
        assertTrue(failed[0], failed[0].contains("-3004"));
    }

    @Test
    public void inTheServiceProcessInitOnlySetsGlobals() {
        // Makes ActivityManager report this pid as the package's ":CloudService" process, so init
        // takes the service-process branch.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":CloudService", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        final boolean[] done = new boolean[1];
        MachtalkSDK.init(app, "3", "30", new MachtalkSDK.IInitCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailed(String errorInfo) {
            }
        });
        // Checked at once without await, so onSuccess has to be called synchronously on this path.
        assertTrue(done[0]);
        assertTrue(MachtalkSDK.isServerProgress(app));
        assertEquals("3", AppGlobals.platformId);
        // The globals are set, but no service is bound and checkInit stays false.
        assertNull(AppGlobals.service);
        assertFalse(MachtalkSDK.checkInit());
    }

    @Test
    public void destroyStopsTheServiceAndGettersBuildFreshManagers() {
        initSdk();
        MessageManager before = MachtalkSDK.getMessageManager();
        MachtalkSDK.destroy();
        assertFalse(MachtalkSDK.checkInit());
        // destroy stops CloudService and unbinds exactly one connection.
        assertEquals(CloudService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // After destroy, the getter builds a new MessageManager rather than handing back the old
        // one.
        assertNotSame(before, MachtalkSDK.getMessageManager());
    }

    @Test
    public void resetServerIsSavedAndRestoredByTheNextInit() {
        initSdk();
        MachtalkSDK.resetServer(cloud.httpAddr(), "127.0.0.1", cloud.loginPort());
        // resetServer is expected to persist the login address as "host:port" in the
        // shared-preferences file named here.
        assertEquals("127.0.0.1:" + cloud.loginPort(), app.getSharedPreferences("machtalk_sp_service_file",
                Context.MODE_PRIVATE).getString("loginAddr", null));
        MachtalkSDK.destroy();
        // The in-memory Server values are overwritten so that only the saved ones can bring them
        // back. This HTTP address fails as shown at 158, so the successful init at 219 means the
        // saved address was restored before the server-time request.
        Server.resetServer("http://127.0.0.1:1", null, 0);
        Server.loginAddr = "127.0.0.2";
        initSdk();
        // The user base URL is derived as the HTTP address plus "/v1/user".
        assertEquals(cloud.httpAddr() + "/v1/user", Server.baseUser);
        assertEquals("127.0.0.1", Server.loginAddr);
        assertEquals(cloud.loginPort(), Server.loginPort);
    }

    @Test
    public void logLinesReachTheFileAndOldLogsAreDeleted() throws Exception {
        // The storage permission is granted before init.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        initSdk();
        File logDir = new File(StorageConfig.logDir);
        assertTrue(logDir.mkdirs());
        // A log file named for a past date; after enableLog and setLogPath it must have been
        // deleted.
        File old = new File(logDir, "machtalkLog20200101.txt");
        assertTrue(old.createNewFile());
        try {
            MachtalkSDK.enableLog(true, true, 2);
            MachtalkSDK.setLogPath(app, StorageConfig.logDir);
            assertFalse(old.exists());
            MachtalkSDK.getMessageManager().login(user(USER, PASSWORD), MachtalkSDKType.LOGIN_FROM_LOGIN);
            events.await("onLogin:1007");
            File[] logs = logDir.listFiles();
            assertEquals(1, logs.length);
            // The only remaining file must be named by today's date through LogUtil.formatDate and
            // must hold the line written during login.
            assertTrue(logs[0].getName().startsWith("machtalkLog" + LogUtil.formatDate(System.currentTimeMillis())));
            assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("loginAddr,loginPort"));
        } finally {
            // Logging is switched off in finally so that later tests do not write log files.
            MachtalkSDK.enableLog(false);
        }
    }

    @Test
    public void loginReachesTheLongConnection() {
        loginSdk();
        assertTrue(AppGlobals.loggedIn);
        // The login must also raise this onOther event with false as its data, and the cloud
        // account must then be connected with the same openId.
        events.await("onOther:9019:false");
        assertTrue(cloud.account(USER).isConnected());
        assertEquals(cloud.account(USER).openId, MachtalkSDK.getCurrentUser().getOpenId());
        MessageManager messages = MachtalkSDK.getMessageManager();
        assertTrue(messages.isServerConnected());
        assertFalse(messages.isConnectingServer());
    }

    @Test
    public void fromAnotherProcessTheCallsAreMarshalled() {
        // The service is built here instead of through createService, because its binder has to be
        // wrapped before it is handed to bindService.
        service = Robolectric.buildService(CloudService.class).create();
        final IBinder binder = service.get().onBind(new Intent(app, CloudService.class));
        // The wrapper is a plain Binder with no attached interface, so queryLocalInterface on it
        // yields null; a caller cannot reach the service object directly and has to send Parcels
        // through transact, as it would across processes.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class), remote);
        loginSdk();
        assertTrue(MachtalkSDK.getMessageManager().isServerConnected());
    }

    @Test
    public void wrongPasswordIsRefused() {
        initSdk();
        // The wrong password is hashed the same way as PASSWORD, so only its value differs.
        MachtalkSDK.getMessageManager().login(user(USER, DataUtil.md5("wrong", 32)),
                MachtalkSDKType.LOGIN_FROM_LOGIN);
        // Expected as onLogin with code 1009, firstLogin false and result 2; the account must stay
        // disconnected.
        events.await("onLogin:1009:false:2");
        assertFalse(AppGlobals.loggedIn);
        assertFalse(cloud.account(USER).isConnected());
    }

    @Test
    public void unreachableLoginServerFails() throws Exception {
        // Binds an ephemeral loopback port and closes it at once, so connecting to that port
        // should be refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Server.resetServer(cloud.httpAddr(), "127.0.0.1", port);
        initSdk();
        MachtalkSDK.getMessageManager().login(user(USER, PASSWORD), MachtalkSDKType.LOGIN_FROM_LOGIN);
        // events.await only searches the list for a match, so these two lines require both events
        // but do not check their order.
        events.await("onLogin:1008");
        events.await("onLogin:1010");
        assertFalse(MachtalkSDK.getMessageManager().isConnectingServer());
    }

    @Test
    public void silentLoginServerTimesOut() throws Exception {
        // The socket accepts connections into its backlog but never reads or writes, so the
        // connection opens and the login waits for a reply that never comes; try-with-resources
        // keeps it open until the test ends.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Server.resetServer(cloud.httpAddr(), "127.0.0.1", silent.getLocalPort());
            initSdk();
            MachtalkSDK.getMessageManager().login(user(USER, PASSWORD), MachtalkSDKType.LOGIN_FROM_LOGIN);
            // The manager must first report that it is connecting, and report false again once the
            // timeout events have arrived.
            await(() -> MachtalkSDK.getMessageManager().isConnectingServer());
            events.await("onLogin:1010");
            events.await("onLogin:1008");
            assertFalse(MachtalkSDK.getMessageManager().isConnectingServer());
        }
    }

    @Test
    public void savedCredentialsLogInAgainWhenTheServiceBinds() throws Exception {
        loginSdk();
        // Tears down the SDK and the service, then waits up to 5000 ms for the connection thread,
        // so the second init starts with nothing running.
        MachtalkSDK.destroy();
        service.destroy();
        ConnectionManager.getInstance().join(5000);
        // Clears the in-memory user and the recorded events, so the login at 322 can only come
        // from saved credentials and cannot match an earlier event.
        AppGlobals.user = user(null, null);
        events.list.clear();

        // Nulling the controller makes initSdk build a new service.
        service = null;
        initSdk();
        // The true here is the firstLogin argument of onLogin.
        events.await("onLogin:1007:true");
        assertEquals(USER, AppGlobals.user.getLoginName());
        assertTrue(cloud.account(USER).isConnected());
    }

    @Test
    public void logoutAndDisconnectLeaveTheCloud() {
        cloud.addDevice("s1", "pin", "0123456789abcdef", "m").online = true;
        cloud.bind(USER, "s1");
        loginSdk();
        // The device list is loaded first, so there are cached devices and device passwords for
        // the later steps to clear.
        new Reply<DeviceAndGroup>() {}.await(r -> MachtalkSDK.getRequestManager().getDeviceList(r));
        MachtalkSDK.getMessageManager().disconnectAllConnections();
        await(() -> !cloud.account(USER).isConnected());
        assertFalse(MachtalkSDK.getMessageManager().isServerConnected());
        // disconnectAllConnections must also empty the static device-password map.
        assertTrue(ConnectionManager.devicePasswords.isEmpty());

        MachtalkSDK.getMessageManager().logout();
        // logout must empty the cached device list.
        assertTrue(MachtalkSDK.getDeviceManager().getDeviceList().isEmpty());
    }

    @Test
    public void backgroundUnsubscribesAfterTwoMinutesAndForegroundRequeries() throws Exception {
        cloud.addDevice("b1", "pin", "0123456789abcdef", "m").set("1", "7");
        cloud.bind(USER, "b1");
        loginSdk();
        new Reply<DeviceAndGroup>() {}.await(r -> MachtalkSDK.getRequestManager().getDeviceList(r));
        MessageManager messages = MachtalkSDK.getMessageManager();

        messages.runInBackGroud();
        // backgroundStartTime is private, so it is read and written through reflection.
        Field start = ConnectionManager.class.getDeclaredField("backgroundStartTime");
        start.setAccessible(true);
        // Waits until runInBackGroud has stamped a start time, because writing it earlier could be
        // overwritten by that stamp.
        await(() -> readLong(start) > 0);
        // Backdates the start by 2 × 60 × 1000 + 1 = 120001 ms, just past two minutes, so the next
        // check sees the limit exceeded without the test waiting.
        start.setLong(ConnectionManager.getInstance(), System.currentTimeMillis() - 2 * 60 * 1000 - 1);
        // The account must then receive control frame 4; runInFront at 357 must bring frame 5 and
        // a fresh query to b1.
        await(() -> cloud.account(USER).controlFrames.contains(4));

        messages.runInFront();
        await(() -> cloud.account(USER).controlFrames.contains(5));
        events.await("onQuery:b1");
        assertTrue(cloud.device("b1").requests().get(0).startsWith("cloud:{\"to\":\"b1\",\"cmd\":\"query\""));

        messages.recordRunningStatus(true);
        // recordRunningStatus(true) must stamp the background start time again.
        await(() -> readLong(start) > 0);
    }

    /**
     * Reads the field on the ConnectionManager singleton and turns IllegalAccessException into an
     * AssertionError, so the await lambdas need not handle a checked exception.
     */
    private static long readLong(Field field) {
        try {
            return field.getLong(ConnectionManager.getInstance());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void kickoutReachesTheListenerOrTheBroadcast() {
        cloud.addDevice("k1", "pin", "0123456789abcdef", "m");
        cloud.bind(USER, "k1");
        loginSdk();
        new Reply<DeviceAndGroup>() {}.await(r -> MachtalkSDK.getRequestManager().getDeviceList(r));
        // Kickout type 2 must reach the listener as IOS and must clear the cached device list.
        assertTrue(cloud.kickout(USER, 2));
        events.await("onKickout:IOS");
        assertTrue(MachtalkSDK.getDeviceManager().getDeviceList().isEmpty());
    }

    @Test
    public void kickoutWithoutABoundClientIsBroadcast() {
        loginSdk();
        // After destroy no client is bound, so the kickout has to go out as a broadcast instead of
        // a listener call.
        MachtalkSDK.destroy();
        assertTrue(cloud.kickout(USER, 5));
        await(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                // Only the first intent with this action is checked; if its extra is not "5" this
                // round returns false and await tries again.
                if ("com.machtalk.sdk.msgKickout".equals(intent.getAction())) {
                    return "5".equals(intent.getStringExtra("msgKickoutFrom"));
                }
            }
            return false;
        });
    }
}
