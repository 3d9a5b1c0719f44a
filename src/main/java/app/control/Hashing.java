package app.control;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hashing {

    public enum HashAlgorithm {
        SHA256("SHA-256");

        final String name;

        HashAlgorithm(String name) {
            this.name = name;
        }
    }

    private Hashing() {
    }

    /**
     * Returns the upper-case hex digest of the UTF-8 text, or null for null text or an algorithm
     * the platform lacks.
     */
    public static String hash(HashAlgorithm algorithm, String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance(algorithm.name).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
