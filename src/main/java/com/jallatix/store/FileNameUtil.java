package com.jallatix.store;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stable names for urls: a key for LocalStore and a cache file name that keeps the extension. */
public final class FileNameUtil {

	/** The MD5 of the url in hex, so distinct urls give distinct names. */
	public static String getName(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** getName(url) plus the extension of the url's last path segment, e.g. ".html". */
	public static String getFileName(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		return getName(url) + (dot < 0 ? "" : segment.substring(dot));
	}
}
