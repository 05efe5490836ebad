/*
 * Wraps a bound remote cloud service behind plain method calls and turns the service's callbacks
 * into events for the rest of the SDK. init stores a callback and binds, which sets bound at once so
 * that destroy can unbind before the binding arrives. CloudServiceConnection
 * fills the service and bound fields when the binding arrives, registers serviceCallback, and may
 * log in or run a sync queued through pendingSync. Each forwarding method does nothing, or returns
 * a default, while service is null. Most of them also rebind when a call fails with
 * DeadObjectException. Incoming results go through serviceCallback into MsgListenerManager,
 * MessageManager2, DeviceManager2 and the shared AppGlobals state.
 */
package com.ixritec.machtalk.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixritec.machtalk.MachtalkSDK;
import com.ixritec.machtalk.bean.export.Device;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.manager.DeviceManager2;
import com.ixritec.machtalk.manager.MessageManager2;
import com.ixritec.machtalk.manager.MsgListenerManager;
import com.ixritec.machtalk.manager.message.device.AddDeviceMessage;
import com.ixritec.machtalk.socket.result.BroadcastResult;
import com.ixritec.machtalk.socket.result.ConnectResult;
import com.ixritec.machtalk.socket.result.LocalLoginResult;
import com.ixritec.machtalk.socket.result.LoginResult;
import com.ixritec.machtalk.socket.result.Result;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.EnumData;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.MachtalkSDKType;
import com.ixritec.machtalk.util.export.Constant;

import org.json.JSONException;

import java.util.List;

public class CloudServiceClient {
    static final String TAG = CloudServiceClient.class.getSimpleName();

    private Context context;
    /**
     * Remote proxy. It is null before the first connection and after a disconnect or destroy, so
     * every method checks it before calling through.
     */
    ICloudService service;
    /**
     * Set true by the connection callback and cleared by destroy; destroy only unbinds and stops
     * the service while it is true.
     */
    boolean bound;
    /**
     * Records a sync request made while no service was bound; the connection callback clears it
     * and runs syncDevices once.
     */
    boolean pendingSync = false;

    /**
     * Answered at most once by ServerTimeCallback after binding, then set to null so later
     * connections do not call it again.
     */
    MachtalkSDK.IInitCallback initCallback;

    public CloudServiceClient(Context context) {
        this.context = context;
    }

    /**
     * Binding is asynchronous, so the callback is answered only after the service connects and the
     * server-time request ends.
     */
    public void init(MachtalkSDK.IInitCallback callback) {
        this.initCallback = callback;
        bindService();
    }

