/*
 * STAND-IN (not part of the SDK): the binary frame of the cloud's login and long-connection servers
 * and of LAN 2.0 devices, as the server side reads and writes it. 0xAA 0xBB, type, extension
 * length, checksum, data length (2 bytes), extension, then data AES/CBC/PKCS5-encrypted with a
 * 32-character key (first half key, second half IV), the plain data led by a 2-byte sequence
 * number. The checksum is the low byte of the data length bytes, the extension bytes and the plain
 * data bytes. The client's heartbeat is the bare three bytes AA BB 01.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Frame {
    public static final int HEARTBEAT = 1;

    public final int type;
    public final byte[] ext;
    private final byte[] encrypted;
    private final int checksum;

    private Frame(int type, byte[] ext, byte[] encrypted, int checksum) {
        this.type = type;
        this.ext = ext;
        this.encrypted = encrypted;
        this.checksum = checksum;
    }

    /** Reads the next frame, skipping bytes before a marker; null at the end of the stream. */
    public static Frame read(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        int prev = -1;
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            if (prev == 0xaa && b == 0xbb) {
                break;
            }
            prev = b;
        }
        int type = in.readUnsignedByte();
        if (type == HEARTBEAT) {
            return new Frame(type, new byte[0], new byte[0], 0);
        }
        int extLen = in.readUnsignedByte();
        int checksum = in.readUnsignedByte();
        int dataLen = in.readUnsignedShort();
        byte[] ext = new byte[extLen];
        in.readFully(ext);
        byte[] data = new byte[dataLen];
        in.readFully(data);
        return new Frame(type, ext, data, checksum);
    }

    /** The plain data (sequence number first) when the key decrypts it and the checksum holds, else null. */
    public byte[] open(String key) {
        byte[] plain = encrypted.length == 0 ? new byte[0] : crypt(Cipher.DECRYPT_MODE, encrypted, key);
        if (plain == null || sum(encrypted.length, ext, plain) != checksum) {
            return null;
        }
        return plain;
    }

    /** The data after the sequence number, as text. */
    public static String text(byte[] plain) {
        return new String(plain, 2, plain.length - 2, StandardCharsets.UTF_8);
    }

    public static byte[] build(int type, int seq, byte[] data, byte[] ext, String key) {
        byte[] plain = new byte[2 + (data == null ? 0 : data.length)];
        plain[0] = (byte) (seq >> 8);
        plain[1] = (byte) seq;
        if (data != null) {
            System.arraycopy(data, 0, plain, 2, data.length);
        }
        return assemble(type, ext == null ? new byte[0] : ext, plain, crypt(Cipher.ENCRYPT_MODE, plain, key));
    }

    /** A frame with an extension and no data, as the servers send their refusals. */
    public static byte[] bare(int type, byte[] ext) {
        return assemble(type, ext, new byte[0], new byte[0]);
    }

    public static byte[] status(int code) {
        return new byte[]{(byte) (code >> 8), (byte) code};
    }

    private static byte[] assemble(int type, byte[] ext, byte[] plain, byte[] encrypted) {
        byte[] out = new byte[7 + ext.length + encrypted.length];
        out[0] = (byte) 0xaa;
        out[1] = (byte) 0xbb;
        out[2] = (byte) type;
        out[3] = (byte) ext.length;
        out[4] = (byte) sum(encrypted.length, ext, plain);
        out[5] = (byte) (encrypted.length >> 8);
        out[6] = (byte) encrypted.length;
        System.arraycopy(ext, 0, out, 7, ext.length);
        System.arraycopy(encrypted, 0, out, 7 + ext.length, encrypted.length);
        return out;
    }

    private static int sum(int length, byte[] ext, byte[] plain) {
        int sum = ((length >> 8) & 0xff) + (length & 0xff);
        for (byte b : ext) {
            sum += b & 0xff;
        }
        for (byte b : plain) {
            sum += b & 0xff;
        }
        return sum & 0xff;
    }

    static byte[] crypt(int mode, byte[] input, String key) {
        if (key == null || key.length() != 32) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(key.substring(16).getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(input);
        } catch (Exception e) {
            return null;
        }
    }
}
