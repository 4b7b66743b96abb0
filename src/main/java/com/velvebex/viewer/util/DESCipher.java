package com.velvebex.viewer.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The page texts of a publication's search index (".idx") are DES encrypted (ECB, PKCS5 padding)
 * with a key made from the publication id: the first 8 bytes of MD5(id).
 */
public class DESCipher {

	public static String decrypt(String key, byte[] data) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(md5, 8), "DES"));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}
}
