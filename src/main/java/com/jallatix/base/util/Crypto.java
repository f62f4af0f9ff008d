package com.jallatix.base.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

	/**
	 * AES-128/CBC of text under the first 16 bytes of the key's SHA-256, returned as Base64 of the
	 * random IV followed by the cipher text.
	 */
	public static String encrypt(String key, String text) throws GeneralSecurityException {
		byte[] keyBytes = Arrays.copyOf(
				MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		byte[] iv = cipher.getIV();
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, result, iv.length, sealed.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}
}
