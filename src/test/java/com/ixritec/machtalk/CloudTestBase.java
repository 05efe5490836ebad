/*
 * Shared fixture for the tests that run the SDK against a cloud started on loopback for each test.
 * Before each test it starts that cloud with one account, points Server and the broadcast address
 * at loopback, resets the user globals and registers a listener that records every MsgListener
 * call; after each test it undoes this in reverse, destroying the SDK and the service and waiting
 * for the connection thread before clearing static caches and stopping the cloud. The helpers
 * build on each other: createService, then initSdk, which creates the service only if it is
 * missing, then loginSdk. Every wait polls the main looper, so work posted there by the service
 * and the HTTP client runs on the test thread.
 */
package com.ixritec.machtalk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.HttpCallback;
import com.ixritec.machtalk.http.core.FileDownload;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.MsgListenerManager;
import com.ixritec.machtalk.service.CloudService;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.MachtalkSDKType;
import com.ixritec.machtalk.util.MsgListener;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.StorageConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.CloudStandIn;

/**
 * Runs the SDK as an app does, against the cloud stand-in on loopback. Robolectric does Android's
 * part: it creates CloudService and hands its binder to bindService; the tests then call the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    protected static final String USER = "13800000001";
    /**
     * The 32-character MD5 of "secret" is both the password registered on the cloud and the one
     * sent at login, so the SDK only ever handles the hashed form.
     */
    protected static final String PASSWORD = DataUtil.md5("secret", 32);

    protected CloudStandIn cloud;
    protected Application app;
    /**
     * Null until createService runs; initSdk and stopAll both test it.
     */
    protected ServiceController<CloudService> service;
    protected final Events events = new Events();

    @Before
    public void startCloud() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudStandIn.start();
        cloud.addUser(USER, PASSWORD);
        Server.resetServer(cloud.httpAddr(), "127.0.0.1", cloud.loginPort());
        // Points StorageConfig.broadcastAddress at loopback, so whatever the SDK sends to that
        // address stays on this machine.
        StorageConfig.broadcastAddress = "127.0.0.1";
        // Static globals can keep values from an earlier test, so the user and the login flag are
        // reset here.
        AppGlobals.user = new User();
        AppGlobals.loggedIn = false;
        // Registered before any init, so events raised during init and login are recorded too.
        MsgListenerManager.getInstance().addListener(events.listener);
    }

    @After
    public void stopAll() throws Exception {
        // Removed first, so events raised during teardown do not land in the list.
        MsgListenerManager.getInstance().removeListener(events.listener);
        MachtalkSDK.destroy();
        if (service != null) {
            service.destroy();
            // Waits at most 5000 ms for the connection thread to end before the cloud is stopped
            // below.
            ConnectionManager.getInstance().join(5000);
        }
        // These static caches outlive a single test and are emptied for the next one.
        ConnectionManager.devicePasswords.clear();
        DeviceManager2.getInstance().clearDevices();
        cloud.stop();
        AppGlobals.broadcastPermission = null;
    }

    /** Android's part: the service is created and its binder is what bindService hands out. */
    protected void createService() {
        service = Robolectric.buildService(CloudService.class).create();
        // onBind is called directly, and the returned binder is registered with the shadow
        // application so that a bindService call for this component receives it.
        IBinder binder = service.get().onBind(new Intent(app, CloudService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class), binder);
    }

    /** The app's start: init, answered once the service is bound and the server time is in. */
    protected void initSdk() {
        initSdk(app);
    }

    protected void initSdk(Context context) {
        if (service == null) {
            createService();
        }
        final String[] result = new String[1];
        // The fourth argument is the storage root, filesDir/sdk; the log path asserted in
        // CloudSessionTest lies under it.
        MachtalkSDK.init(context, "1", "10", new File(app.getFilesDir(), "sdk").getPath(), new MachtalkSDK.IInitCallback() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onFailed(String errorInfo) {
                result[0] = errorInfo;
            }
        });
        // The callback writes into a one-element array; await runs the main looper until either
        // branch has answered, and the assert message carries the failure text.
        await(() -> result[0] != null);
        assertTrue(result[0], "ok".equals(result[0]));
    }

    protected User user(String loginName, String password) {
        User user = new User();
        user.setLoginName(loginName);
        user.setPassword(password);
        return user;
    }

    /** init, then a login that reaches the long connection. */
    protected void loginSdk() {
        initSdk();
        MachtalkSDK.getMessageManager().login(user(USER, PASSWORD), MachtalkSDKType.LOGIN_FROM_LOGIN);
        events.await("onLogin:1007");
    }

    /** Lets the main looper run what the service and the HTTP client posted until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // Deadline of 30000 ms; the loop runs posted looper work before each check and sleeps 20
        // ms between checks so other threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in time");
    }

    /** Every MsgListener call, as "method:arg:arg". */
    protected static class Events {
        public final List<String> list = new CopyOnWriteArrayList<>();
        /**
         * A dynamic proxy implements every MsgListener method at once. equals, hashCode and
         * toString are answered by identity, so the listener can be found again by removeListener.
         */
        public final MsgListener listener = (MsgListener) Proxy.newProxyInstance(MsgListener.class.getClassLoader(),
                new Class<?>[]{MsgListener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "events";
                        default:
                            break;
                    }
                    // Records the method name and then each argument after a colon; a null
                    // argument prints as "null". Example: onLogin(1007, false, "r") is stored as
                    // "onLogin:1007:false:r".
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : args) {
                        event.append(':').append(arg);
                    }
                    list.add(event.toString());
                    return null;
                });

        /**
         * Returns the first recorded event, in arrival order, that starts with the prefix. An
         * event that already matches satisfies later waits at once, which is why a test clears the
         * list before waiting for a repeat.
         */
        public String await(String prefix) {
            final String[] found = new String[1];
            CloudTestBase.await(() -> {
                for (String event : list) {
                    if (event.startsWith(prefix)) {
                        found[0] = event;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        /**
         * Checks once, without waiting.
         */
        public boolean has(String prefix) {
            for (String event : list) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** An HTTP result as the app gets it; subclass it anonymously with the type argument. */
    protected static class Reply<T> extends HttpCallback<T> {
        /**
         * volatile because the callback may run on a thread other than the test thread that polls
         * these fields.
         */
        public volatile T data;
        public volatile String failed;
        public volatile FileDownload file;

        @Override
        public void onSuccess(T data) {
            this.data = data;
        }

        @Override
        public void onFailed(String result) {
            failed = result;
        }

        @Override
        public void onSuccess(FileDownload result) {
            file = result;
        }

        /** Sends the request with this callback and waits for its data. */
        public T await(Consumer<Reply<T>> request) {
            request.accept(this);
            return await();
        }

        /**
         * A failure throws an AssertionError with its text; if onSuccess delivers null data the
         * wait goes on until the 30 s deadline.
         */
        public T await() {
            CloudTestBase.await(() -> data != null || failed != null);
            if (data == null) {
                throw new AssertionError("failed: " + failed);
            }
            return data;
        }

        /**
         * The reverse of await: succeeding data throws, and the failure text is returned.
         */
        public String awaitFailure() {
            CloudTestBase.await(() -> data != null || failed != null);
            if (failed == null) {
                throw new AssertionError("succeeded: " + data);
            }
            return failed;
        }
    }
}
