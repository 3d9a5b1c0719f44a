package app.control;

import java.nio.charset.StandardCharsets;

/**
 * Text as the UTF-8 bytes a report holds.
 */
final class ByteString {
    final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    static ByteString fromString(String text) {
        return new ByteString(text.getBytes(StandardCharsets.UTF_8));
    }
}
