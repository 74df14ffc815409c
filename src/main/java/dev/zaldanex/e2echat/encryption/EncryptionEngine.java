package dev.zaldanex.e2echat.encryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Creates the keys of secure sessions.
 */
public final class EncryptionEngine {

    /**
     * Returns a new random 256-bit AES key on each call.
     */
    public SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }
}
