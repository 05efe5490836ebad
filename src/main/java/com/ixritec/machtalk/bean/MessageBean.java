/*
 * Base of every message the SDK sends or receives: BaseMessage on the app side and SocketCommand on
 * the connection side. It holds the target and source ids, the send time, the sent and WAN flags
 * and whether a reply is awaited. The two hooks do nothing here; subclasses override them.
 */
package com.ixritec.machtalk.bean;

public class MessageBean {
    protected String to;
    protected String from;
    protected long time;
    protected boolean isSend = false;
    protected boolean isWan = false;
    // 是否需要等待回复，不需要回复的命令在构造时清除
    protected boolean needResponse = true;

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean send) {
        isSend = send;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public void setWan(boolean wan) {
        isWan = wan;
    }

    /**
     * 处理二进制回复
     */
    public boolean handle(byte[] head, byte[] body) {
        return true;
    }

    /**
     * 等待回复超时
     */
    public void timeout() {
    }
}
