/*
 * Offers static string checks and an MD5 hex digest. isNumeric and isDigit test whole strings
 * against regular expressions. md5 builds a lowercase hex string and can cut it to 16 characters.
 */
package com.ixritec.machtalk.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class MachtalkSDKUtil {

	/**
	 * 判断字符串是否为数字
	 */
    public static boolean isNumeric(String str){ 
        if (str == null) {
        	return false;
        }
        // [0-9]* also matches the empty string, so "" counts as numeric. Signs and decimal points
        // fail.
        Pattern pattern = Pattern.compile("[0-9]*"); 
        return pattern.matcher(str).matches();    
     } 
    
    /**
     * 判断字符串是否为数字
     */
    public static boolean isDigit(String str) {
    	if (str == null) {
        	return false;
        }
    	// Needs at least one digit after an optional minus, then any run of dots and digits.
    	// "-3.5" and "12" pass, "3..5" also passes and ".5" fails.
    	Pattern pattern = Pattern.compile("-?[0-9]+\\.*[0-9]*"); 
        return pattern.matcher(str).matches();    
    }
    
    /**
     * 计算字符串的md5值
     * 
     * @param digit 16或32位
     */
    public static String md5(String str, int digit) {  
        try {
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            
            String retValue = null;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            messageDigest.update(str.getBytes());
            byte messages[] = messageDigest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messages.length; i++) {
                int value = (int) messages[i];
                // Java bytes are signed; adding 256 turns -1 into 255, so toHexString gives "ff"
                // rather than a sign-extended value.
                if (value < 0) {
                    value += 256;
                }
                // Pads small values so 10 becomes "0a". Each byte then gives exactly two
                // characters and the full digest has 32.
                if (value < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(value));
            }
            
            // 16 keeps characters 8 to 23 of the 32, the middle half. Any digit other than 16 or
            // 32 leaves retValue null.
            if (digit == 16) {
                retValue = hexString.toString().substring(8, 24);
            } else if (digit == 32){
                retValue = hexString.toString();
            }
            
            return retValue;
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        
        return null;
    }
}
