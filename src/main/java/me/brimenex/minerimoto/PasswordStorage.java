/*
 * Hashes passwords with salted PBKDF2 and checks a password against such a stored hash. createHash
 * draws a fresh 16-byte salt, derives a 32-byte key at the fixed iteration count and packs
 * algorithm, count, salt and key into one colon-separated string. verifyPassword splits that
 * string and reruns the same derivation with the algorithm, count and salt found in it, so a hash
 * made with other settings still verifies.
 */
package me.brimenex.minerimoto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordStorage {

	// Stored as algorithm:iterations:salt:hash, salt and hash in Base64
	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
	/**
	 * Changing this only affects new hashes, because each stored string carries its own count and
	 * verifyPassword reads it from there.
	 */
	private static final int ITERATIONS = 64000;

	@SuppressWarnings("serial")
	public static class CannotPerformOperationException extends Exception {
		public CannotPerformOperationException(String message) {
			super(message);
		}
	}

	@SuppressWarnings("serial")
	public static class InvalidHashException extends Exception {
		public InvalidHashException(String message) {
			super(message);
		}
	}

	public static String createHash(String password) throws CannotPerformOperationException {

		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);

		byte[] hash = pbkdf2(ALGORITHM, password, salt, ITERATIONS, 32);

		return ALGORITHM + ":" + ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":"
				+ Base64.getEncoder().encodeToString(hash);
	}

	public static boolean verifyPassword(String password, String correctHash)
			throws CannotPerformOperationException, InvalidHashException {

		// Base64 never yields ':', so a well-formed string splits into exactly four parts; an
		// empty string gives one part and is rejected here.
		String[] parts = correctHash.split(":");
		if(parts.length != 4){
			throw new InvalidHashException("Fields are missing from the password hash.");
		}

		byte[] salt, hash;
		int iterations;
		try {
			// NumberFormatException and Base64's decoding errors both extend
			// IllegalArgumentException, so the single catch covers a bad count as well as bad salt
			// or hash text.
			iterations = Integer.parseInt(parts[1]);
			salt = Base64.getDecoder().decode(parts[2]);
			hash = Base64.getDecoder().decode(parts[3]);
		} catch (IllegalArgumentException e) {
			throw new InvalidHashException("Could not parse the password hash.");
		}
		if(iterations < 1 || salt.length < 1 || hash.length < 1){
			throw new InvalidHashException("Invalid password hash parameters.");
		}

		// Compare in constant time
		return MessageDigest.isEqual(hash, pbkdf2(parts[0], password, salt, iterations, hash.length));
	}

	private static byte[] pbkdf2(String algorithm, String password, byte[] salt, int iterations, int bytes)
			throws CannotPerformOperationException {

		try {
			// PBEKeySpec takes the key length in bits, hence bytes * 8; verifyPassword passes the
			// stored hash length, so both sides compare keys of the same size.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bytes * 8);
			return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new CannotPerformOperationException("PBKDF2 is not available: " + algorithm);
		}
	}
}
