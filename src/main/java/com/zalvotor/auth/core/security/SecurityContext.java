package com.zalvotor.auth.core.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.OAuth2Authentication;

/**
 * Static helpers around the current authentication and the password and client secret ciphers.
 * The client secret key is the setting zalvotor.client.secret.key (a system property overrides auth-core.properties).
 */
public final class SecurityContext {

	private static final Logger LOGGER = LoggerFactory.getLogger(SecurityContext.class);

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static final String CLIENT_SECRET_KEY = "zalvotor.client.secret.key";

	/** The client secret key, read at its first use: every client loaded decrypts its secret. */
	private static volatile String clientSecretKey;

	private SecurityContext() {
	}

	/**
	 * @return the id of the Zalvotor authentication in the context, also inside an OAuth2 authentication; else null
	 */
	public static String userId() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof OAuth2Authentication) {
			authentication = ((OAuth2Authentication) authentication).getUserAuthentication();
		}
		return authentication instanceof ZalvotorAuthentication ? ((ZalvotorAuthentication) authentication).getId() : null;
	}

	/**
	 * @return Base64 of the password AES-encrypted under a key derived from the salt
	 */
	public static String aesSignature(String password, String salt) {
		if (password == null || salt == null) {
			return null;
		}
		return Base64.encodeBase64String(aes(Cipher.ENCRYPT_MODE, salt, password.getBytes(UTF_8)));
	}

	/**
	 * @return hex of the SHA-512 digest of password, salt and pepper
	 */
	public static String hashWithSHA512(String password, String salt, String pepper) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			return Hex.encodeHexString(digest.digest((password + salt + pepper).getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-512 is not available", e);
		}
	}

	public static String generateClientSecret(String plainSecret) {
		return Base64.encodeBase64String(aes(Cipher.ENCRYPT_MODE, clientSecretKey(), plainSecret.getBytes(UTF_8)));
	}

	public static String decryptClientSecret(String storedSecret) {
		return new String(aes(Cipher.DECRYPT_MODE, clientSecretKey(), Base64.decodeBase64(storedSecret)), UTF_8);
	}

	private static byte[] aes(int mode, String keySource, byte[] input) {
		try {
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keySource.getBytes(UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			LOGGER.error("AES operation failed", e);
			throw new IllegalStateException("AES operation failed", e);
		}
	}

	private static String clientSecretKey() {
		if (clientSecretKey != null) {
			return clientSecretKey;
		}
		String key = System.getProperty(CLIENT_SECRET_KEY);
		if (key == null) {
			Properties properties = new Properties();
			InputStream in = SecurityContext.class.getResourceAsStream("/auth-core.properties");
			try {
				if (in != null) {
					try {
						properties.load(in);
					} finally {
						in.close();
					}
				}
			} catch (IOException e) {
				LOGGER.error("Could not read auth-core.properties", e);
			}
			key = properties.getProperty(CLIENT_SECRET_KEY);
		}
		if (key == null || key.isEmpty()) {
			throw new IllegalStateException(CLIENT_SECRET_KEY + " is not set");
		}
		clientSecretKey = key;
		return key;
	}
}
