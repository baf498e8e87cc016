package com.drarotro.easycapture.context;

import com.drarotro.easycapture.core.model.exceptions.OBException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

/** RSA key pair of a host: clients encrypt secrets (e.g. a new password) with the public key. */
public class ContextCrypt {

	private KeyPair keyPair;

	private synchronized KeyPair keyPair() throws OBException {
		if (keyPair == null) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keyPair = generator.generateKeyPair();
			} catch (Exception e) {
				throw new OBException("Cannot create the host key pair", e);
			}
		}
		return keyPair;
	}

	public String getPublicKey() throws OBException {
		return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(keyPair().getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----";
	}

	/** Decrypts base64 text encrypted with the public key (PKCS#1 v1.5) into UTF-8 text. */
	public String decrypt(String base64CipherText) throws OBException {
		KeyPair keys = keyPair();
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64CipherText.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new OBException("Cannot decrypt data", e);
		}
	}
}
