/*
 * Runs one polling thread that owns every client socket on a single NIO Selector: a short-lived
 * "loginServer" connection, a long-lived "server" connection, and one connection per device role.
 * Each tick() sends heartbeats, watches background time, handles close requests, routes queued
 * commands, opens queued connects, expires stale connections, services selector events, drops
 * timed-out messages and finally checks the network and reconnects. Login moves connectionState
 * forward: login() queues the login server, its connect event sends a LoginMessage, the type-11
 * reply reaches state 3, and connectToServer queues "server", whose handshake reply reaches state 6.
 * Other threads only append to sendQueue or pendingConnects, or set request flags, and the polling
 * thread consumes them. Each received frame is a 0xAA 0xBB marker, a five-byte header, raw
 * extension bytes, then decrypted data that starts with a sequence number and is checked by an
 * additive checksum.
 */
package com.ixritec.machtalk.socket;

import android.os.Bundle;
import android.os.Message;

import com.ixritec.machtalk.bean.MessageBean;
import com.ixritec.machtalk.bean.ServerEndpoint;
import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.service.PollingThread;
import com.ixritec.machtalk.socket.message.JsonCommand;
import com.ixritec.machtalk.socket.message.SocketCommand;
import com.ixritec.machtalk.socket.message.connection.HeartbeatMessage;
import com.ixritec.machtalk.socket.message.connection.LocalLoginMessage;
import com.ixritec.machtalk.socket.message.connection.LoginMessage;
import com.ixritec.machtalk.socket.message.connection.LongConnectMessage;
import com.ixritec.machtalk.socket.result.LocalLoginResult;
import com.ixritec.machtalk.socket.result.LoginResult;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.DataUtil;
import com.ixritec.machtalk.util.ErrorCode;
import com.ixritec.machtalk.util.ID;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.MachtalkSDKType;
import com.ixritec.machtalk.util.NetworkUtil;
import com.ixritec.machtalk.util.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.ixritec.machtalk.service.MessageDispatcher.dispatchEvent;
import static com.ixritec.machtalk.service.MessageDispatcher.dispatch;
import static com.ixritec.machtalk.service.MessageDispatcher.dispatchWhat;

/**
 * 连接调度管理器
 */
public class ConnectionManager extends PollingThread {
    private final static String logTag = ConnectionManager.class.getSimpleName();
    /**
     * Read once when the class loads. It only decides whether readPacket and writePending build
     * hex dumps of frames.
     */
    private final static boolean debugEnabled = LogUtil.debugEnabled;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile ConnectionManager instance = null;

    /**
     * Set by the constructor to 19 seconds in the past. checkNetworkAndReconnect needs more than
     * 20000 ms since this value, so the first automatic login can start about 1 s after creation
     * instead of 20 s.
     */
    private long lastReconnectTime = 0L;
    /**
     * Written only by checkBackgroundTimeout, which then uses it as the current time.
     */
    private long lastCheckTime = 0L;
    /**
     * Starts at 0, so checkHeartbeat starts a BroadcastThread on the first tick once a password is
     * set.
     */
    private long lastHeartbeatTime = 0L;

    /**
     * Every open connection, looked up by role. It is changed mainly on the polling thread.
     * findConnection and closeDevice lock pendingConnects, not this list, while they touch it.
     */
    private List<SocketConnection> connections = null;
    /**
     * Connect requests. queueConnect and the DNS thread add to it under its own lock, and
     * openPendingConnections empties it on every tick.
     */
    private final List<ServerEndpoint> pendingConnects = new ArrayList<>();
    /**
     * Commands from any thread, added by sendMessage. flushSendQueue moves each one onto a
     * connection's message list or times it out.
     */
    private final List<SocketCommand> sendQueue = new ArrayList<>();

    /**
     * Created lazily by the first openPendingConnections call. While it is null,
     * handleSelectedKeys does nothing.
     */
    private Selector selector = null;
    /**
     * Set by logout() and handled once by closeAllConnections on the next tick, which clears it
     * again.
     */
    private boolean closeAllRequested = false;
    /**
     * Set by requestServerClose() and handled once by closeServerIfRequested on the next tick.
     */
    private boolean serverCloseRequested = false;
    /**
     * Makes the network checks edge-triggered: 9010 is dispatched once when the network drops and
     * 9011 once when it returns.
     */
    private boolean networkUnavailable = false;

    /**
     * Taken from the login reply by connectToServer and sent in the LongConnectMessage once the
     * "server" socket connects.
     */
    private String sessionKey = null;
    /**
     * Put into every LoginResult posted by this class. The value 10002 marks an automatic
     * reconnect, and on failure that value keeps the user's password instead of clearing it.
     */
    public static int loginRequestType = 10000;

    // 0:空闲 1:连接登录服务器 2:登录握手 3:登录完成 4:连接长连接服务器 5:连接握手 6:在线
    private int connectionState = 0;
    /**
     * -1 means no background timer is running. Otherwise it holds the time from which
     * checkBackgroundTimeout counts two minutes.
     */
    private long backgroundStartTime = -1L;

    // 消息退订状态（true：已退订；false：没有退订）
    private boolean unsubscribeSent = false;
    /**
     * Per-role keys for device connections. readPacket closes a device connection whose role is
     * missing here and decrypts that device's data with the stored value.
     */
    public static Map<String, String> devicePasswords = new HashMap<String, String>();

    /**
     * Checked when the long connection reaches state 6, so that a handshake that finishes in the
     * background switches back to slow polling.
     */
    private boolean foreground = true;
    private int operationType = 1;

    /**
     * Private, so getInstance is the only way to create the manager. The polling interval starts
     * at the foreground rate of 50 ms.
     */
    private ConnectionManager() {
        connections = new ArrayList<SocketConnection>();
        intervalMs = 50;
        lastReconnectTime = System.currentTimeMillis() - 20000L + 1000L;
        lastHeartbeatTime = 0L;
        setName("ConnectionManager");
    }

    /**
     * 设置程序进入后台运行
     */
    public void enterBackground() {
        LogUtil.info(logTag, "后台运行中...");
        // Polls every 3000 ms instead of 50 ms and starts the two-minute timer that leads to an
        // unsubscribe in checkBackgroundTimeout.
        intervalMs = 3000;
        backgroundStartTime = System.currentTimeMillis();
        foreground = false;
    }

    /**
     * 设置程序运行状态是后台
     */
    public void setBackground(boolean background) {
        // Unlike enterBackground, this only starts the background timer. It leaves intervalMs and
        // foreground as they are, and passing false does nothing.
        if (background) {
            backgroundStartTime = System.currentTimeMillis();
            LogUtil.info(logTag, "程序在后台运行");
        }
    }

    /**
     * 设置程序进入前台运行
     */
    public void enterForeground() {
        LogUtil.info(logTag, "程序在前台运行.");
        // Stops the background timer so that no unsubscribe is sent while in the foreground.
        backgroundStartTime = -1L;
        intervalMs = 50;
        // If an unsubscribe was sent while in the background, a ping is sent now. The flag itself
        // stays set until takeUnsubscribeState reads and clears it.
        if (unsubscribeSent) {
            MessageDispatcher.getInstance().sendPing();
        }
        foreground = true;
    }

