/*
 * Central routing point between the app and the socket connections, held as a lazily created
 * process-wide singleton. Outgoing commands, either ready-made SocketCommand objects or raw JSON
 * text wrapped in a JsonCommand, are passed to ConnectionManager. Incoming JSON from a connection
 * first clears the matching pending command from that connection's queue. It then goes either to a
 * handler chosen by its cmd or, for every other cmd, straight to the service side.
 */
package com.ixritec.machtalk.socket;

import com.ixritec.machtalk.bean.SocketConnection;
import com.ixritec.machtalk.socket.message.JsonCommand;
import com.ixritec.machtalk.socket.message.SocketCommand;
import com.ixritec.machtalk.socket.message.connection.CloseMessage;
import com.ixritec.machtalk.socket.message.connection.ExitMessage;
import com.ixritec.machtalk.socket.message.handler.AlarmHandler;
import com.ixritec.machtalk.socket.message.handler.FaultHandler;
import com.ixritec.machtalk.socket.message.handler.NotifyHandler;
import com.ixritec.machtalk.socket.message.handler.OfficialHandler;
import com.ixritec.machtalk.util.LogUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {

    private static final String TAG = MessageDispatcher.class.getSimpleName();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile MessageDispatcher instance = null;

    private MessageDispatcher() {

    }

    public static MessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                // Checked again inside the lock, so two threads racing past the first check still
                // create only one dispatcher.
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    public void sendPing() {
        send(new ExitMessage());
    }

    public void sendUnsubscribe() {
        send(new CloseMessage());
    }

    public void send(SocketCommand message) {
        ConnectionManager.getInstance().sendMessage(message);
    }

    /**
     * The JsonCommand constructor parses the text once to pick up mid, to and cmd, which are used
     * later to match replies.
     */
    public void send(String jsonStr) {
        ConnectionManager.getInstance().sendMessage(new JsonCommand(jsonStr));
    }

    public void dispatch(SocketConnection connection, String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);

        //先剔除mid在队列里
        String mid = jsonObject.optString("mid");
        if (mid != null) {
            List<SocketCommand> messages = connection.getMessages();
            // Matching uses the mid parsed when the command was built. The time since
            // msg.getTime() is logged as the round-trip delay.
            for (SocketCommand msg : messages) {
                if (msg instanceof JsonCommand) {
                    JsonCommand jsonCommand = (JsonCommand) msg;
                    if (mid.equals(jsonCommand.getMid())) {
                        long t = System.currentTimeMillis() - msg.getTime();
                        LogUtil.info(TAG, "收发指令耗时(" + mid + ")：" + t + "毫秒");
                        // The loop breaks right after remove, so the for-each iterator is never
                        // advanced over the changed list.
                        messages.remove(msg);
                        break;
                    }
                }
            }
        }

        String cmd = jsonObject.optString("cmd");
        JsonCommand message;
        if ("alarm".equals(cmd)) {
            message = new AlarmHandler();
        } else if ("notify".equals(cmd)) {
            message = new NotifyHandler();
        } else if ("fault".equals(cmd)) {
            message = new FaultHandler();
        } else if ("message".equals(cmd)) {
            message = new OfficialHandler();
        } else {
            // Unhandled commands are forwarded to the service as JSON. wan is 1 for a server
            // connection; otherwise it is 0, and from is overwritten with the connection's role.
            message = new JsonCommand();
            if (connection.isServer()) {
                jsonObject.put("wan", 1);
            } else {
                jsonObject.put("wan", 0);
                jsonObject.put("from", connection.getRole());
            }
            message.sendToService(jsonObject.toString());
            return;
        }
        // Unlike the forwarding path, this path keeps an existing from field. A server connection
        // instead marks the handler as wan.
        if (connection.isServer()) {
            message.setWan(true);
        } else if (!jsonObject.has("from")) {
            jsonObject.put("from", connection.getRole());
        }
        message.handleJson(jsonObject);
    }
}
