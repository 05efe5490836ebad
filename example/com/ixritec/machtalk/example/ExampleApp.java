/*
 * The example app: signs in to the cloud stand-in, lists the devices and switches one. Robolectric
 * plays Android's part; run it with "mvn -B -Pexample test".
 */
package com.ixritec.machtalk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.service.CloudService;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.EnumData;
import com.ixritec.machtalk.util.MachtalkSDKType;
import com.ixritec.machtalk.util.MsgListener;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.StorageConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.CloudStandIn;

/**
 * Each step below waits for its asynchronous answer before the next one starts, so the order init,
 * listener, login, device list, operate is enforced by the waitFor calls rather than by the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Set from SDK callbacks and polled by waitFor; volatile so each poll reads the latest value,
     * whichever thread the callback ran on.
     */
    private volatile boolean loggedIn;
    private volatile boolean posted;
    private volatile boolean listed;

    @Test
    public void run() throws Exception {
        // The cloud is seeded with an account, a device and a binding before the SDK is touched,
        // since the login and the device list below are answered from this data.
        CloudStandIn cloud = CloudStandIn.start();
        // Stored as the same DataUtil.md5("secret", 32) value that the User below carries as its
        // password.
        cloud.addUser("13800000001", DataUtil.md5("secret", 32));
        cloud.addDevice("lamp-1", "1234", "0123456789abcdef", "lamp").set("1", "0");
        // The binding links the account to "lamp-1", the did that is later listed and operated.
        cloud.bind("13800000001", "lamp-1");

        // Android's part: create CloudService and hand its binder to bindService.
        Application app = RuntimeEnvironment.getApplication();
        // The server settings and the broadcast address point the SDK at the cloud's HTTP address
        // and its login port on the loopback host.
        Server.resetServer(cloud.httpAddr(), "127.0.0.1", cloud.loginPort());
        StorageConfig.broadcastAddress = "127.0.0.1";
        // create() runs the service's onCreate, and onBind returns its binder in this same JVM, so
        // the service and the app share one process here.
        IBinder binder = Robolectric.buildService(CloudService.class).create().get().onBind(new Intent());
        // Without this registration Robolectric has no service to hand to the SDK's bindService
        // for the CloudService component, so the connection would never arrive.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class), binder);

        // The app's part.
        final String[] init = new String[1];
        // A one-element array lets the anonymous callback store a result, which an effectively
        // final local could not; null means no answer yet, and either callback ends the wait.
        MachtalkSDK.init(app, "1", "10", app.getFilesDir().getPath(), new MachtalkSDK.IInitCallback() {
            @Override
            public void onSuccess() {
                init[0] = "init success";
            }

            @Override
            public void onFailed(String errorInfo) {
                init[0] = "init failed " + errorInfo;
            }
        });
        waitFor(() -> init[0] != null);
        System.out.println(init[0]);
        // The listener is added before login so that onLogin reaches Printer.
        MachtalkSDK.getMessageManager().addListener(new Printer());

        User user = new User();
        user.setLoginName("13800000001");
        user.setPassword(DataUtil.md5("secret", 32));
        // The answer arrives later, through Printer.onLogin.
        MachtalkSDK.getMessageManager().login(user, MachtalkSDKType.LOGIN_FROM_LOGIN);
        waitFor(() -> loggedIn);

        // Only onSuccess sets listed, so a failure is printed and the following waitFor then
        // throws after its 20 seconds.
        MachtalkSDK.getRequestManager().getDeviceList(new HttpCallback<DeviceAndGroup>() {
            @Override
            public void onSuccess(DeviceAndGroup data) {
                for (Device device : data.getDevs()) {
                    System.out.println("device " + device.getDid() + " \"" + device.getName() + "\" online " + device.isOnline());
                }
                listed = true;
            }

            @Override
            public void onFailed(String result) {
                System.out.println("getDeviceList failed " + result);
            }
        });
        waitFor(() -> listed);

        // Property "1" of "lamp-1" is written with "1"; any onPost ends the wait, whatever its did
        // or result.
        MachtalkSDK.getMessageManager().operateDevice("lamp-1", "1", "1");
        waitFor(() -> posted);
        // The SDK is destroyed before the cloud it talks to is stopped.
        MachtalkSDK.destroy();
        cloud.stop();
    }

    /**
     * Polls for up to 20000 ms: each round runs the main Looper's queued tasks so callbacks posted
     * there can fire, then sleeps 20 ms; a condition that turns true after three rounds returns
     * after about 60 ms.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more because the loop also ends at the deadline; a condition still false at
        // that point throws.
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("no answer from the cloud stand-in");
        }
    }

    /**
     * Prints every callback; only onLogin and onPost change the flags the test waits on.
     */
    private class Printer implements MsgListener {
        @Override
        public void onLogin(int code, boolean firstLogin, String result) {
            System.out.println("onLogin " + code + " " + result);
            // The |= keeps loggedIn true once a 1007 has arrived, even if a later login callback
            // carries another code.
            loggedIn |= code == 1007;
        }

        @Override
        public void onOther(int handler, Object data) {
            System.out.println("onOther " + handler + " " + data);
        }

        @Override
        public void onKickout(EnumData.ClientType type) {
            System.out.println("onKickout " + type);
        }

        @Override
        public void onWanOnline(String did) {
            System.out.println("onWanOnline " + did);
        }

        @Override
        public void onWanOffline(String did) {
            System.out.println("onWanOffline " + did);
        }

        @Override
        public void onLanOnline(String did) {
            System.out.println("onLanOnline " + did);
        }

        @Override
        public void onLanOffline(String did) {
            System.out.println("onLanOffline " + did);
        }

        @Override
        public void onQuery(String did, String result) {
            System.out.println("onQuery " + did + " " + result);
        }

        @Override
        public void onPost(String did, String result) {
            System.out.println("onPost " + did + " " + result);
            posted = true;
        }

        @Override
        public void onFault(String result) {
            System.out.println("onFault " + result);
        }

        @Override
        public void onVideoServerInfo(String result) {
            System.out.println("onVideoServerInfo " + result);
        }

        @Override
        public void onOtaPost(String result) {
            System.out.println("onOtaPost " + result);
        }

        @Override
        public void onActs(String result) {
            System.out.println("onActs " + result);
        }
    }
}