    /**
     * 设置心跳间隔
     */
    public void setHeartbeatInterval(int seconds) {
        // A non-positive interval becomes 5 s. For example, 30 gives a 30000 ms timeout on the
        // "server" connection. If that connection does not exist yet, the value is dropped.
        if (seconds <= 0) {
            seconds = 5;
        }
        LogUtil.info(logTag, "服务器要求的心跳时间间隔是" + seconds + "秒");
        SocketConnection connection = findConnection("server");
        if (connection != null) {
            connection.setTimeoutMillis(seconds * 1000);
        }
    }

    /**
     * 获取ConnectionManager实例
     *
     * @return 返回ConnectionManager实例
     */
    public static ConnectionManager getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops two racing threads from both creating one.
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Can be called from any thread. The command is only queued here, and flushSendQueue routes it
     * on the next tick.
     */
    public void sendMessage(SocketCommand command) {
        synchronized (sendQueue) {
            sendQueue.add(command);
        }
    }

    /**
     * 重置实例
     */
    public static void resetInstance() {
        // Only drops the static reference. This method does not touch the running thread or its
        // sockets.
        instance = null;
    }

    /**
     * 关闭连接.
     */
    public void logout() {
        // Clearing the password makes AppGlobals.hasPassword() false, which stops heartbeats,
        // background checks and device connects. The sockets themselves are closed by
        // closeAllConnections on the next tick.
        AppGlobals.user.setPassword("");
        closeAllRequested = true;
    }

    /**
     * 关闭与长连接服务器的连接.
     */
    private void closeServerIfRequested() {
        // Does nothing unless requestServerClose was called. It closes "server" with reason 1002
        // and fromQueue true, so that connection leaves the list and closeConnection sets
        // connectionState back to 0.
        if (!serverCloseRequested) {
            return;
        }
        serverCloseRequested = false;

        SocketConnection connection = findConnection("server");
        if (connection != null) {
            closeConnection(connection, 1002, true);
        }
    }

    /**
     * 请求关闭与长连接服务器的连接.
     */
    public void requestServerClose() {
        serverCloseRequested = true;
    }

