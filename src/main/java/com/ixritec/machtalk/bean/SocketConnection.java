/*
 * Tracks the state of one socket channel: its role, a list of SocketCommand objects, a byte
 * buffer, ready and authenticated flags, and timestamps used for inactivity and expiry checks. It also
 * numbers sequences in both directions: nextSequence produces numbers and acceptSequence checks
 * incoming ones.
 */
package com.ixritec.machtalk.bean;

import com.ixritec.machtalk.socket.message.SocketCommand;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class SocketConnection {

    /**
     * isServer and isLoginServer compare this value with "server" and "loginServer".
     */
    private String role = "0";
    private SocketChannel channel = null;
    private List<SocketCommand> messages = null;
    private boolean ready = false;
    private boolean authenticated = false;
    private long lastActiveTime = 0;
    private long lastReceiveTime = 0;
    private boolean sequenceCheck = true;

    private int lastSeq = 0;
    private int sequence = 0;
    private boolean firstMessage = true;
    /**
     * The base timeout in milliseconds; isInactive uses it, and isExpired uses it for ready
     * connections.
     */
    private int timeoutMillis = 15000;
    private boolean oldDevice = false;



    private ArrayList<Byte> buffer = null;

    public SocketConnection(String role, SocketChannel channel, boolean oldDevice) {
        messages = new ArrayList<>();
        buffer = new ArrayList<>();
        this.channel = channel;
        this.role = role;
        this.oldDevice = oldDevice;

        lastReceiveTime = System.currentTimeMillis();
        lastActiveTime = System.currentTimeMillis();
        // The starting sequence is random in 0..9999.
        sequence = (int) (Math.random() * 10000);
    }

    public SocketChannel getChannel() {
        return channel;
    }

    public ArrayList<Byte> getBuffer() {
        return buffer;
    }

    public List<SocketCommand> getMessages() {
        return messages;
    }

    public void addMessage(SocketCommand command) {
        messages.add(command);
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setLastActiveTime(long time) {
        this.lastActiveTime = time;
    }

    /**
     * 是否不活动状态
     */
    public boolean isInactive() {
        // True once nothing has been marked active for longer than timeoutMillis, which is 15 s by
        // default.
        return System.currentTimeMillis() - lastActiveTime > timeoutMillis;
    }

    public void setLastReceiveTime(long time) {
        this.lastReceiveTime = time;
    }

    /**
     * 是否过期
     */
    public boolean isExpired() {
        // A ready connection expires after timeoutMillis + 20000 ms without receiving, which is 35
        // s by default. A connection that is not ready expires after a fixed 10 s, whatever
        // timeoutMillis is.
        if (isReady()) {
            if (System.currentTimeMillis() - lastReceiveTime > timeoutMillis + 20000) {
                return true;
            }
        } else {
            if (System.currentTimeMillis() - lastReceiveTime > 10000) {
                return true;
            }
        }
        return false;
    }

    public boolean isServer() {
        return role.equals("server");
    }

    public boolean isLoginServer() {
        return role.equals("loginServer");
    }

    public String getRole() {
        return role;
    }

    /**
     * The first value is always accepted and becomes the baseline. After that only lastSeq+1 or
     * lastSeq+2 passes: after 7, both 8 and 9 pass, while 7 and 10 fail. Like nextSequence, the
     * count wraps from 65535 to 0. A rejected value leaves lastSeq unchanged.
     */
    public boolean acceptSequence(int seq) {
        if (firstMessage) {
            firstMessage = false;
            lastSeq = seq;
            return true;
        } else {
            if (seq == (lastSeq + 1) % 65536 || seq == (lastSeq + 2) % 65536) {
                lastSeq = seq;
                return true;
            } else {
                return false;
            }
        }
    }

    public int nextSequence() {
        // The counter is incremented before it is returned, so the first value is the random start
        // plus 1. It wraps from 65535 to 0 and stays in 0..65535.
        sequence++;
        if (sequence > 65535) {
            sequence = 0;
        }
        return sequence;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public boolean isOldDevice() {
        return oldDevice;
    }


    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

}