    public void bindService() {
        if (context != null) {
            String phoneBrand = Build.BRAND;
            // On the listed brands the service is stopped first, so the start below creates it
            // anew.
            if (phoneBrand.equalsIgnoreCase("htc") || phoneBrand.equalsIgnoreCase("motorola") || phoneBrand.equalsIgnoreCase("T607F")) {
                LogUtil.info(TAG, "bindService stopService");
                context.stopService(new Intent(context, CloudService.class));
            }
            // 先启动服务
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, CloudService.class));
            } else {
                context.startService(new Intent(context, CloudService.class));
            }
            // 再创建连接
            bound = context.bindService(new Intent(context, CloudService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Asks the service to disconnect; a dead binder leads to a fresh bind instead.
     */
    public void disconnect() {
        if (service != null) {
            try {
                service.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }
    }

    /**
     * The callback is unregistered and the service sent to the background while the proxy is still bound. A remote
     * failure in either call is logged and does not prevent the unbind and stop.
     */
    public void destroy() {
        if (bound && context != null) {
            if (service != null) {
                try {
                    service.unregisterCallback(serviceCallback);
                    service.enterBackground();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            context.unbindService(serviceConnection);
            context.stopService(new Intent(context, CloudService.class));
            bound = false;
            service = null;
        }
    }

    /**
     * Credentials are sent only when neither WAN nor LAN reports online. If LAN is online, the app
     * is marked logged in and login code 1007 is dispatched with firstLogin false. If only WAN is
     * online, nothing happens.
     */
    public void login(User user, int type) {
        if (service != null) {
            if (isConnecting() || isOnline()) {
                if (isOnline()) {
                    AppGlobals.loggedIn = true;
                    MsgListenerManager.getInstance().dispatchLogin(ID.LOGIN_SUCCESS, false, "");
                }
            } else {
                try {
                    service.loginUser(user, type);
                } catch (RemoteException e) {
                    LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                    e.printStackTrace();
                    if (e instanceof DeadObjectException) {
                        bindService();
                    }
                }
            }
        }
    }

    /**
     * Returns the service's queryState result for did, or 0 when unbound or when the remote call
     * fails.
     */
    public int queryState(String did) {
        if (service != null) {
            try {
                return service.queryState(did);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }

        return 0;
    }

    /**
     * Unlike most methods, an unbound client triggers bindService here and still reports false, so
     * polling this both checks the state and starts a reconnect.
     */
    public boolean isConnecting() {
        if (service != null) {
            try {
                return service.isConnecting();
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        } else {
            bindService();
        }

        return false;
    }

    /**
     * Same pattern as isConnecting, but it asks the service's isOnline.
     */
    public boolean isOnline() {
        if (service != null) {
            try {
                return service.isOnline();
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        } else {
            bindService();
        }

        return false;
    }

    /**
     * Null or empty messages are dropped before any service check. On a dead binder the rebind
     * goes through the client held in AppGlobals.service rather than this instance.
     */
    public void sendMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (service != null) {
            try {
                LogUtil.info(TAG, "待发送消息：" + message);
                service.sendMessage(message);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    AppGlobals.service.bindService();
                }
            }
        } else {
            bindService();
        }
    }

    public void setDevicePassword(String did, String pin) {
        if (service != null) {
            try {
                service.setDevicePassword(did, pin);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }
    }

    /**
     * Forwards did to the service's removeDevicePassword call.
     */
    public void removeDevicePassword(String did) {
        if (service != null) {
            try {
                service.removeDevicePassword(did);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }
    }

    /**
     * With no proxy yet, the request is only flagged, and the connection callback performs it once
     * binding completes.
     */
    public void requestSync() {
        if (service != null) {
            syncDevices();
        } else {
            pendingSync = true;
        }
    }

    /* package */final void syncDevices() {
        // Expects service to be non-null, which requestSync and the connection callback check
        // first. It asks the service to enter the foreground. Then, only if isConnected reports true, it pings
        // every device currently marked online.
        try {
            service.enterForeground();

            if (isConnected()) {
                List<Device> devices = DeviceManager2.getInstance().getDevices();
                for (Device device : devices) {
                    if (device.isOnline()) {
                        MessageManager2.getInstance().sendPing(device.getDid());
                    }
                }
            }
        } catch (RemoteException e) {
            LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
                bindService();
            }
        }
    }

    /**
     * The flag is passed straight through as the service's auto-reconnect setting.
     */
    public void setBackground(boolean background) {
        if (service != null) {
            try {
                service.setBackground(background);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }
    }

    /**
     * Returns null when unbound or on a remote failure.
     */
    public User getCurrentUser() {
        if (service != null) {
            try {
                return service.getUser();
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }

        return null;
    }

    /**
     * Reports the service's logged-in state, not just whether a binding exists; false when unbound
     * or on failure.
     */
    public boolean isConnected() {
        if (service != null) {
            try {
                return service.isOnline();
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }

        return false;
    }

    /**
     * Forwards password to the service's updatePassword call.
     */
    public void updatePassword(String password) {
        if (service != null) {
            try {
                service.updatePassword(password);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }
    }

    /**
     * Forwards url to setServerUrl. A remote failure here is only logged and does not rebind.
     */
    public void setServerUrl(String url) {
        if (service != null) {
            try {
                service.setServerUrl(url);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards did to closeDevice; like setServerUrl it does not rebind on failure.
     */
    public void closeDevice(String did) {
        if (service != null) {
            try {
                service.closeDevice(did);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void enterBackground() {
        if (service != null) {
            try {
                service.enterBackground();
            } catch (RemoteException e) {
                LogUtil.error(TAG, "消息进程未启动，error=" + e.getMessage());
                e.printStackTrace();
                if (e instanceof DeadObjectException) {
                    bindService();
                }
            }
        }
    }

    /**
     * Receives calls from the service process; registered on connect and unregistered in destroy.
     */
    ICloudCallback serviceCallback = new ICloudCallback.CloudCallbackStub() {

        @Override
        public void onNotify(String message) {
            // Raw notification text goes to MessageManager2 for parsing; text that fails as JSON
            // is logged and dropped.
            try {
                MessageManager2.getInstance().handleReceived(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The bundle carries parcelable result classes of this app, so the app's class loader
            // must be set before getParcelable can rebuild them.
            bundle.setClassLoader(getClass().getClassLoader());

            Parcelable p = bundle.getParcelable("message");
            // LoginResult and ConnectResult are Result subtypes, since they are passed to
            // handleResult(Result), so they must be tested before the plain Result branch at the
            // end.
            if (p instanceof LoginResult) {
                LoginResult result = (LoginResult) p;
                if (handleResult(result)) {
                    LogUtil.info(TAG, "登录服务器登录成功！");
                    // On success the shared user record is overwritten: user id becomes the login
                    // name, token the password, session id the API key, and user name the open id.
                    AppGlobals.user.setLoginName(result.getUserId());
                    AppGlobals.user.setPassword(result.getToken());
                    AppGlobals.user.setAPIkey(result.getSessionId());
                    AppGlobals.user.setOpenId(result.getUserName());
                    AppGlobals.user.setType(result.getLoginType());
                }
            } else if (p instanceof ConnectResult) {
                ConnectResult result = (ConnectResult) p;
                if (handleResult(result)) {
                    AppGlobals.loggedIn = true;
                    // firstLogin is true when code2 is 10002. Event 9019 carries whether state is
                    // 1, which the log reports as pending offline messages.
                    MsgListenerManager.getInstance().dispatchLogin(ID.LOGIN_SUCCESS, result.getRequestType() == MachtalkSDKType.LOGIN_FROM_BACK, "");
                    MsgListenerManager.getInstance().dispatchOther(MsgListenerManager.MsgType.OTHER, ID.HAS_OFFLINE_MSG, result.getState() == 1);
                    LogUtil.info(TAG, "长连接服务器登录成功！,是否有离线消息:" + (result.getState() == 1));
                }
            } else if (p instanceof BroadcastResult) {
                BroadcastResult result = (BroadcastResult) p;
                new AddDeviceMessage(result.getSender(), result.getTopic(), result.getPayload(), result.getTarget());

                // 查到设备后不做处理
                Device device = DeviceManager2.getInstance().findDevice(result.getSender());
                if (device != null) {
                }
            } else if (p instanceof LocalLoginResult) {
                LocalLoginResult result = (LocalLoginResult) p;
                // The LAN-online event is dispatched
                // even when no device matches.
                Device device = DeviceManager2.getInstance().findDevice(result.getDeviceId());
                if (device != null) {
                    device.setIsOld(result.isOldDevice());
                }
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.LANONLINE, result.getDeviceId());
                LogUtil.info(TAG, "LocalLoginResult deviceId:" + result.getDeviceId() + ",device:" + device);
            } else if (p instanceof Result) {
                Result result = (Result) p;
                if (result.getCode() == ID.MSG_SEND_TIMEOUT) {
                    LogUtil.info(TAG, "ChannelMessage timeout...");
                }
            }
        }

        // Returns true only when code is 0. A nonzero code with status 0 returns false without
        // dispatching anything. With status 1009, codes 9991 to 9995 map to a client type and
        // raise KICKOUT; for example, code 9992 gives IOS. Any other code goes to
        // dispatchLogin(ID.LOGIN_AUTH_ERROR, false, code).
        private boolean handleResult(Result result) {
            int code = result.getCode();
            if (code != 0) {
                if (result.getStatus() != 0) {
                    if (result.getStatus() == ID.LOGIN_AUTH_ERROR) {
                        EnumData.ClientType clientType = null;
                        switch (code) {
                            case Constant.KICKOFF_FROM_ANDROID_APP:
                                clientType = EnumData.ClientType.ANDROID;
                                break;

                            case Constant.KICKOFF_FROM_IOS_APP:
                                clientType = EnumData.ClientType.IOS;
                                break;

                            case Constant.KICKOFF_FROM_WINDOW:
                                clientType = EnumData.ClientType.WINDOW;
                                break;

                            case Constant.KICKOFF_FROM_WEB:
                                clientType = EnumData.ClientType.WEB;
                                break;

                            case Constant.KICKOFF_FROM_WEIXIN:
                                clientType = EnumData.ClientType.WEIXIN;
                                break;

                            default:
                                break;
                        }
                        if (clientType != null) {
                            MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.KICKOUT, clientType);
                        } else {
                            MsgListenerManager.getInstance().dispatchLogin(ID.LOGIN_AUTH_ERROR, false, code);
                        }
                    } else {
                        // firstLogin uses the same 10002 check on getRequestType as the success
                        // path. Other results stay false.
                        boolean firstLogin = false;
                        if (result instanceof LoginResult) {
                            firstLogin = ((LoginResult) result).getRequestType() == MachtalkSDKType.LOGIN_FROM_BACK;
                        } else if (result instanceof ConnectResult) {
                            firstLogin = ((ConnectResult) result).getRequestType() == MachtalkSDKType.LOGIN_FROM_BACK;
                        }

                        // The listener gets the text message when present, otherwise the numeric
                        // code.
                        if (result.getMessage() != null) {
                            MsgListenerManager.getInstance().dispatchLogin(result.getStatus(), firstLogin, result.getMessage());
                        } else {
                            MsgListenerManager.getInstance().dispatchLogin(result.getStatus(), firstLogin, result.getCode());
                        }
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (errorCode == ID.MSG_ALL_DEVICE_WAN_OFFLINE) {
                AppGlobals.loggedIn = false;
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.WANALLOFFLINE, null);
            } else if (errorCode == ID.MSG_LAN_DEVICE_OFFLINE) {
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.LANOFFLINE, errorMessage);
            } else if (errorCode == ID.MSG_USER_KICKOUT) {
                LogUtil.info(TAG, "登录类型：" + errorMessage);
                // Text that is not numeric is logged and dropped before Integer.valueOf parses it.
                if (!DataUtil.isNumeric(errorMessage)) {
                    LogUtil.info(TAG, "登录类型错误：无此登录类型。");
                    return;
                }
                int type = Integer.valueOf(errorMessage);
                MsgListenerManager.getInstance().dispatch(MsgListenerManager.MsgType.KICKOUT, EnumData.ClientType.valueOf(type));
            } else if (errorCode == ID.MSG_DEVICE_MSG_CHANGE) {
                // 不处理
            } else {
                LogUtil.info(TAG, "收到消息进程普通消息：" + errorCode + "\t\tcontent:" + errorMessage);

                MsgListenerManager.getInstance().dispatchOther(MsgListenerManager.MsgType.OTHER, errorCode, errorMessage);
            }
        }
    };

    /**
     * Built with a reference back to this client so the connection callbacks can set service and
     * bound on it. The same object is passed to bindService and unbindService.
     */
    public ServiceConnection serviceConnection = new CloudServiceConnection(this);
}