    /**
     * 关闭自己的连接，包括服务器和连接的设备
     */
    private void closeAllConnections() {
        // Does nothing unless logout() was called. Messages still waiting get timeout() callbacks,
        // but the three handshake message types are skipped.
        if (!closeAllRequested) {
            return;
        }
        closeAllRequested = false;

        for (SocketConnection connection : connections) {
            List<SocketCommand> messages = connection.getMessages();
            if (messages != null) {
                for (SocketCommand msg : messages) {
                    if (msg instanceof LoginMessage
                            || msg instanceof LongConnectMessage
                            || msg instanceof LocalLoginMessage) {
                        continue;
                    }
                    msg.timeout();
                }
            }
            // Cancelling the key before closing keeps the selector from returning this channel
            // again. This path closes channels directly, so unlike closeConnection it posts no
            // LoginResult and dispatches no notification.
            SocketChannel channel = connection.getChannel();
            if (channel != null) {
                SelectionKey key = channel.keyFor(selector);
                if (key != null) {
                    key.cancel();
                }
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        connections.clear();
        synchronized (pendingConnects) {
            pendingConnects.clear();
        }
        // Clears pending connects as well, so a connect queued just before logout is never opened,
        // and the state returns to idle.
        connectionState = 0;
    }

    /**
     * 判断当前是否在登录状态中
     *
     * @return 正在登陆返回{@code true}, 否则返回{@code false}
     */
    public boolean isConnecting() {
        // True for states 1 to 5, that is, while a login or connection handshake is under way.
        return connectionState != 0 && connectionState != 6;
    }

    /**
     * 判断当前是否是在线状态
     *
     * @return 如果在线，返回{@code true}, 否则返回{@code false}
     */
    public boolean isOnline() {
        return connectionState == 6;
    }

    /**
     * 建立与长连接服务器的连接
     */
    private void connectToServer(String host, int port, String sessionKey) {
        // Only valid right after the login reply succeeded (state 3). It stores the session key
        // for the LongConnectMessage and moves to state 4 before queueing the connect.
        if (connectionState != 3) {
            LogUtil.error(logTag, "当前连接状态有误." + connectionState);
            return;
        }
        this.sessionKey = sessionKey;
        connectionState = 4;
        queueConnect("server", host, port, false);
    }

    /**
     * 进行登陆，或者重连中调用
     *
     * @param requestType 当前连接的类型
     */
    public void login(User user, int requestType) {
        // A reconnect call (10002) never overwrites the stored type at this point. Once the state
        // check passes, the type is always overwritten further down.
        if (requestType != MachtalkSDKType.LOGIN_FROM_BACK) {
            loginRequestType = requestType;
        }
        // Only an idle manager (state 0) may start a login. A call made during a handshake or
        // while online is logged and ignored.
        if (connectionState != 0) {
            LogUtil.error(logTag, "当前连接状态有误." + connectionState);
            return;
        }
        AppGlobals.user = user;
        loginRequestType = requestType;
        connectionState = 1;
        // Moves to state 1 and notifies listeners before the connect is queued. The login server
        // address comes from Server, not from the user.
        dispatchWhat(ID.NET_RECONNECTING);
        LogUtil.debug(logTag, "loginAddr,loginPort,loginType:" + Server.loginAddr + "," + Server.loginPort + "," + user.getType());
        queueConnect("loginServer", Server.loginAddr, Server.loginPort, false);
    }

    /**
     * 添加一个待连接的消息通道
     *
     * @param name     连接名，表示谁和谁建立的连接
     * @param endPoint 终端地址
     * @param port     端口
     * @param oldDevice 是否局域网1.0设备
     */
    public void queueConnect(String name, String endPoint, int port, boolean oldDevice) {
        // A null name cannot be matched to a connection later, so the request is refused.
        if (name == null) {
            LogUtil.error(logTag, "无效的设备，建立局域网连接失败");
            return;
        }
        // Device connections need a stored user password. The "loginServer" and "server"
        // connections are always allowed because they are part of logging in.
        if (!"loginServer".equals(name) && !"server".equals(name) && !AppGlobals.hasPassword()) {
            return;
        }
        synchronized (pendingConnects) {
            // 如果连接已经在队列中，不能重复添加.
            for (ServerEndpoint endpoint : pendingConnects) {
                if (endpoint.getName() != null && endpoint.getName().equals(name)) {
                    LogUtil.error(logTag, "连接正在队列中，不能重复发送." + name);
                    return;
                }
            }
            // For "loginServer" the endPoint and port arguments are ignored, and Server.loginAddr
            // and Server.loginPort are read inside the thread instead.
            if ("loginServer".equals(name)) {
                // The InetSocketAddress constructor resolves the host name and can block, so it
                // runs on a separate thread. The endpoint joins the queue only after resolution,
                // and a later tick then opens it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 在该线程中做domain解析，防止网络阻塞.
                        InetSocketAddress inetSocketAddress = new InetSocketAddress(Server.loginAddr, Server.loginPort);
                        synchronized (pendingConnects) {
                            pendingConnects.add(new ServerEndpoint("loginServer", inetSocketAddress, false));
                        }
                    }
                }, "DNSThread").start();
            } else {
                // Other endpoints are stored as name and port, and the name is resolved later in
                // openPendingConnections on the polling thread.
                pendingConnects.add(new ServerEndpoint(name, endPoint, port, oldDevice));
            }
        }
    }

    /**
     * 根据连接的设备名来寻找指定的连接
     *
     * @param role 连接设备名
     * @return 找到返回此连接，否则返回null
     */
    public SocketConnection findConnection(String role) {
        // Returns the first connection whose role equals the argument. A null role always gives
        // null.
        if (role == null) {
            return null;
        }
        // Locks pendingConnects, the same lock closeDevice holds while removing connections. Java
        // locks are reentrant, so calling this from inside openPendingConnections, which already
        // holds the lock, is fine.
        synchronized (pendingConnects) {
            for (SocketConnection connection : connections) {
                if (connection.getRole().equals(role)) {
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * 为等待队列中的每个连接请求建立非阻塞连接
     */
    private void openPendingConnections() {
        synchronized (pendingConnects) {
            for (ServerEndpoint endpoint : pendingConnects) {
                // Skips a request whose name already has an open connection, so each role has at
                // most one socket.
                if (findConnection(endpoint.getName()) != null) {
                    LogUtil.error(logTag, "连接已经存在" + endpoint.getName());
                    continue;
                }

                SocketChannel channel = null;
                try {
                    SocketAddress socketAddress;
                    if ("loginServer".equals(endpoint.getName())) {
                        socketAddress = endpoint.getAddress();
                    } else {
                        // Resolving a device or "server" host happens here on the polling thread.
                        // A resolution failure throws and goes to the catch block below.
                        socketAddress = new InetSocketAddress(endpoint.getHost(), endpoint.getPort());
                    }

                    channel = SocketChannel.open();
                    if (selector == null) {
                        // Created on first use so that no selector exists until some connection is
                        // opened.
                        selector = Selector.open();
                    }
                    // Non-blocking mode must be set before register(), which rejects blocking
                    // channels. The attachment is the role name, which the later event handlers
                    // use to find the SocketConnection again.
                    channel.configureBlocking(false);
                    channel.register(selector, SelectionKey.OP_CONNECT).attach(endpoint.getName());
                    // In non-blocking mode this returns at once. handleSelectedKeys finishes the
                    // connect when the OP_CONNECT event fires.
                    channel.connect(socketAddress);

                    // Added right away so the connect event can find the connection by name and
                    // handleTimedOutConnections can expire it if the connect never finishes.
                    connections.add(new SocketConnection(endpoint.getName(), channel, endpoint.isOldDevice()));
                } catch (Exception ex) {
                    if (channel != null) {
                        try {
                            channel.socket().close();
                            channel.close();
                        } catch (IOException e) {
                            LogUtil.error(logTag, ex.getMessage());
                        }
                    }
                    // When a login or long-server connect cannot even start, the manager returns
                    // to idle and posts a failure result with 1012. An automatic reconnect keeps
                    // the password, and any other request type clears it.
                    if ("loginServer".equals(endpoint.getName())
                            || "server".equals(endpoint.getName())) {
                        connectionState = 0;
                        dispatchWhat(ID.NET_RECONNECTING_CANCLE);
                        if (loginRequestType != MachtalkSDKType.LOGIN_FROM_BACK) {
                            AppGlobals.user.setPassword("");
                        }
                        DataUtil.postResult(
                                new LoginResult(loginRequestType, ID.CONNECT_ERROR, ErrorCode.LOGIN_CONNECT_FAIL)
                        );
                    }
                    LogUtil.error(logTag, ex.getMessage());
                }
            }
            // Every entry is removed whether it opened, failed or was a duplicate, so each request
            // is tried at most once.
            pendingConnects.clear();
        }
    }

    /**
     * 获取设备退订状态
     *
     * @return 如果取消订阅消息已经发送返回{@code true}, 否则返回{@code false}
     */
    public boolean takeUnsubscribeState() {
        // Read and clear together: the first caller after an unsubscribe sees true, and every
        // later caller sees false.
        boolean value = unsubscribeSent;
        unsubscribeSent = false;
        LogUtil.info(logTag, "设备消息退订状态：" + value);
        return value;
    }

    /**
     * 如果后台待机超过两分钟，向服务器发送取消订阅消息
     */
    private void checkBackgroundTimeout() {
        lastCheckTime = System.currentTimeMillis();
        if (!AppGlobals.hasPassword()) {
            return;
        }
        // Fires when more than 120000 ms have passed since going to the background. For example,
        // with a start at T, the first tick after T+120000 sends the status message, keeps slow
        // polling, stops the timer and records that an unsubscribe was sent, so it happens once
        // per background period.
        if (backgroundStartTime != -1L && lastCheckTime - backgroundStartTime > 2 * 60 * 1000) {
            LogUtil.info(logTag, "发送取消订阅消息");
            MessageDispatcher.getInstance().sendUnsubscribe();
            intervalMs = 3000;
            backgroundStartTime = -1L;
            unsubscribeSent = true;
        }
    }

    /**
     * 检查服务器连接是否应该心跳，如果该发心跳了，发送心跳包
     */
    private void checkHeartbeat() {
        if (!AppGlobals.hasPassword()) {
            return;
        }
        // A negative elapsed time, caused by the clock moving backwards, also triggers a
        // heartbeat, so a clock change cannot block heartbeats for a long time.
        long elapsed = System.currentTimeMillis() - lastHeartbeatTime;
        if (elapsed > 10 * 1000 || elapsed < 0) {
            // The timestamp is updated before the thread starts, so a heartbeat thread starts at
            // most once per 10 s.
            lastHeartbeatTime = System.currentTimeMillis();
            new BroadcastThread().start();
        }
    }

    /**
     * 判断是否是升级、上报或预约操作命令
     *
     * @param msg 消息主体
     * @return 如果是这些命令返回{@code true}, 否则返回{@code false}
     */
    private boolean isExemptCommand(MessageBean msg) {
        // Commands named "upgrade", "report" or "actsOpt" are always sent through "server", even
        // when an authenticated direct connection to the target exists.
        if (msg instanceof JsonCommand) {
            String cmd = ((JsonCommand) msg).getCmd();
            if ("upgrade".equals(cmd) || "report".equals(cmd) || "actsOpt".equals(cmd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把待发送消息放入发送循环缓冲区.
     */
    private void flushSendQueue() {
        synchronized (sendQueue) {
            for (SocketCommand message : sendQueue) {
                // Routing: the command goes to the connection named by getTo(). It falls back to
                // "server" when that connection is missing or not authenticated, or when the
                // command is exempt.
                SocketConnection connection = findConnection(message.getTo());
                if (connection == null || !connection.isAuthenticated() || isExemptCommand(message)) {
                    connection = findConnection("server");
                }
                // The send time is reset here, so the 10 s timeout in removeTimedOutMessages
                // counts from when the command joins a connection's list.
                if (connection != null && connection.isAuthenticated()) {
                    message.setTime(System.currentTimeMillis());
                    message.setSend(false);
                    // A connection that is authenticated but not ready cannot take the command, so
                    // the sender gets timeout() at once instead of waiting.
                    if (connection.isReady()) {
                        connection.addMessage(message);
                    } else {
                        message.timeout();
                        LogUtil.error(logTag, "没有连接，消息丢弃。");
                    }
                } else {
                    message.timeout();
                    LogUtil.error(logTag, "没有有效连接，消息丢弃" + message);
                }
            }
            // The lock is held for the whole pass, so producers wait until every entry has been
            // routed or timed out and the queue is emptied.
            sendQueue.clear();
        }
    }

    /**
     * 调度方法，负责所有网络连接的建立维护，并进行网络数据的读写
     */
    @Override
    protected void tick() throws InterruptedException {
        // The order matters. Close requests run before flushSendQueue so no command is routed onto
        // a socket about to be closed. New connects open before the select, so they can complete
        // in this tick. Message timeouts are checked after reads, so replies that arrived this
        // tick count first. The network check runs last because it may sleep.
        checkHeartbeat();
        checkBackgroundTimeout();
        closeServerIfRequested();
        closeAllConnections();
        flushSendQueue();
        openPendingConnections();
        handleTimedOutConnections();
        handleSelectedKeys();
        removeTimedOutMessages();
        checkNetworkAndReconnect();
    }

    /**
     * 检查网络是否正常，如果网络恢复，向客户端发送网络恢复消息
     *
     * @throws InterruptedException if any thread has interrupted the current thread.  The
     *                              <i>interrupted status</i> of the current thread is cleared when this exception is thrown.
     */
    private void checkNetworkAndReconnect() throws InterruptedException {
        // While offline, 9010 is dispatched once, the tick sleeps 1500 ms and no reconnect is
        // tried.
        if (!NetworkUtil.isNetworkConnected(AppGlobals.appContext)) {
            if (!networkUnavailable) {
                dispatchWhat(ID.NO_NETWORK);
                networkUnavailable = true;
            }
            Thread.sleep(1500);
            return;
        }
        if (networkUnavailable) {
            networkUnavailable = false;
            dispatchWhat(ID.NETWORK_RECOVER);
        }
        // An automatic reconnect needs all three conditions: idle state, more than 20000 ms since
        // the last attempt, and a user that can log in. It passes 10002, so a failure will not
        // clear the password.
        if (connectionState == 0
                && System.currentTimeMillis() - lastReconnectTime > 20000L
                && AppGlobals.user.canLogin()) {
            LogUtil.info(logTag, "正在重连中..");
            lastReconnectTime = System.currentTimeMillis();
            login(AppGlobals.user, MachtalkSDKType.LOGIN_FROM_BACK);
        }
    }

    /**
     * 从每一个连接的消息缓冲区链表中清理超时的消息
     */
    private void removeTimedOutMessages() {
        // Commands older than 10 s get timeout() and are removed from their connection. Their age
        // comes from getTime(), which flushSendQueue and writePending reset.
        if (connections == null || connections.size() == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        for (SocketConnection connection : connections) {
            List<SocketCommand> messages = connection.getMessages();
            if (messages == null || messages.size() == 0) {
                continue;
            }
            // 从连接中的消息链表中找出超时的消息
            List<SocketCommand> timeoutMessages = null;
            for (SocketCommand message : messages) {
                if (currentTime - message.getTime() > 10 * 1000) {
                    if (message instanceof JsonCommand) {
                        LogUtil.error(logTag, "Message timeout, remove it(" + ((JsonCommand) message).getJson() + ").", true);
                    }
                    message.timeout();
                    if (timeoutMessages == null) {
                        timeoutMessages = new ArrayList<SocketCommand>();
                    }
                    timeoutMessages.add(message);
                    // A timed-out handshake closes the whole connection. closeConnection then
                    // removes it from the list being iterated, so the method returns at once, and
                    // the other connections are checked on the next tick.
                    if (message instanceof LoginMessage
                            || message instanceof LongConnectMessage
                            || message instanceof LocalLoginMessage) {
                        LogUtil.error(logTag, "登陆超时，连接断开" + message);
                        closeConnection(connection, 1003, true);
                        return;
                    }
                }
            }
            // 从消息缓冲区中删除找出的超时消息
            if (timeoutMessages != null && timeoutMessages.size() > 0) {
                // Removed after the loop, because removing inside a for-each loop would throw
                // ConcurrentModificationException.
                messages.removeAll(timeoutMessages);
            }
        }
    }

    /**
     * 处理连接超时的情况，设置连接状态和发送提醒消息
     */
    private void handleTimedOutConnections() {
        // Expired connections are collected and removed after the loop. closeConnection is called
        // with fromQueue false so that it does not change the list while it is being iterated.
        ArrayList<SocketConnection> closedConnections = new ArrayList<SocketConnection>();
        for (SocketConnection connection : connections) {
            if (connection.isLoginServer()) {
                // For the login server, expiry is only acted on while connecting (state 1). The
                // result posted is 1010.
                if (connectionState == 1 && connection.isExpired()) {
                    LogUtil.error(logTag, "与登陆服务器的连接超时！");

                    closeConnection(connection, 1003, false);
                    closedConnections.add(connection);
                    DataUtil.postResult(new LoginResult(loginRequestType, ID.LOGIN_TIMEOUT, ""));
                }
            } else {
                if (connection.isServer()) {
                    // In state 4 an expired "server" socket means the connect never finished, and
                    // a failed login is posted. In any other state expiry counts as a lost
                    // heartbeat, and 1011 is dispatched.
                    if (connectionState == 4 && connection.isExpired()) {
                        LogUtil.error(logTag, "与长连接服务器的连接超时！");
                        closeConnection(connection, 1003, false);
                        closedConnections.add(connection);
                        DataUtil.postResult(
                                new LoginResult(loginRequestType, ID.LOGIN_TIMEOUT, "")
                        );
                    } else if (connection.isExpired()) {
                        LogUtil.error(logTag, "与服务器的心跳超时，连接断开！");
                        closeConnection(connection, 1003, false);
                        closedConnections.add(connection);
                        dispatchWhat(ID.SERVER_CONNECT_BREAK);
                    }
                } else {
                    // Device connections are simply closed. Since the reason is not 1005,
                    // closeConnection dispatches event 10003 with the device's role.
                    if (connection.isExpired()) {
                        LogUtil.error(logTag, "与设备" + connection.getRole() + "的心跳超时，连接断开！");
                        closeConnection(connection, 1003, false);
                        closedConnections.add(connection);
                    }
                }
            }
        }
        // Unlike the fromQueue path in closeConnection, every message here gets timeout(),
        // including handshake messages.
        for (SocketConnection connection : closedConnections) {
            List<SocketCommand> messages = connection.getMessages();
            if (messages != null) {
                for (SocketCommand msg : messages) {
                    msg.timeout();
                }
            }
        }
        connections.removeAll(closedConnections);
    }

    /**
     * 处理已连接好的文件描述符的读写事件
     */
    private void handleSelectedKeys() {
        try {
            // No select while there is nothing to watch. Otherwise select() waits up to 2000 ms,
            // which limits how long one tick can spend waiting for network events.
            if (selector == null || connections == null || connections.size() == 0) {
                return;
            }
            selector.select(2000);
            Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
            while (keyIterator.hasNext()) {
                SelectionKey key = keyIterator.next();
                // Removed from the selected set now, otherwise the selector would report the key
                // again on the next select even with no new event.
                keyIterator.remove();
                if (key.isConnectable()) {
                    SocketChannel channel = (SocketChannel) key.channel();
                    if (channel.isConnectionPending()) {
                        // Completes the non-blocking connect. A refused connection throws
                        // IOException, which ends this pass, and any keys not yet handled stay in
                        // the selected set for the next select.
                        channel.finishConnect();
                    }
                    if (channel.isConnected()) {
                        String name = (String) key.attachment();
                        SocketConnection connection = findConnection(name);
                        // The attachment always matches the name under which
                        // openPendingConnections added the connection.
                        connection.setReady(true);
                        connection.setLastReceiveTime(System.currentTimeMillis());
                        if (connection.isLoginServer()) {
                            LogUtil.info(logTag, "连接到登录服务器，发送登录握手消息！");
                            // State 2 means waiting for the login reply. The LoginMessage stays in
                            // the list until the type-11 reply is handled in dispatchPacket.
                            connectionState = 2;
                            connection.addMessage(new LoginMessage(AppGlobals.user));
                            writePending(key);
                        } else if (connection.isServer()) {
                            LogUtil.info(logTag, "连接到长连接服务器，发送连接握手消息！");
                            // State 5 means waiting for the long-connection reply. The handshake
                            // carries the sessionKey stored by connectToServer.
                            connectionState = 5;
                            connection.addMessage(new LongConnectMessage(sessionKey));
                            connection.setLastReceiveTime(System.currentTimeMillis());
                            writePending(key);
                        } else if (connection.isOldDevice()) {
                            connection.setAuthenticated(true);
                            Message message = Message.obtain();
                            message.what = ID.MSG_CHANNEL_RESULT;
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("message", new LocalLoginResult(name, (byte) 1));
                            message.setData(bundle);
                            dispatch(message);
                            LogUtil.info(logTag, "连接" + name + "成功,设备成功上线！");
                        } else {
                            // Other device connections must authenticate first. A type-11 reply is
                            // matched to this LocalLoginMessage in dispatchPacket.
                            LogUtil.info(logTag, "连接" + name + "成功，发送连接鉴权消息！");
                            connection.addMessage(new LocalLoginMessage(name));
                            writePending(key);
                        }
                        // Read and write interest replace OP_CONNECT. An idle socket is usually
                        // writable, so writePending runs on nearly every select and sends queued
                        // commands one at a time.
                        channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(name);
                    }
                } else {
                    if (key.isReadable()) {
                        readPacket(key);
                    }
                    // readPacket may have closed the connection and cancelled its key, so the key
                    // is checked before any write.
                    if (!key.isValid()) {
                        LogUtil.error(logTag, "Socket通道无效");
                    } else {
                        if (key.isWritable()) {
                            writePending(key);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            LogUtil.error(logTag, ex.getMessage());
        }
    }

    /**
     * 关闭连接
     *
     * @param connection 待关闭的连接
     * @param reason     连接关闭原因
     * @param fromQueue  是否从连接列表中移除并让其中的消息超时
     */
    private void closeConnection(SocketConnection connection, int reason, boolean fromQueue) {
        // A connection without a channel is ignored and no notification is sent.
        SocketChannel channel = connection.getChannel();
        if (channel == null) {
            return;
        }
        // Marked not ready first, so writePending and flushSendQueue stop using the connection.
        connection.setReady(false);
        SelectionKey key = channel.keyFor(selector);
        if (key != null) {
            key.cancel();
        }
        try {
            channel.close();
        } catch (IOException ex) {
            LogUtil.error(logTag, ex.getMessage());
        }

        // When the long connection closes before it was ever online, the login failed: the
        // password is cleared unless this was a reconnect, and a 1008 result is posted. In every
        // case the state returns to 0, and reason 1000 (I/O errors) also dispatches 1011.
        if (connection.isServer()) {
            if (connectionState != 6) {
                if (loginRequestType != MachtalkSDKType.LOGIN_FROM_BACK) {
                    AppGlobals.user.setPassword("");
                }
                DataUtil.postResult(new LoginResult(loginRequestType,
                        ID.LOGIN_FAIL, ErrorCode.LOGIN_CONNECT_FAIL));
            }
            connectionState = 0;
            dispatchWhat(ID.NET_RECONNECTING_CANCLE);
            dispatchWhat(ID.MSG_ALL_DEVICE_WAN_OFFLINE);
            if (reason == 1000) {
                dispatchWhat(ID.SERVER_CONNECT_BREAK);
            }
        } else {
            if (connection.isLoginServer()) {
                // State 3 means the login succeeded and this is the planned close that
                // dispatchPacket makes with reason 1001, so nothing is reported. Otherwise the
                // state resets, and reason 1004 skips the failure result.
                if (connectionState != 3) {
                    dispatchWhat(ID.NET_RECONNECTING_CANCLE);
                    connectionState = 0;
                    if (reason != 1004) {
                        if (loginRequestType != MachtalkSDKType.LOGIN_FROM_BACK) {
                            AppGlobals.user.setPassword("");
                        }
                        DataUtil.postResult(new LoginResult(loginRequestType,
                                ID.LOGIN_FAIL, ErrorCode.LOGIN_CONNECT_FAIL));
                    }
                }
            } else {
                // Reason 1005, used when a device's key has been removed, closes the device
                // connection without sending event 10003.
                if (reason != 1005) {
                    dispatchEvent(ID.MSG_LAN_DEVICE_OFFLINE, connection.getRole());
                }
            }
        }
        // With fromQueue the connection also leaves the list, and its pending commands get
        // timeout(), except the three handshake types. Code that is iterating over connections
        // must pass false.
        if (fromQueue) {
            List<SocketCommand> messages = connection.getMessages();
            if (messages != null) {
                for (SocketCommand msg : messages) {
                    if (msg instanceof LoginMessage
                            || msg instanceof LongConnectMessage
                            || msg instanceof LocalLoginMessage) {
                        continue;
                    }
                    msg.timeout();
                }
            }
            connections.remove(connection);
        }
    }

    /**
     * 读取指定文件描述符中的消息内容
     *
     * @param key 文件描述符
     * @return 表示是否成功读取
     */
    private boolean readPacket(SelectionKey key) {
        // Reads at most one frame per call. Whatever bytes remain are read on the next readable
        // event.
        SocketChannel channel = (SocketChannel) key.channel();
        String name = (String) key.attachment();
        SocketConnection connection = findConnection(name);
        if (connection == null) {
            return false;
        }
        // A device whose role has no entry in devicePasswords has been removed, so its connection
        // is closed with reason 1005 and no frame is read.
        if (!"loginServer".equals(name) && !"server".equals(name)
                && !devicePasswords.containsKey(name)) {
            // 该设备已删除
            LogUtil.error(logTag, "设备不存在" + name);
            closeConnection(connection, 1005, true);
            return false;
        }
        // Updated before parsing, so any readable event counts as activity, even if the frame
        // later fails.
        connection.setLastReceiveTime(System.currentTimeMillis());

        // Server-side connections use newline-ended JSON text instead of binary frames.
        if (connection.isOldDevice()) {
            readOldLocalLine(connection, channel);
            return true;
        }
        try {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.clear();

            // readState 0 waits for 0xAA and 1 waits for 0xBB. markerMisses counts failed marker
            // pairs.
            int readState = 0;
            int markerMisses = 0;
            byte[] rawPacket = null;

            // Each pass reads one byte. readFully returns 0 after about 1 s with no data, which
            // ends the loop, and the method returns false.
            while (readFully(channel, buffer, 1, connection) > 0) {
                switch (readState) {
                    case 0:
                        // Any byte other than 0xAA is dropped here. The continue skips the
                        // markerMisses count, so bytes skipped while searching for a marker are
                        // never counted.
                        if (buffer.get(0) == (byte) 0xaa) {
                            ++readState;
                        }
                        buffer.clear();
                        continue;
                    case 1:
                        if (buffer.get(0) == (byte) 0xbb) {
                            ++readState;
                            buffer.clear();
                            // Holds the raw header for the debug dump. The marker bytes are only
                            // filled in when debugging.
                            byte[] readBuffer = new byte[7];
                            if (debugEnabled) {
                                readBuffer[0] = (byte) 0xaa;
                                readBuffer[1] = (byte) 0xbb;
                            }

                            if (readState == 2) {
                                // Five header bytes: packet type, extension length as an unsigned
                                // byte, checksum byte, and data length as an unsigned short in
                                // ByteBuffer's default big-endian order.
                                buffer = ByteBuffer.allocate(5);
                                if (readFully(channel, buffer, 5, connection) <= 0) {
                                    return false;
                                }
                                // clear() sets the position back to 0 and keeps the bytes read, so
                                // the header can be read from the start. The second clear() after
                                // the debug copy is needed because get() moved the position.
                                buffer.clear();

                                if (debugEnabled) {
                                    buffer.get(readBuffer, 2, 5);
                                }
                                buffer.clear();

                                byte packetType = buffer.get();
                                // Masking with 0xff makes the value unsigned, so byte 0xC8 gives
                                // 200 instead of -56.
                                int extSize = 0xff & buffer.get();
                                int sentChecksum = 0xff & buffer.get();
                                int rawDataSize = 0x0000ffff & buffer.getShort();
                                byte[] extBuffer = null;
                                byte[] dataBuffer = null;

                                // The checksum starts with both bytes of the data length, then
                                // adds each extension byte and each decrypted data byte, and its
                                // low 8 bits must equal the header byte. For example, length
                                // 0x0003, extension {0x05} and decrypted {0x00,0x07,0xF0} give
                                // 0+3+5+0+7+240 = 255, so the header byte must be 0xFF.
                                int checksum = ((rawDataSize >> 8) & 0xff) + (rawDataSize & 0xff);
                                int i;

                                byte[] processedData = null;

                                // Extension bytes are read and summed as they arrive. They are not
                                // decrypted.
                                if (extSize > 0) {
                                    buffer = ByteBuffer.allocate(extSize);
                                    if (readFully(channel, buffer, extSize, connection) <= 0) {
                                        return false;
                                    }
                                    buffer.clear();

                                    extBuffer = new byte[extSize];
                                    buffer.get(extBuffer);
                                    for (i = 0; i < extSize; i++) {
                                        checksum += 0xff & extBuffer[i];
                                    }
                                }

                                if (rawDataSize > 0) {
                                    buffer = ByteBuffer.allocate(rawDataSize);
                                    if (readFully(channel, buffer, rawDataSize, connection) <= 0) {
                                        return false;
                                    }
                                    buffer.clear();

                                    byte[] rawData = new byte[rawDataSize];
                                    buffer.get(rawData);

                                    // The key depends on the connection: the user's password for
                                    // "loginServer" and "server", the devicePasswords entry for a
                                    // device. A device with no entry leaves processedData null,
                                    // and the frame is rejected.
                                    if ("loginServer".equals(name)) {
                                        processedData = DataUtil.decrypt(rawData, AppGlobals.user.getPassword());
                                    } else if ("server".equals(name)) {
                                        processedData = DataUtil.decrypt(rawData, AppGlobals.user.getPassword());
                                    } else {
                                        String password = devicePasswords.get(name);
                                        if (password != null) {
                                            processedData = DataUtil.decrypt(rawData, password);
                                        }
                                    }
                                    if (processedData == null) {
                                        LogUtil.info(logTag, "数据解密错误");
                                        return false;
                                    }
                                    // Decrypted data must hold at least the 2-byte sequence
                                    // number. The checksum covers the decrypted bytes, not the
                                    // bytes received.
                                    if (processedData.length < 2) {
                                        LogUtil.error(logTag, "数据包长度错误");
                                        return false;
                                    }
                                    for (byte pd : processedData) {
                                        checksum += 0xff & pd;
                                    }

                                    // 检查packet sequence
                                    int sequence = DataUtil.readShort(processedData, 0);
                                    // The sequence is the first two decrypted bytes. When
                                    // acceptSequence returns false the frame is dropped, and
                                    // its bytes are already consumed.
                                    if (!connection.acceptSequence(sequence)) {
                                        LogUtil.error(logTag, "数据包序号错误");
                                        return false;
                                    }
                                    // The payload is whatever follows the sequence number. Data of
                                    // exactly two bytes leaves dataBuffer null.
                                    if (processedData.length > 2) {
                                        dataBuffer = new byte[processedData.length - 2];
                                        System.arraycopy(processedData, 2, dataBuffer, 0, processedData.length - 2);
                                    }
                                }
                                if (debugEnabled) {
                                    int len = 0;
                                    if (processedData != null) {
                                        len = processedData.length;
                                    }
                                    // The dump is laid out as the 7 header bytes, then the
                                    // extension bytes, then the decrypted data, so it shows
                                    // plaintext instead of the bytes received.
                                    rawPacket = new byte[7 + extSize + len];
                                    System.arraycopy(readBuffer, 0, rawPacket, 0, 7);
                                    if (extBuffer != null) {
                                        System.arraycopy(extBuffer, 0, rawPacket, 7, extSize);
                                    }
                                    if (processedData != null) {
                                        System.arraycopy(processedData, 0, rawPacket, 7 + extSize, processedData.length);
                                    }
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("RECV(").append(connection.getRole()).append("):");
                                    DataUtil.appendHex(rawPacket, sb);
                                }
                                // Only the low 8 bits are compared. Running totals above 255 wrap,
                                // so 270 becomes 14.
                                if ((checksum & 0x000000ff) != sentChecksum) {
                                    LogUtil.error(logTag, "数据校验和错误" + (checksum & 0x000000ff) + "  " + sentChecksum);
                                    return false;
                                }
                                dispatchPacket(connection, packetType, extBuffer, dataBuffer);
                            }
                            return true;
                        } else {
                            // 0xAA followed by any byte but 0xBB starts the marker search again.
                            // With no break, control reaches the markerMisses count below.
                            readState = 0;
                            buffer.clear();
                        }
                    default:
                        break;
                }
                ++markerMisses;
                // After more than 100 failed marker pairs in one call, the stream is treated as
                // unusable and the connection is closed with reason 1000.
                if (markerMisses > 100) {
                    LogUtil.error(logTag, "无法读取到有效数据.");
                    closeConnection(connection, 1000, true);
                    return false;
                }
            }
            return false;
        } catch (IOException ex) {
            // Any I/O error while reading closes and removes the connection with reason 1000, so
            // its commands get timeout().
            LogUtil.error(logTag, "读取时Socket连接异常，删除连接" + ex.getMessage());
            closeConnection(connection, 1000, true);
            return false;
        }
    }

    /**
     * 通过socket的channel读取指定大小的消息内容
     *
     * @param channel    文件描述符
     * @param buffer     准备接收读取socket消息内容
     * @param expectLen  要读取的socket消息字节长度
     * @param connection 当前连接
     * @return 读取到的本地消息长度
     * @throws IOException channel读取socket异常
     */
    private int readFully(SocketChannel channel, ByteBuffer buffer, int expectLen, SocketConnection connection) throws IOException {
        // Reads until expectLen bytes arrive. End of stream closes the connection and returns -1.
        // Reads that return nothing sleep 1 ms each, and after 1000 of them in a row (about 1 s)
        // the partial count is returned. Any progress resets that count.
        int n, bytesRead = 0, failCount = 0;
        while (bytesRead < expectLen) {
            n = channel.read(buffer);
            if (n < 0) {
                LogUtil.warn(logTag, "读取时Socket错误，删除连接");
                closeConnection(connection, 1000, true);
                return n;
            } else if (n == 0) {
                if (failCount < 1000) {
                    failCount++;
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return bytesRead;
                }
            } else {
                bytesRead += n;
                if (failCount > 0) {
                    failCount = 0;
                }
            }
        }
        return bytesRead;
    }

    /**
     * Partial lines are kept in the connection's byte list, so a line split across several
     * readable events is put together. CR bytes are dropped and LF ends the line.
     */
    private void readOldLocalLine(SocketConnection connection, SocketChannel channel) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.clear();
            int n;
            ArrayList<Byte> data = connection.getBuffer();
            while ((n = channel.read(buffer)) >= 0) {
                // Nothing more to read right now: return and keep the partial line for the next
                // event.
                if (n == 0) {
                    return;
                }
                if (n > 0) {
                    if (buffer.get(0) == 10) {
                        // 一行数据完成
                        byte[] bytes = new byte[data.size()];
                        for (int i = 0; i < data.size(); i++) {
                            bytes[i] = data.get(i);
                        }
                        String line = new String(bytes, "utf-8");
                        data.clear();
                        LogUtil.info(logTag, "RECV Old Local:" + line);
                        // The exact line "{1}" is consumed and ignored. Any other line must parse
                        // as JSON, or the exception handler closes the connection.
                        if ("{1}".equals(line)) {
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(line);
                        // Adds the sender's role as "from" before dispatching, so the text has the
                        // same source tag as messages from other connections.
                        jsonObject.put("from", connection.getRole());
                        MessageDispatcher.getInstance().dispatch(connection, jsonObject.toString());
                        // At most one line is dispatched per call. Bytes after it stay unread
                        // until the next readable event.
                        return;
                    } else if (buffer.get(0) != 13) {
                        data.add(buffer.get(0));
                    }
                    buffer.clear();
                }
            }
            // The loop only ends on end of stream (read returns -1), so the peer has closed and
            // the connection is removed.
            LogUtil.error(logTag, "读取时Socket错误，删除连接");
            closeConnection(connection, 1000, true);
        } catch (Exception ex) {
            LogUtil.error(logTag, "读取时Socket连接异常，删除连接" + ex.getMessage());
            closeConnection(connection, 1000, true);
        }
    }

    /**
     * 向连接发送待发送的消息
     *
     * @param key 文件描述符
     * @return 正常发送，返回true，否则返回false
     */
    private boolean writePending(SelectionKey key) {
        SocketChannel channel = (SocketChannel) key.channel();
        String name = (String) key.attachment();
        SocketConnection connection = findConnection(name);

        // A socket still connecting, or already closed by closeConnection, is not ready, so
        // nothing is written.
        if (connection == null || !connection.isReady()) {
            LogUtil.error(logTag, "发送消息时，连接为空或正在连接中");
            return false;
        }

        try {
            HeartbeatMessage heartBeatMessage = null;

            // When isInactive() is true, a heartbeat is added to the list so it goes out with this
            // write. The login connection is left out of this.
            if (!connection.isLoginServer() && connection.isInactive()) {
                if (connection.isServer()) {
                    LogUtil.info(logTag, "向长连接服务器发送心跳包.");
                } else {
                    LogUtil.info(logTag, "向设备 " + name + " 发送心跳包.");
                }
                heartBeatMessage = new HeartbeatMessage();
            }

            List<SocketCommand> messages = connection.getMessages();
            if (heartBeatMessage != null) {
                connection.addMessage(heartBeatMessage);
            }

            if (messages.size() == 0) {
                return true;
            }
            Iterator<SocketCommand> iterator = messages.iterator();
            // Sends only the first message not yet sent and then returns, so each writable event
            // sends one packet. Sent messages that wait for a reply are skipped until a reply or
            // the 10 s timeout removes them.
            while (iterator.hasNext()) {
                SocketCommand message = iterator.next();
                if (message.isSend()) {
                    continue;
                }

                if (message instanceof JsonCommand) {
                    LogUtil.info(logTag, "SEND(" + connection.getRole() + "):" + ((JsonCommand) message).getJson());
                }
                byte[] packet = message.buildPacket(connection);
                // A message that cannot build a packet is removed without a timeout() callback.
                if (packet == null) {
                    LogUtil.error(logTag, "数据异常." + message.getClass());
                    iterator.remove();
                    continue;
                }

                if (debugEnabled) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("SEND(").append(connection.getRole()).append("):");
                    DataUtil.appendHex(packet, sb);
                }
                ByteBuffer buffer = ByteBuffer.wrap(packet);
                while (buffer.hasRemaining()) {
                    int n = channel.write(buffer);
                    if (n < 0) {
                        closeConnection(connection, 1000, true);
                        LogUtil.error(logTag, "写入时Socket错误，删除连接");
                        return false;
                    }

                    // A zero-byte write means the socket's send buffer is full. The message stays
                    // marked unsent and is tried again on a later writable event.
                    if (n == 0) {
                        LogUtil.error(logTag, "写缓冲区不可用,结束本次写操作");
                        return false;
                    }
                }

                // 成功发送，记录发送时间戳
                message.setTime(System.currentTimeMillis());
                // Resetting the time makes the 10 s timeout count from the actual send instead of
                // from queueing.
                message.setSend(true);

                // Sending a heartbeat records activity on the connection. Heartbeats and messages
                // that need no reply are then removed from the list.
                if (message instanceof HeartbeatMessage) {
                    connection.setLastActiveTime(System.currentTimeMillis());
                    iterator.remove();
                }
                if (!message.isNeedResponse()) {
                    iterator.remove();
                }
                return true;
            }
            return true;
        } catch (IOException e) {
            LogUtil.error(logTag, "写入时Socket连接异常，删除连接" + e.getMessage());
            closeConnection(connection, 1000, true);
        }
        return false;
    }

    /**
     * 告知客户端接收到服务器发送的消息
     *
     * @param connection 当前连接
     * @param packetType 包类型
     * @param buffer     扩展数据
     * @param payload    消息数据
     */
    private void dispatchPacket(SocketConnection connection, int packetType, byte[] buffer, byte[] payload) {
        // Types 2 and 16 are ignored. Type 3 logs out, type 11 carries handshake replies, type 17
        // carries UTF-8 text, and anything else is logged.
        switch (packetType) {
            case 2:
                return;
            case 3: {
                if (payload == null || payload.length == 0) {
                    LogUtil.error(logTag, "数据包长度错误");
                    return;
                }
                // logout() clears the password and asks for every connection to close on the next
                // tick. The first payload byte, read as unsigned, goes out with event 10004.
                logout();
                AppGlobals.user.setPassword("");
                dispatchEvent(ID.MSG_USER_KICKOUT, String.valueOf(payload[0] & 0xff));
                return;
            }
            case 11: {
                if (connection.isServer() || connection.isLoginServer()) {
                    // In state 2 the reply must come on the login connection, and it must match
                    // the LoginMessage still in that connection's list.
                    if (connectionState == 2) {
                        if (!connection.getRole().equals("loginServer")) {
                            closeConnection(connection, 1004, true);
                            LogUtil.error(logTag, "收到登陆包，但当前连接不是登陆连接，系统异常.");
                            return;
                        }
                        List<SocketCommand> messages = connection.getMessages();
                        if (messages.size() == 0) {
                            LogUtil.error(logTag, "无法在消息发送缓冲区中发现登陆消息.");
                            closeConnection(connection, 1004, true);
                            return;
                        }
                        LoginMessage loginMessage = null;
                        for (SocketCommand message : messages) {
                            if (message instanceof LoginMessage) {
                                loginMessage = (LoginMessage) message;
                                break;
                            }
                        }
                        if (loginMessage == null) {
                            LogUtil.error(logTag, "无法在消息发送缓冲区中发现登陆消息.");
                            closeConnection(connection, 1004, true);
                            return;
                        }
                        // The state becomes 3 before the login connection closes, so
                        // closeConnection's login branch treats the close as planned and reports
                        // nothing. connectToServer needs state 3 and moves to 4.
                        if (loginMessage.handle(buffer, payload)) {
                            connectionState = 3;
                            closeConnection(connection, 1001, true);
                            connectToServer(loginMessage.getIp(), loginMessage.getPort(), loginMessage.getUid());
                        } else {
                            closeConnection(connection, 1004, true);
                        }
                    } else if (connectionState == 5) {
                        if (!connection.getRole().equals("server")) {
                            closeConnection(connection, 1004, true);
                            LogUtil.error(logTag, "收到连接包，但当前连接不是到长连接服务器的连接，系统异常.");
                            return;
                        }
                        List<SocketCommand> messages = connection.getMessages();
                        if (messages.size() == 0) {
                            LogUtil.error(logTag, "无法在消息发送缓冲区中发现连接消息.");
                            closeConnection(connection, 1004, true);
                            return;
                        }
                        LongConnectMessage longConnectMessage = null;
                        for (SocketCommand message : messages) {
                            if (message instanceof LongConnectMessage) {
                                longConnectMessage = (LongConnectMessage) message;
                                break;
                            }
                        }
                        if (longConnectMessage == null) {
                            LogUtil.error(logTag, "无法在消息发送缓冲区中发现连接消息.");
                            closeConnection(connection, 1004, true);
                            return;
                        }
                        boolean success = longConnectMessage.handle(buffer, payload);
                        messages.remove(longConnectMessage);
                        if (success) {
                            connectionState = 6;
                            connection.setAuthenticated(true);
                            dispatchWhat(ID.NET_RECONNECTING_CANCLE);
                            if (!foreground) {
                                intervalMs = 3000;
                                backgroundStartTime = System.currentTimeMillis();
                            }
                        } else {
                            closeConnection(connection, 1004, true);
                        }
                    }
                } else {
                    // Any other connection is a device, whose type-11 reply must match the
                    // LocalLoginMessage still in its list. Success marks the connection and
                    // failure closes it with reason 1004.
                    List<SocketCommand> messages = connection.getMessages();
                    if (messages.size() == 0) {
                        LogUtil.error(logTag, "无法在消息发送缓冲区中发现连接消息.");
                        closeConnection(connection, 1004, true);
                        return;
                    }
                    LocalLoginMessage localLoginMessage = null;
                    for (SocketCommand message : messages) {
                        if (message instanceof LocalLoginMessage) {
                            localLoginMessage = (LocalLoginMessage) message;
                            break;
                        }
                    }
                    if (localLoginMessage == null) {
                        LogUtil.error(logTag, "无法在消息发送缓冲区中发现局域网认证包.");
                        closeConnection(connection, 1004, true);
                        return;
                    }
                    boolean success = localLoginMessage.handle(buffer, payload);
                    messages.remove(localLoginMessage);
                    if (success) {
                        connection.setAuthenticated(true);
                    } else {
                        closeConnection(connection, 1004, true);
                    }
                }
                return;
            }
            case 16:
                return;
            // 文本消息包
            case 17: {
                try {
                    // Data of two bytes or less leaves payload null. The exception that follows is
                    // caught and logged, and the packet is dropped.
                    String body = new String(payload, "utf-8");
                    LogUtil.info(logTag, "RECV[" + connection.getRole() + "]:" + body);
                    MessageDispatcher.getInstance().dispatch(connection, body);
                } catch (Exception ex) {
                    LogUtil.error(logTag, "接收数据格式错误：");
                    ex.printStackTrace();
                }
                break;
            }
            default:
                LogUtil.error(logTag, "未识别的包类型" + packetType);
                break;
        }
    }

    /**
     * 关闭指定的设备连接
     *
     * @param role 设备连接名
     */
    public void closeDevice(String role) {
        // The connection and the device's key are removed under the same lock findConnection uses,
        // and then the socket is closed. This path neither cancels the selection key nor
        // dispatches any close event.
        for (SocketConnection connection : connections) {
            if (connection.getRole().equals(role)) {
                SocketChannel channel = connection.getChannel();
                if (channel != null) {
                    try {
                        synchronized (pendingConnects) {
                            connections.remove(connection);
                            devicePasswords.remove(role);
                        }
                        channel.socket().close();
                        channel.close();
                        break;
                    } catch (Exception e) {
                        LogUtil.error(logTag, "closeDeviceConnect error: " + e.getMessage());
                    }
                }
            }
        }
    }
}
