/*
 * Base for socket commands: by default no packet is built and raw-byte handling reports success,
 * while each subclass must define its timeout reaction.
 */
package com.ixritec.machtalk.socket.message;

import com.ixritec.machtalk.bean.MessageBean;
import com.ixritec.machtalk.bean.SocketConnection;

public abstract class SocketCommand extends MessageBean {

    public byte[] buildPacket(SocketConnection connection) {
       return null;
    }

    @Override
    public boolean handle(byte[] data, byte[] key) {
        return true;
    }

    @Override
    public abstract void timeout();
}
