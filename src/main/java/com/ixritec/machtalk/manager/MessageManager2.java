/*
 * Routes outgoing request messages to the device link and matches incoming replies back to them by
 * message id. Every call goes through one shared instance, and nothing happens unless
 * AppGlobals.service is set. sendMessage drops a duplicate pending operation, picks a route from
 * the device's LAN or online state, then records the message with a send time. handleReceived
 * sends any reply whose "mid" matches a pending message through handleResponse, which resends or
 * reports timeouts, rewrites failed replies and dispatches them as BUSINESS. Data that matches no
 * pending message is dispatched unchanged.
 */
package com.ixritec.machtalk.manager;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.DeviceUpgrade;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.http.core.HttpProxy;
import com.ixritec.machtalk.manager.message.BaseMessage;
import com.ixritec.machtalk.manager.message.channel.UpdateMessage;
import com.ixritec.machtalk.manager.message.device.CameraMessage;
import com.ixritec.machtalk.manager.message.device.DeviceOptionMessage;
import com.ixritec.machtalk.manager.message.device.DeviceQueryMessage;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.ErrorCode;
import com.ixritec.machtalk.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager2 {

    private static final String TAG = MessageManager2.class.getSimpleName();

    /**
     * Messages that were sent and still wait for a reply, found by mid. An entry leaves the list
     * when its reply arrives, when an "acts" reply comes, or when a timeout is not resent. Scans
     * and removals lock on the list itself.
     */
    private final List<BaseMessage> pendingMessages = Collections.synchronizedList(new ArrayList<BaseMessage>());

    /**
     * volatile makes the double-checked locking in getInstance see a fully built instance when
     * another thread created it.
     */
    private static volatile MessageManager2 instance = null;

    public static MessageManager2 getInstance() {
        if (instance == null) {
            // 这里使用同步锁,防止该单例被重复创建
            synchronized(MessageManager2.class) {
                // Checked again inside the lock because another thread may have created the
                // instance while this one waited.
                if (instance == null) {
                    instance = new MessageManager2();
                }
            }
        }
        return instance;
    }

    private MessageManager2() {
    }

    public void login(User user, int type) {
        if (isInitialized()) {
            AppGlobals.service.login(user, type);
        }
    }

    /**
     * Empties the token before disconnecting, then clears the cached devices and the HTTP proxy's
     * URL list. When the service is absent, none of this runs.
     */
    public void clearAll() {
        if (isInitialized()) {
            AppGlobals.service.closeDevice("");
            AppGlobals.service.disconnect();
            MachtalkSDK.getDeviceManager().clear();
            HttpProxy.instance().clearUrlList();
        }
    }

    public void startSession() {
        if (isInitialized()) {
            AppGlobals.service.requestSync();
        }
    }

    public void setBackground(boolean background) {
        if (isInitialized()) {
            AppGlobals.service.setBackground(background);
        }
    }

    public boolean isConnected() {
        if (isInitialized()) {
            return AppGlobals.service.isConnected();
        }
        return false;
    }

    public void stopService() {
        if (isInitialized()) {
            AppGlobals.service.destroy();
        }
    }

    public void disconnect() {
        if (isInitialized()) {
            AppGlobals.service.disconnect();
        }
    }

    public boolean isConnecting() {
        if (isInitialized()) {
            return AppGlobals.service.isConnecting();
        }
        return false;
    }

    public void enterBackground() {
        if (isInitialized()) {
            AppGlobals.service.enterBackground();
        }
    }

    public int getDeviceStatus(String did) {
        if (isInitialized()) {
            return AppGlobals.service.queryState(did);
        }
        // Falls back to 0 when the service is not initialised.
        return 0;
    }

    /**
     * Goes through sendMessage, so a ping follows the same routing and is tracked as pending until
     * its reply arrives.
     */
    public void sendPing(String did) {
        DeviceQueryMessage queryMessage = new DeviceQueryMessage(did);
        sendMessage(queryMessage);
    }

    public void pingOnlineDevices() {
        ArrayList<Device> devices = DeviceManager2.getInstance().getDevices();
        // Locks the shared device list while iterating, so other code that synchronizes on the
        // same list cannot change it mid-loop. Only devices that report online are pinged.
        synchronized (devices) {
            for (Device device : devices) {
                if (device.isOnline()) {
                    sendPing(device.getDid());
                }
            }
        }
    }

    /**
     * Null messages and calls made before initialisation are ignored. A message that no route
     * accepts is dropped without a log and never becomes pending.
     */
    public void sendMessage(BaseMessage message) {
        if (message == null) {
            return;
        }

        // 请求发送消息之前判断AppGlobals.service是否初始化过
        if (!isInitialized()) {
            return;
        }

        // Only operation messages are checked for duplicates. A new one is dropped when a pending
        // one has the same device id, dvids and values. For example, two sendOperation("d1", "1",
        // "on") calls before a reply: the second is logged with the first one's mid and not sent.
        if (message instanceof DeviceOptionMessage) {
            DeviceOptionMessage sMsg = (DeviceOptionMessage) message;
            synchronized (pendingMessages) {
                for (BaseMessage m : pendingMessages) {
                    if (m instanceof DeviceOptionMessage) {
                        DeviceOptionMessage msg = (DeviceOptionMessage) m;
                        // Pending operations with null dvids or values are never treated as
                        // duplicates.
                        if (msg.getDvids() != null && msg.getValues() != null) {
                            if (msg.getDeviceId() != null && msg.getDeviceId().equals(sMsg.getDeviceId()) && msg
                                    .getDvids().equals(sMsg.getDvids()) && msg.getValues().equals(sMsg
                                    .getValues())) {
                                LogUtil.error(TAG,
                                        "相同的消息已经在发送中，请等待结果后，再尝试发送.mid=" + msg.getMid());
                                return;
                            }
                        }
                    }
                }
            }
        }

        // A LAN-online device gets the message even when the server link is down. Otherwise the
        // service must be connected and the device online. A device missing from DeviceManager2 is
        // sent to only while the service is connected.
        Device device = DeviceManager2.getInstance().findDevice(message.getTo());
        if (device != null) {
            if (device.isLanOnline()) {
                AppGlobals.service.sendMessage(message.getData());
                // Recorded as pending after sending, with its send time, so handleResponse can
                // match the reply by mid.
                pendingMessages.add(message);
                message.setTime(System.currentTimeMillis());
            } else if (AppGlobals.service.isConnected() && device.isOnline()) {
                // 发送到服务器
                AppGlobals.service.sendMessage(message.getData());
                pendingMessages.add(message);
                message.setTime(System.currentTimeMillis());
            }
        } else {
            if (AppGlobals.service.isConnected()) {
                AppGlobals.service.sendMessage(message.getData());
                pendingMessages.add(message);
                message.setTime(System.currentTimeMillis());
            }
        }
    }

    public void handleReceived(String data) throws JSONException {

        // Malformed data throws JSONException to the caller. A reply without "mid", or one no
        // pending message claims, is dispatched as raw business data.
        JSONObject jsonObject = new JSONObject(data);
        if (jsonObject.has("mid")) {
            if (handleResponse(jsonObject)) {
                return;
            }
        }
        MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS, data);
    }

    /**
     * Returns true when the reply belonged to a pending message and was dispatched here, so
     * handleReceived must not dispatch it again.
     */
    private boolean handleResponse(JSONObject response) throws JSONException {
        if (pendingMessages.size() == 0) {
            return false;
        }

        BaseMessage bm = null;
        synchronized (pendingMessages) {
            // Linear search. The first pending message whose mid equals the reply's mid wins.
            for (BaseMessage message : pendingMessages) {
                if (message.getMid().equals(response.getString("mid"))) {
                    bm = message;
                    break;
                }
            }
        }

        if (bm != null) {
            String devCmd = response.optString("cmd");
            // For "acts" replies the pending entry is dropped but false is returned, so
            // handleReceived dispatches the original raw data instead.
            if (devCmd != null && devCmd.contains("acts")) {
                synchronized (pendingMessages) {
                    pendingMessages.remove(bm);
                }
                return false;
            }
            String code = response.optString("code", "");

            // The timeout code is read from ErrorCode.OPERATE_TIMEOUT, giving "-1003".
            JSONObject timeout = new JSONObject(ErrorCode.OPERATE_TIMEOUT);
            String timeoutCode = timeout.optString("code");
            if (code.equals(timeoutCode)) {
                // The message's own timeout hook runs before the resend decision.
                bm.timeout();

                // 判断是否要重发
                if (bm.isNeedResend()) {
                    LogUtil.error(TAG, "消息超时需要重发" + bm);
                    // reset uses up one unit of sendCount. With the default of 1, a message is
                    // resent at most once before timeouts are reported. It leaves the pending list
                    // first, so sendMessage neither drops it as a duplicate nor lists it twice.
                    bm.reset();
                    synchronized (pendingMessages) {
                        pendingMessages.remove(bm);
                    }
                    sendMessage(bm);
                } else {
                    // The reply is attributed to the message's sid, or to its target when sid is
                    // null. A request with cmd "opt" is reported with cmd "post".
                    response.put("from", bm.getSid() == null ? bm.getTo() : bm.getSid());
                    if ("opt".equals(bm.getCmd())) {
                        response.put("cmd", "post");
                    }
                    MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType
                            .BUSINESS, response.toString());
                    synchronized (pendingMessages) {
                        pendingMessages.remove(bm);
                    }
                }
            } else {
                if (bm instanceof CameraMessage) {
                    // Camera replies also get "to" set to the original target.
                    response.put("to", bm.getTo());
                }
                // Only non-zero codes get the "from"/"cmd" rewrite. Success replies go out
                // unchanged apart from the camera "to".
                if (!"0".equals(code)) {
                    response.put("from", bm.getSid() == null ? bm.getTo() : bm.getSid());
                    if ("opt".equals(bm.getCmd())) {
                        response.put("cmd", "post");
                    }
                }
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.BUSINESS, response
                        .toString());
                synchronized (pendingMessages) {
                    pendingMessages.remove(bm);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds an "opt" command for the device. While one identical call is still pending, further
     * identical calls are dropped by sendMessage.
     */
    public void sendOperation(String did, String dvids, String values) {
        DeviceOptionMessage message = new DeviceOptionMessage(did);
        message.setCmd("opt");
        message.setDvids(dvids);
        message.setValues(values);

        sendMessage(message);
    }

    /**
     * Logs a warning on every call made while the service is missing.
     */
    private boolean isInitialized() {
        if (AppGlobals.service != null) {
            return true;
        }
        LogUtil.warn("未初始化示例平台sdk");
        return false;
    }

    public void sendUpgrade(DeviceUpgrade upgrade) {
        if (upgrade != null) {
            // The no-argument constructor sets style 9016. The device id is stored as "from",
            // which UpdateMessage.getJson sends as "to".
            UpdateMessage message = new UpdateMessage();
            message.setFrom(upgrade.getDeviceId());
            message.setOtaType(upgrade.getOtaType());
            sendMessage(message);
        }
    }
}
