/*
 * Runs a one-shot LAN device discovery when Wi-Fi is connected, in two UDP rounds, one after the
 * other. The first round broadcasts a binary LanDevMessage packet to port 7680 and parses framed
 * binary replies. The second broadcasts a text query to port 7682 and parses JSON replies. Each
 * round opens its own socket with a 2-second receive timeout and keeps receiving until a receive
 * times out or fails, which ends the round through the catch block. Every valid reply goes to that
 * round's LanDevMessage, together with the sender's address.
 */
package com.ixritec.machtalk.socket;

import com.ixritec.machtalk.socket.message.connection.LanDevMessage;
import com.ixritec.machtalk.util.AppGlobals;
import com.ixritec.machtalk.util.LogUtil;
import com.ixritec.machtalk.util.NetworkUtil;
import com.ixritec.machtalk.util.StorageConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网广播
 */
public class BroadcastThread extends Thread {

    private static final String TAG = BroadcastThread.class.getSimpleName();

    /**
     * Named so this thread can be told apart from others in thread dumps.
     */
    public BroadcastThread() {
        setName("Broadcast");
    }

    @Override
    public void run() {
        // Nothing is sent when Wi-Fi is down. The binary round finishes before the JSON round
        // starts, so a run normally lasts at least two receive timeouts.
        if (NetworkUtil.isWifiConnected(AppGlobals.appContext)) {
            listenBroadcast();
            sendDiscovery();
        }
    }

    private void listenBroadcast() {
        DatagramSocket localUDPSocket = null;
        try {
            LogUtil.info(TAG, "发送广播包");
            localUDPSocket = new DatagramSocket();
            // The receive loop below has no other exit, so without this timeout receive would
            // block forever.
            localUDPSocket.setSoTimeout(2000);
            LanDevMessage message = new LanDevMessage();
            // No connection is passed to buildPacket; the same message object later parses every
            // reply.
            byte[] broadcastBuf = message.buildPacket(null);
            DatagramPacket sendPacket = new DatagramPacket(broadcastBuf, broadcastBuf.length, InetAddress.getByName(StorageConfig.broadcastAddress), 7680);
            for (int i = 0; i < 1; i++) {
                localUDPSocket.send(sendPacket);
                // Each send is followed by a 200 ms pause before listening starts.
                sleep(200);
            }

            byte receiveBuf[] = new byte[512];
            // 接收直到超时
            while (true) {
                DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
                localUDPSocket.receive(receivePacket);
                // The sender address is recorded before validation, so even a rejected packet
                // updates the message's address.
                message.setLocalAddress(receivePacket.getAddress().getHostAddress());
                // Frame layout checked here: bytes 0-1 hold a fixed header, byte 2 the command
                // (which must be 11), byte 3 the payload length and byte 4 the checksum, with the
                // payload starting at byte 7. Bytes 5 and 6 are never read.
                if (receiveBuf[0] != (byte) 0xAA || receiveBuf[1] != (byte) 0xBB) {
                    LogUtil.error(TAG, "广播包数据头错误.");
                    continue;
                }
                int command = (receiveBuf[2] & 0xFF);
                if (command != 11) {
                    LogUtil.error(TAG, "广播命令码错误.");
                    continue;
                }
                int dataLen = (receiveBuf[3] & 0xFF);// 数据长度
                int checksum = (receiveBuf[4] & 0xFF);// 校验和
                // dataLen is at most 255, so offset 7 plus the length always stays inside the
                // 512-byte buffer.
                byte[] data = new byte[dataLen];
                System.arraycopy(receiveBuf, 7, data, 0, dataLen);
                // The checksum is the low byte of the unsigned payload sum. Example: payload bytes
                // 0x80 and 0x90 sum to 0x110, which masks to 0x10 and must equal byte 4.
                int computedChecksum = 0;
                for (byte b : data) {
                    computedChecksum += (b & 0xFF);
                }
                if ((computedChecksum & 0xFF) != checksum) {
                    LogUtil.error(TAG, "广播包数据校验和错误" + (computedChecksum & 0xFF) + "  " + checksum);
                    continue;
                }
                // Only frames that pass the header, command and checksum checks reach the message
                // handler.
                message.handle(data, null);
            }
        } catch (Exception e) {
        } finally {
            if (localUDPSocket != null)
                localUDPSocket.close();
        }
    }

    private void sendDiscovery() {
        DatagramSocket localUDPSocket = null;
        try {
            localUDPSocket = new DatagramSocket();
            localUDPSocket.setSoTimeout(2000);

            LanDevMessage message = new LanDevMessage();
            // The same query datagram is sent three times, 200 ms apart.
            DatagramPacket sendPacket = new DatagramPacket(message.buildLanDevQuery(), message.buildLanDevQuery().length, InetAddress.getByName(StorageConfig.broadcastAddress), 7682);
            for (int i = 0; i < 3; i++) {
                localUDPSocket.send(sendPacket);
                sleep(200);
            }

            byte receiveBuf[] = new byte[512];
            while (true) {
                DatagramPacket receivePacket = new DatagramPacket(receiveBuf, receiveBuf.length);
                localUDPSocket.receive(receivePacket);
                message.setLocalAddress(receivePacket.getAddress().getHostAddress());
                // Only the received length is decoded, using the platform default charset. A reply
                // that is not a JSON object is skipped, and the round goes on.
                String content = new String(receivePacket.getData(), 0, receivePacket.getLength());
                try {
                    message.handleLanDevInfo(new JSONObject(content));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        } finally {
            if (localUDPSocket != null)
                localUDPSocket.close();
        }
    }
}
