package kd.bos.dataentity.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Short unique ids: a random UUID written in base 62.
 */
public class Uuid8 {
	private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
			.toCharArray();
	private static final BigInteger BASE = BigInteger.valueOf(DIGITS.length);

	/**
	 * A new id of at most 22 letters and digits.
	 */
	public static String generateShortUuid() {
		UUID uuid = UUID.randomUUID();
		// Signum 1 keeps the 128 bits non-negative.
		BigInteger value = new BigInteger(1, ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array());
		StringBuilder id = new StringBuilder();
		do {
			BigInteger[] qr = value.divideAndRemainder(BASE);
			// Digits come out least significant first, e.g. 62 gives "01".
			id.append(DIGITS[qr[1].intValue()]);
			value = qr[0];
		} while (value.signum() > 0);
		return id.toString();
	}
}
