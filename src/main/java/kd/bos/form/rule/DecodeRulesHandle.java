package kd.bos.form.rule;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * The RSA key pair with whose public key, handed to the client in the form config, the client encrypts
 * protected input. One key pair per server run.
 */
public class DecodeRulesHandle {
	private static final String RSA = "RSA";
	/**
	 * volatile lets the unlocked null check see only a pair fully built by another thread.
	 */
	private static volatile KeyPair keyPair;

	private static KeyPair keyPair() {
		if (keyPair == null) {
			synchronized (DecodeRulesHandle.class) {
				// Checked again under the lock, so two threads never generate two pairs.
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
}
