package com.ixritec.machtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixritec.machtalk.bean.export.DeviceAndGroup;
import com.ixritec.machtalk.manager.MessageManager;
import com.ixritec.machtalk.service.CloudService;
import com.ixritec.machtalk.service.JobHandleService;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.util.AppGlobals;
import com.zlx.processmonitor.Watcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;

public class LanJobsTest extends CloudTestBase {

    /**
     * Wi-Fi up, logged in, and the device's key known from the device list; the device is not on
     * the LAN yet. Each test names its own device: a discovery round the test before started may
     * still be running and acts on the next test's ConnectionManager.
     */
    private DeviceStandIn listedDevice(String did, boolean old) {
        // The Robolectric shadow reports a connected Wi-Fi network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The device gets a 16-character LAN pin and attribute "1" set to "0", which the later
        // command and query checks rely on.
        DeviceStandIn device = cloud.addDevice(did, "pin1", "0123456789abcdef", "m1").set("1", "0");
        // The flag must be set before the SDK lists the device and before the LAN side starts.
        device.old = old;
        cloud.bind(USER, device.did);
        loginSdk();
        Reply<DeviceAndGroup> list = new Reply<DeviceAndGroup>() {};
        MachtalkSDK.getRequestManager().getDeviceList(list);
        list.await();
        return device;
    }

    @Test
    public void lanDeviceIsFoundLogsInAndCarriesCommands() throws Exception {
        DeviceStandIn device = listedDevice("lan1", false);
        device.startLan();
        events.await("onLanOnline:lan1");
        MessageManager messages = MachtalkSDK.getMessageManager();
        // isDeviceLanOnline reports 1 for this device; the old device in the next test reports 2.
        assertEquals(1, messages.isDeviceLanOnline("lan1"));
        messages.operateDevice("lan1", "1", "1");
        events.await("onPost:lan1");
        List<String> requests = device.requests();
        // The last request the device recorded must start with "lan:", and the attribute must then
        // read "1".
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("lan:"));
        assertEquals("1", device.get("1"));
        device.stopLan();
        // Stopping the LAN side must raise the offline event and clear the cached device's LAN
        // flag.
        events.await("onLanOffline:lan1");
        assertFalse(MachtalkSDK.getDeviceManager().getDevice("lan1").isLanOnline());
    }

    @Test
    public void lanDeviceWithAnotherKeyRefusesTheLogin() throws Exception {
        DeviceStandIn device = listedDevice("lan2", false);
        device.lanPin = "fedcba9876543210"; // the device's key changed since the cloud listed it
        device.startLan();
        // With the wrong key only the offline event arrives; no online event may have been
        // recorded.
        events.await("onLanOffline:lan2");
        assertFalse(events.has("onLanOnline"));
    }

    @Test
    public void oldLanDeviceSpeaksJsonLinesAndItsValuesBecomeAs() throws Exception {
        DeviceStandIn device = listedDevice("old1", true);
        device.startLan();
        events.await("onLanOnline:old1");
        MessageManager messages = MachtalkSDK.getMessageManager();
        assertEquals(2, messages.isDeviceLanOnline("old1"));
        assertTrue(MachtalkSDK.getDeviceManager().getDevice("old1").isOld());
        messages.queryDeviceStatus("old1");
        String query = events.await("onQuery:old1");
        // The query event must carry the values under "as", and the cached status must hold the
        // same value.
        assertTrue(query, query.contains("\"as\":{\"1\":\"0\"}"));
        assertTrue(device.requests().get(0).startsWith("lan:"));
        assertEquals("0", MachtalkSDK.getDeviceManager().getDevice("old1").getStatus().getJSONObject("as").getString("1"));
    }

    @Test
    public void serviceRunsItsKeepaliveUntilDestroyed() throws Exception {
        service = Robolectric.buildService(CloudService.class).create();
        // Creating CloudService already starts the ConnectionManager thread.
        assertTrue(ConnectionManager.getInstance().isAlive());
        // Credentials stored in this preferences file are loaded into AppGlobals.user when the
        // service is bound.
        app.getSharedPreferences("machtalk_sp_service_file", Context.MODE_PRIVATE).edit()
                .putString("username", USER).putString("userPassword", PASSWORD).commit();
        service.get().onBind(new Intent(app, CloudService.class));
        assertEquals(USER, AppGlobals.user.getLoginName());
        assertEquals(PASSWORD, AppGlobals.user.getPassword());
        assertEquals(app.getPackageName(), Watcher.getMonitoredPackage());
        // Binding starts the inner service first and JobHandleService second.
        assertEquals(CloudService.CloudInnerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(JobHandleService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        JobHandleService job = Robolectric.buildService(JobHandleService.class).create().startCommand(0, 1).get();
        // Starting JobHandleService schedules a job with id 8.
        assertEquals(8, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getId());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CloudService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        // While CloudService is listed as running, the job returns false and starts nothing.
        assertFalse(job.onStartJob(null));
        assertNull(shadowOf(app).getNextStartedService());

        service.destroy();
        // Destroying the service ends the connection thread, waiting up to 5000 ms, and stops
        // JobHandleService.
        ConnectionManager.getInstance().join(5000);
        assertFalse(ConnectionManager.getInstance().isAlive());
        assertEquals(JobHandleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(am).setServices(Collections.emptyList());
        // With no running services listed, the job starts CloudService again.
        job.onStartJob(null);
        assertEquals(CloudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        CloudService.CloudInnerService inner = Robolectric.buildService(CloudService.CloudInnerService.class).create().startCommand(0, 1).get();
        // The inner service runs in the foreground with id -1001 and then stops itself.
        assertEquals(-1001, shadowOf(inner).getLastForegroundNotificationId());
        assertTrue(shadowOf(inner).isStoppedBySelf());
    }
}
