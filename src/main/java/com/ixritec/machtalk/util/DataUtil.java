/*
 * Static helpers for the messaging layer: MD5 and SHA-1 hex digests of strings and files, AES with
 * a 32-character key string, packet framing with a 7-byte header and checksum, big-endian short
 * reads, hex dumps to the log, JSON assembly, device and process lookups, and posting a Result to
 * MessageDispatcher. The encrypting buildPacket calls encrypt, which delegates to AesUtil, and a
 * null from either becomes a null packet. The class keeps no state of its own; getDeviceId reads
 * AppGlobals.appContext.
 */
package com.ixritec.machtalk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixritec.machtalk.service.MessageDispatcher;
import com.ixritec.machtalk.socket.result.Result;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DataUtil {
    private static final String TAG = DataUtil.class.getSimpleName();

    /**
     * 判断字符串是否为数字
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }

        // The pattern allows zero digits, so the empty string returns true. Only ASCII 0-9 are
        // accepted, so "-1" and "1.5" return false.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static String getFileMd5(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        // The file is read in 1024-byte chunks, so memory use stays fixed whatever the file size.
        // Any exception from the digest or the stream returns null.
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            return null;
        }
        // Signum 1 makes BigInteger treat the digest as unsigned, but its hex form drops leading
        // zeros. A digest starting 0x00 0x1f prints as 30 characters, and the loop below pads it
        // back to 32.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        String md5 = bigInt.toString(16);
        for (int i = 0, padCount = 32 - md5.length(); i < padCount; i++) {
            md5 = "0" + md5;
        }
        return md5;
    }

    /**
     * 计算md5
     *
     * @param str  需要计算的字符串
     * @param size - 16或者32
     */
    public static String md5(String str, int size) {
        if (str == null) {
            return null;
        }
        String md5Str = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that charset.
            digest.update(str.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Java bytes are signed, so -1 becomes 255 and prints as "ff". Values under 16 get
                // a leading zero, so 5 prints as "05", which keeps two characters per byte.
                int hex = messageDigest[i];
                if (hex < 0) {
                    hex += 256;
                }
                if (hex < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(hex));
            }

            // Size 16 keeps hex characters 8 through 23, the middle half of the 32-character
            // digest. Any other size leaves md5Str null.
            if (size == 16) {
                md5Str = hexString.toString().substring(8, 24);
            } else if (size == 32) {
                md5Str = hexString.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5Str;
    }

    /**
     * A failure is rethrown as RuntimeException here, where md5 would return null. The raw digest
     * is handed to HexUtil.toHex for formatting.
     */
    static public String sha1(String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(str.getBytes());
            return HexUtil.toHex(md.digest());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the arrays differ in length. Pairs whose value is null are left out rather
     * than stored as JSON null, so keys {"a","b"} with values {1,null} give {"a":1}.
     */
    public static String buildJson(String[] keys, Object[] values) {
        if (keys.length != values.length) {
            return null;
        }

        JSONObject jObj = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                if (values[i] != null) {
                    jObj.put(keys[i], values[i]);
                }
            }
            return jObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加密
     *
     * @param data 待加密数据
     * @param aesKey 32位密钥，前16位为key，后16位为iv
     */
    public static byte[] encrypt(byte[] data, String aesKey) {
        if (data == null || aesKey == null || aesKey.length() != 32) {
            LogUtil.error(TAG, "加密输入信息有误.");
            return null;
        }
        try {
            // getBytes uses the default charset, so only single-byte characters yield exactly 16
            // bytes for each half. Any exception from AesUtil is printed and turned into a null
            // result.
            String keyHead = aesKey.substring(0, 16);
            String keyTail = aesKey.substring(16);
            return AesUtil.encrypt(data, keyHead.getBytes(), keyTail.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解密
     *
     * @param data 待解密数据
     * @param aesKey 32位密钥，前16位为key，后16位为iv
     */
    public static byte[] decrypt(byte[] data, String aesKey) {
        if (data == null || aesKey == null || aesKey.length() != 32) {
            LogUtil.error(TAG, "解密输入信息有误.");
            return null;
        }
        try {
            // Splits the key the same way as encrypt. An exception from AesUtil is printed and
            // returns null.
            String keyHead = aesKey.substring(0, 16);
            String keyTail = aesKey.substring(16);
            return AesUtil.decrypt(data, keyHead.getBytes(), keyTail.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 封包：7字节头部(0xAA 0xBB what 扩展长度 校验和 密文长度2字节) + 扩展字段 + 加密后的(actionId + body)<br/>
     * 校验和为密文长度、扩展字段及未加密的actionId和body的累加和取最低字节<br/>
     */
    public static byte[] buildPacket(byte what, int actionId, byte[] body, byte[] extra,
                                     String aesKey) {
        // msg + action + extra
        int headerLen = 7;
        // A null extra or body counts as zero length, so both can be omitted.
        int extraLen = 0;
        int bodyLen = 0;
        if (extra != null) {
            extraLen = extra.length;
        }
        if (body != null) {
            bodyLen = body.length;
        }
        byte[] header = new byte[headerLen];
        header[0] = (byte) 0xaa;
        header[1] = (byte) 0xbb;
        header[2] = what;
        // The extra length fits in one byte, so only 0-255 are representable. A length of 256
        // would be stored as 0, while all 256 bytes would still be copied after the header.
        header[3] = (byte) extraLen;
        int actionIdLen = 2;

        byte[] propBody = new byte[bodyLen + actionIdLen];
        // actionId is written big-endian in two bytes ahead of the body, so only its low 16 bits
        // survive. For example, 0x0102 becomes 01 02.
        propBody[0] = (byte) ((actionId >> 8) & 0xff);
        propBody[1] = (byte) (actionId & 0xff);
        if (body != null) {
            System.arraycopy(body, 0, propBody, actionIdLen, bodyLen);
        }
        // When encrypt returns null, because the key is not 32 characters or AesUtil failed, the
        // whole packet is null.
        byte[] encryptData = encrypt(propBody, aesKey);
        if (encryptData == null) {
            return null;
        }
        int encryptDataLen = encryptData.length;
        // Bytes 5 and 6 hold the ciphertext length big-endian, not the plaintext length.
        header[5] = (byte) ((encryptDataLen >> 8) & 0xff);
        header[6] = (byte) (encryptDataLen & 0xff);

        // Each byte is masked with 0xff so it adds as 0-255 rather than as a signed value.
        // Example: 16-byte ciphertext, no extra, actionId 0x0102 and an empty body give 0 + 16 + 1
        // + 2 = 19, so byte 4 becomes 0x13.
        int sum = (header[5] & 0xff) + (header[6] & 0xff);
        if (extra != null) {
            for (byte b : extra) {
                sum += b & 0xff;
            }
        }
        for (int i = 0; i < propBody.length; i++) {
            sum += propBody[i] & 0xff;
        }

        header[4] = (byte) (sum & 0xff);

        // The result is the header, then the extra bytes in clear, then the ciphertext.
        byte[] result = new byte[headerLen + extraLen + encryptData.length];
        System.arraycopy(header, 0, result, 0, headerLen);
        if (extra != null) {
            System.arraycopy(extra, 0, result, headerLen, extraLen);
        }
        System.arraycopy(encryptData, 0, result, headerLen + extraLen, encryptData.length);
        return result;
    }

    /**
     * Frames a message with no encrypted section. Both length bytes are zero, so the checksum is
     * just the sum of the extra bytes: extra {0xFF, 0x02} sums to 257 and is stored as 0x01.
     */
    public static byte[] buildPacket(byte what, byte[] extra) {
        // msg + extra
        int headerLen = 7;
        int extraLen = 0;

        if (extra != null) {
            extraLen = extra.length;
        }

        byte[] header = new byte[headerLen];
        header[0] = (byte) 0xaa;
        header[1] = (byte) 0xbb;
        header[2] = what;
        header[3] = (byte) extraLen;
        int encryptDataLen = 0;
        header[5] = (byte) ((encryptDataLen >> 8) & 0xff);
        header[6] = (byte) (encryptDataLen & 0xff);

        int sum = (header[5] & 0xff) + (header[6] & 0xff);

        if (extra != null) {
            for (int i = 0; i < extra.length; i++) {
                sum += extra[i] & 0xff;
            }
        }

        header[4] = (byte) (sum & 0xff);

        byte[] result = new byte[headerLen + extraLen];
        System.arraycopy(header, 0, result, 0, headerLen);
        if (extra != null) {
            System.arraycopy(extra, 0, result, headerLen, extraLen);
        }
        return result;
    }

    /**
     * Reads two bytes from start as an unsigned big-endian value in 0-65535, so 0x01 0x2C gives
     * 300. The caller must ensure that start + 1 lies inside the array.
     */
    public static int readShort(byte[] bodyItemValue, int start) {
        return ((bodyItemValue[start + 0] & 0xff) << 8) + (bodyItemValue[start + 1] & 0xff);
    }

    /**
     * Appends each byte as two uppercase hex digits plus a space, so {0x0A, 0xFF} adds "0A FF ".
     * It then logs the whole builder, including any text the builder held before.
     */
    public static void appendHex(byte[] sendData, StringBuilder sb) {
        if (sendData == null) {
            return;
        }

        for (int i = 0; i < sendData.length; i++) {
            int intTmp = sendData[i] & 0xff;
            String strTmp = Integer.toHexString(intTmp);
            if (strTmp.length() == 1) {
                strTmp = "0" + strTmp;
            }
            sb.append(strTmp.toUpperCase() + " ");
        }
        LogUtil.error(TAG, sb.toString());
    }

    /**
     * 获取设备识别码
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            // Android 10 and later use the ANDROID_ID setting. Earlier versions read the telephony
            // device id only when READ_PHONE_STATE is granted and otherwise return null. That
            // permission check goes through AppGlobals.appContext, which must therefore be set on
            // those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                if(AppGlobals.appContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        deviceId = telephonyManager.getDeviceId();
                    }
                }
            }
        }
        return deviceId;
    }

    public static void postResult(Result result) {
        // The Result travels as a Parcelable under the key "message" in the message data, with
        // what set to ID.MSG_CHANNEL_RESULT.
        Message msg = Message.obtain();
        msg.what = ID.MSG_CHANNEL_RESULT;
        Bundle bundle = new Bundle();
        bundle.putParcelable("message", result);
        msg.setData(bundle);
        MessageDispatcher.dispatch(msg);
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // Returns null when the system gives no process list or when no entry has the given pid.
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
