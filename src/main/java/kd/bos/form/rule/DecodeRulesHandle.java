package kd.bos.form.rule;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Decodes what the client encrypts (passwords and other protected input): the client encrypts with the RSA
 * public key the form config hands it, the server decrypts with the private key. One key pair per server run.
 */
public class DecodeRulesHandle {
	private static final String RSA = "RSA";
	private static volatile KeyPair keyPair;

	private static KeyPair keyPair() {
		if (keyPair == null) {
			synchronized (DecodeRulesHandle.class) {
				if (keyPair == null) {
					try {
						KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA);
						generator.initialize(2048);
						keyPair = generator.generateKeyPair();
					} catch (GeneralSecurityException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return keyPair;
	}

	/** The public key, X.509 encoded in Base64. */
	public static String getRsaPublicKey() {
		return Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded());
	}

	/** The text the client encrypted with the public key (PKCS#1 padding, Base64). */
	public static String decode(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair().getPrivate());
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("cannot decode the client's text", e);
		}
	}
}
