/*
 * Runs a long-lived Android service that hosts the cloud connection for client processes. Clients
 * bind, register ICloudCallback instances through the binder stub, and call into ConnectionManager
 * for login, device connections and state queries. Messages reach MessageHandler.dispatchMessage,
 * which passes each one to every registered callback; when no callback is registered, a kick-out
 * becomes a system broadcast instead. Settings live in the private preferences file
 * machtalk_sp_service_file and are read into AppGlobals.user and Server at creation, on later
 * start commands and on bind. onCreate puts the service in the foreground, registers the handler
 * and EventBus, and starts or resumes the ConnectionManager loop; onDestroy undoes these steps and
 * stops JobHandleService.
 */
package com.ixritec.machtalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.socket.ConnectionManager;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.Server;
import com.ixritec.machtalk.util.export.Constant;
import com.zlx.processmonitor.Watcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CloudService extends Service {

    private static final String LOG_TAG = CloudService.class.getSimpleName();

    //callbacks需要remove，否则会存在内存泄露（onDestory时调用kill方法）
    private final RemoteCallbackList<ICloudCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Routes each dispatched message into dispatchToClients, once it is registered by onCreate or
     * reinitHandler.
     */
    private MessageHandler handler = new MessageHandler();

    class MessageHandler extends MessageDispatcher
    {
        @Override
        public void dispatchMessage(Message msg) {
            dispatchToClients(msg);
        }
    }
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service object is alive.
     */
    public static CloudService instance;

    /**
     * Delivers one message to each registered client according to its what code.
     * MSG_CHANNEL_RESULT passes the whole Message to onMessage, and MSG_RECV_FROM_SERVER passes
     * obj as a String to onNotify. Any other code goes to onError with what and obj cast to
     * String.
     */
    private void dispatchToClients(Message msg) {
        LogUtil.info(LOG_TAG, "sendMsgToMain");
        final int n = callbacks.beginBroadcast();
        LogUtil.info(LOG_TAG, "sendMsgToMain n:" + n);

        // With no clients bound, only a kick-out is forwarded, as a system broadcast carrying the
        // sender in the msgKickoutFrom extra; every other message is dropped.
        if(n == 0)
        {
            // 没有clients了
            if (msg.what == ID.MSG_USER_KICKOUT) {
                Intent intent = new Intent();
                intent.setAction(Constant.ACTION_MSG_KICKOUT);
                intent.putExtra("msgKickoutFrom",(String) msg.obj);
                sendBroadcast(intent);
            }
        }
        else
        {
            for (int i = 0 ; i < n ; i++) try {
                if (msg.what == ID.MSG_CHANNEL_RESULT) {
                    callbacks.getBroadcastItem(i).onMessage(msg);
                } else if (msg.what == ID.MSG_RECV_FROM_SERVER) {
                    // A null payload is skipped for this client only, and the loop goes on with
                    // the next callback.
                    if (msg.obj == null) {
                        LogUtil.error(LOG_TAG, "消息体为空，中止向UI进程发送");
                        continue;
                    }
                    callbacks.getBroadcastItem(i).onNotify((String) msg.obj);
                } else {
                    callbacks.getBroadcastItem(i).onError(msg.what, (String) msg.obj);
                }
            } catch (Exception e) {
                LogUtil.info(LOG_TAG, "sendMsgToMain Exception:"+e.getMessage());
                e.printStackTrace();
                // A dead client process is unregistered. If that leaves no callbacks on an API
                // level above JELLY_BEAN, the connection is switched to background mode. Any other
                // exception is only logged, and delivery continues with the next client.
                if (e instanceof DeadObjectException){
                    LogUtil.info(LOG_TAG, "DeadObjectException"+callbacks.getBroadcastItem(i));
                    callbacks.unregister(callbacks.getBroadcastItem(i));
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && callbacks.getRegisteredCallbackCount() == 0) {
                        LogUtil.info(LOG_TAG, "CallbackDied runInBackGroud");
                        // 在后台 启动后台断开
                        ConnectionManager.getInstance().enterBackground();

                    }
                }
            }
            // Closes the broadcast opened above; beginBroadcast cannot be called again until this
            // runs.
            callbacks.finishBroadcast();
        }
    }

    /**
     * True between onCreate and the first onStartCommand, so the settings loaded in onCreate are
     * not loaded again by the start command that follows it.
     */
    private boolean started = false;

    /**
     * On each bind this starts the Watcher monitor, and on Lollipop and later it starts
     * JobHandleService so the job gets scheduled. It then reloads stored credentials if no
     * callback is registered, and returns the single shared binder stub.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        LogUtil.info(LOG_TAG, "service binded...");

        try {
            Watcher watcher = new Watcher(this);
            watcher.createAppMonitor();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent jobHandleService = new Intent(this,JobHandleService.class);
            startService(jobHandleService);
        }
        loadLoginInfo();
        return binder;
    }

    /**
     * Uses beginBroadcast only to count registered callbacks. When the count is zero, it copies
     * the stored username and password into AppGlobals.user, with null for a missing key.
     */
    private void loadLoginInfo()
    {
        final int n = callbacks.beginBroadcast();
        if(n==0) {
            SharedPreferences settings = getSharedPreferences("machtalk_sp_service_file", Context.MODE_PRIVATE);
            String loginedUserName = settings.getString("username",null);
            String loginedPassword = settings.getString("userPassword",null);
            AppGlobals.user.setLoginName(loginedUserName);
            AppGlobals.user.setPassword(loginedPassword);
        }
        callbacks.finishBroadcast();
    }

    /**
     * One stub object is returned to every binding client. Its methods run on binder threads and
     * mostly delegate to the ConnectionManager singleton or to AppGlobals.
     */
    private final ICloudService.CloudServiceStub binder = new ICloudService.CloudServiceStub()
    {
        /**
         * 注册一个回调监听
         */
        @Override
        public void registerCallback(ICloudCallback cb) {
            // Null callbacks are ignored. RemoteCallbackList keys entries by binder, so
            // registering the same callback twice keeps a single entry.
            if (cb != null){
                callbacks.register(cb);
            }
        }

        /**
         * 取消回调监听
         */
        @Override
        public void unregisterCallback(ICloudCallback cb) {
            if (cb != null){
                callbacks.unregister(cb);
            }
        }

        /**
         * 登录接口
         */
        @Override
        public void loginUser(User user,int loginReason) {
            ConnectionManager.getInstance().login(user,loginReason);
        }

        @Override
        public boolean takeUnsubscribeState() {
            return ConnectionManager.getInstance().takeUnsubscribeState();
        }

        @Override
        public void setBackground(boolean background){
            ConnectionManager.getInstance().setBackground(background);
        }

        @Override
        public void login(String userName, String password) {

        }

        @Override
        public User getUser(){
            // Returns the shared AppGlobals.user, whose fields loadUserSettings, loadLoginInfo and
            // updatePassword fill.
            return AppGlobals.user;
        }

        @Override
        public void enterBackground() {
            ConnectionManager.getInstance().enterBackground();
        }

        @Override
        public void enterForeground() {
            ConnectionManager.getInstance().enterForeground();
        }

        @Override
        public void disconnect() {

            // Logs out, then forgets every device password stored through setDevicePassword.
            ConnectionManager.getInstance().logout();
            ConnectionManager.devicePasswords.clear();
        }

        /**
         * 关闭后台服务
         */
        @Override
        public void shutdown() {
            // Stops JobHandleService, logs out, then ends the whole process with System.exit(0).
            // Nothing after the exit runs, including onDestroy.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent jobHandleService = new Intent(CloudService.this,JobHandleService.class);
                stopService(jobHandleService);
            }
            disconnect();
            System.exit(0);
        }

        @Override
        public void requestServerClose() {
            ConnectionManager.getInstance().requestServerClose();
        }

        /**
         * 记录某dsn的设备密码
         */
        @Override
        public void setDevicePassword(String dsn, String pin) {
            // Stores the pin concatenated with itself under the dsn; for example, pin 1234 is kept
            // as 12341234.
            ConnectionManager.devicePasswords.put(dsn, pin + pin);
        }

        /**
         * 发送消息
         * @param message the JSON message
         * @throws RemoteException if the Service call fails
         */
        @Override
        public void sendMessage(String message) throws RemoteException {
            com.ixritec.machtalk.socket.MessageDispatcher.getInstance().send(message);
        }

        @Override
        public void removeDevicePassword(String dsn) {
            ConnectionManager.devicePasswords.remove(dsn);
        }

        @Override
        public boolean isConnecting() {
            return ConnectionManager.getInstance().isConnecting();
        }

        /**
         * 判断是否处于登录状态
         */
        @Override
        public boolean isOnline() {
            return ConnectionManager.getInstance().isOnline();
        }

        /**
         * 更新并保存用户密码
         * @param password the user's new password
         */
        @Override
        public void updatePassword(String password) {
            AppGlobals.user.setPassword(password);
            // commit writes synchronously, so the new password is on disk before this call
            // returns.
            SharedPreferences settings = AppGlobals.appContext.getSharedPreferences("machtalk_sp_service_file", Context.MODE_PRIVATE);//私有数据
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("userPassword", password);
            editor.commit();
        }

        /**
         * 设置服务器连接地址
         * @param loginAddr the addr
         * @throws RemoteException if the Service call fails
         */
        @Override
        public void setServerUrl(String loginAddr) throws RemoteException {
            // Stored as host:port. In this class, only loadUserSettings parses it into
            // Server.loginAddr and Server.loginPort, so it takes effect at the next onCreate or
            // later start command.
            SharedPreferences settings = AppGlobals.appContext.getSharedPreferences("machtalk_sp_service_file", Context.MODE_PRIVATE);//私有数据
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("loginAddr", loginAddr);
            editor.commit();
        }

        @Override
        public void closeDevice(String dsn) {
            ConnectionManager.getInstance().closeDevice(dsn);
        }

        /** 设置设备监控连接密码 */
        @Override
        public void bindDevice(String dsn,String password, int throughputMode) {
            // Unlike setDevicePassword, this stores nothing here; it queues a connection request
            // with the password and throughput mode in ConnectionManager.
            ConnectionManager.getInstance().queueConnect(dsn, password, throughputMode, false);
        }

        /** 查询状态 */
        @Override
        public int queryState(String dsn) {
            // Returns 0 when no connection exists for the dsn or it is not yet authenticated, 2
            // for an authenticated old device and 1 for any other authenticated connection.
            SocketConnection conn = ConnectionManager.getInstance().findConnection(dsn);
            if (conn == null) return 0;
            if (!conn.isAuthenticated()) return 0;
            if (conn.isOldDevice()) return 2;
            return 1;
        }
    };


    /**
     * The order matters here. The foreground notification is posted first; then the handler and
     * EventBus are registered. Settings are loaded before the connection loop starts or resumes,
     * so the loop sees the stored user and server address.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.info(LOG_TAG, "Service create...");

        startForegroundSafely();

        LogUtil.debug(LOG_TAG, "onCreate handler address : " + handler);
        handler.registerHandler(handler); // 注册自身的 handler

        EventBus.getDefault().register(this);

        CloudService.instance = this;
        started = true;
        loadUserSettings();
        // A thread that has finished cannot be started again, so resetInstance replaces the
        // singleton before start. A live thread only has its loop flag set again.
        if(!ConnectionManager.getInstance().isAlive())
        {
            ConnectionManager.resetInstance();
            ConnectionManager.getInstance().start();
            LogUtil.info(LOG_TAG, "Start message manager thread.");
        }
        else
        {
            LogUtil.info(LOG_TAG, "Restart message manager thread.");
            ConnectionManager.getInstance().resumeLoop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /** 这里的flags 是标识start请求的额外数据, startId是任务id */
        LogUtil.info(LOG_TAG, "Received start did " + startId + ": " + intent + ",flags:" + flags);
        // Skips the reload right after onCreate, which already loaded the settings, and clears the
        // flag so each later start command reloads them.
        if(!started)
            loadUserSettings();
        started = false;
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    /**
     * Tears down what onCreate and onBind set up: clears instance, drops EventBus and the
     * notification, logs out before halting the connection loop, kills all callbacks, unregisters
     * the handler and stops JobHandleService.
     */
    @Override
    public void onDestroy() {
        LogUtil.info(LOG_TAG, "================Service destroyed==================");
        CloudService.instance = null;
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        stopForeground(true);

        ConnectionManager.getInstance().logout();
        ConnectionManager.getInstance().halt();

        callbacks.kill();
        handler.unregisterHandler(handler);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent jobHandleService = new Intent(CloudService.this,JobHandleService.class);
            stopService(jobHandleService);
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        LogUtil.error(LOG_TAG, "~MEMORY LOW~");
        // Only requests a collection; the runtime may ignore it.
        System.gc();
    }

    /**
     * 加载上次的设置
     */
    private void loadUserSettings()
    {
        // Reads username, password, login type (default 1) and autoLogin (default true) from the
        // private preferences into AppGlobals.user.
        SharedPreferences settings = getSharedPreferences("machtalk_sp_service_file", Context.MODE_PRIVATE);
        String loginedUserName = settings.getString("username",null);
        String loginedPassword = settings.getString("userPassword",null);
        int loginedUserType = settings.getInt("userType", 1);// default is 1

        AppGlobals.user.setLoginName(loginedUserName);
        AppGlobals.user.setType(Constant.USER_LOGIN_TYPE.valueOf(loginedUserType));

        boolean chkAuto = settings.getBoolean("autoLogin", true);
        // When autoLogin is off, the password is blanked both in memory and in the file, the file
        // write going out asynchronously through apply.
        if (chkAuto) //决定是否需要完成自动的登录
            AppGlobals.user.setPassword(loginedPassword);
        else{
            AppGlobals.user.setPassword("");
            settings.edit().putString("userPassword","").apply();
        }

        String loginAddr = settings.getString("loginAddr", null);
        // Only a value containing a colon is used; for example, host:9000 gives loginAddr host and
        // port 9000. Without a colon, the Server fields keep their current values.
        if(loginAddr!=null && loginAddr.contains(":")) {
            Server.loginAddr = loginAddr.split(":")[0];
            Server.loginPort = Integer.parseInt(
                    loginAddr.split(":")[1]
            );
        }
    }

    /**
     * Helper started by startForegroundSafely on API 18 and later. It posts a foreground
     * notification under the same id -1001 and channel as CloudService, then stops itself at once.
     */
    public static class CloudInnerService extends Service {
        @Override
        public void onCreate() {
            Log.d(LOG_TAG, "InnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            LogUtil.debug(LOG_TAG, "InnerService -> onStartCommand");
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                LogUtil.error("GrayInnerService", "onStartCommand notificationManager null");
            } else {
                Notification notification;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel importance = new NotificationChannel(String.valueOf(-1001), "前台服务", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(importance);
                    Notification.Builder notificationBuilder = new Notification.Builder(this, String.valueOf(-1001));
                    notification = notificationBuilder.build();
                } else {
                    notification = new Notification();
                }
                startForeground(-1001, notification);
            }
            // Stops the helper right after startForeground, on both branches above.
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onDestroy() {
            LogUtil.debug(LOG_TAG, "InnerService -> onDestroy");
            super.onDestroy();
        }
    }

    /**
     * Receives each Message posted on the default EventBus, on the main thread, while the service
     * is registered between onCreate and onDestroy. It only logs the what code.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessage(Message message) {
        LogUtil.debug(LOG_TAG, "event bus onReceiveMessage : " + message.what);
    }

    /**
     * Posts the foreground notification under id -1001. On Android O and later, a channel with id
     * "-1001" is created first, because Notification.Builder there needs a channel id. Without a
     * NotificationManager, the service does not enter the foreground.
     */
    private void startForegroundSafely() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            LogUtil.error(LOG_TAG, "startForeground notificationManager null");
            return;
        }
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel importance = new NotificationChannel(String.valueOf(-1001), "前台服务", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(importance);
            Notification.Builder notificationBuilder = new Notification.Builder(this, String.valueOf(-1001));
            notification = notificationBuilder.build();
        } else {
            notification = new Notification();
        }
        // Below API 18, only this service enters the foreground. From API 18 on, CloudInnerService
        // is started first, then this service posts the same notification id.
        if (Build.VERSION.SDK_INT < 18) {
            startForeground(-1001, notification);
        } else {
            Intent innerIntent = new Intent(this, CloudInnerService.class);
            startService(innerIntent);
            startForeground(-1001, notification);
        }
    }

    /**
     * Makes the same registration call that onCreate makes for the handler.
     */
    public void reinitHandler(){
        handler.registerHandler(handler);
    }

}
