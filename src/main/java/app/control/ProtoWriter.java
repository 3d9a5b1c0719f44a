package app.control;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes protocol-buffer wire format to a stream through a 4096-byte buffer. An int is written as
 * an unsigned 32-bit varint, a long as a 64-bit one.
 */
final class ProtoWriter {
    final byte[] buffer = new byte[4096];
    int position;
    private final OutputStream out;

    ProtoWriter(OutputStream out) {
        this.out = out;
    }

    void flushBuffer() throws IOException {
        out.write(buffer, 0, position);
        position = 0;
    }

    // At the end of a report: everything buffered goes to the stream.
    void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    private void writeByte(int b) throws IOException {
        if (position == buffer.length) {
            flushBuffer();
        }
        buffer[position++] = (byte) b;
    }

    void writeRawVarint(int value) throws IOException {
        writeRawVarint(value & 0xFFFFFFFFL);
    }

    void writeRawVarint(long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
    }

    void writeInt64(long value) throws IOException {
        writeRawVarint(value);
    }

    void writeBytes(int field, ByteString value) throws IOException {
        writeRawVarint(field << 3 | 2);
        writeRawVarint(value.bytes.length);
        for (byte b : value.bytes) {
            writeByte(b);
        }
    }

    // A negative value takes ten bytes, as an int32 field does.
    void writeVarintField(int field, int value) throws IOException {
        writeRawVarint(field << 3);
        writeRawVarint((long) value);
    }

    static int varintSize(int value) {
        return varint64Size(value & 0xFFFFFFFFL);
    }

    static int varint64FieldSize(int field, long value) {
        return varintSize(field << 3) + varint64Size(value);
    }

    private static int varint64Size(long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }
}
