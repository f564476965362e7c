/*
 * Checks that a hash verifies only its own password, that two hashes of one password differ
 * through their random salt, and that malformed stored strings raise InvalidHashException.
 */
package me.brimenex.minerimoto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordStorageTest {

	@Test
	void hashVerifiesItsOwnPasswordOnlyAndIsSalted() throws Exception {
		String hash = PasswordStorage.createHash("secret");
		assertTrue(PasswordStorage.verifyPassword("secret", hash));
		assertFalse(PasswordStorage.verifyPassword("Secret", hash));
		assertNotEquals(hash, PasswordStorage.createHash("secret"));
	}

	@Test
	void emptyOrMalformedHashIsInvalid() {
		// In order: one field, three fields, a non-numeric count, an empty salt, and hash text
		// that is not Base64.
		for (String hash : new String[] { "", "a:b:c", "PBKDF2WithHmacSHA256:x:AA==:AA==",
				"PBKDF2WithHmacSHA256:1::AA==", "PBKDF2WithHmacSHA256:1:AA==:%%" }) {
			assertThrows(PasswordStorage.InvalidHashException.class, () -> PasswordStorage.verifyPassword("pw", hash));
		}
	}
}
