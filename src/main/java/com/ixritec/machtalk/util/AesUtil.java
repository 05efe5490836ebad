/*
 * Wraps AES in CBC mode with PKCS5 padding for byte arrays. decrypt reverses encrypt only when
 * given the same key and IV. A key length the AES provider rejects, or an IV that is not 16 bytes,
 * makes init throw, and every failure is passed to the caller.
 */
package com.ixritec.machtalk.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具类
 */
public class AesUtil {
   
	/**
	 * AES加密
	 */
    public static byte[] encrypt(byte[] clear, byte[] key, byte[] iv) throws Exception {  
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");  
        SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv); 
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);  
        return cipher.doFinal(clear);  
    } 

    /**
     * AES解密
     */
    public static byte[] decrypt(byte[] encrypted, byte[] key, byte[] iv)throws Exception {  
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
		IvParameterSpec ivspec = new IvParameterSpec(iv);

		cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
		// doFinal also strips the padding. Input whose length is not a multiple of 16 bytes throws
		// here.
		return cipher.doFinal(encrypted);
    }
    
}
