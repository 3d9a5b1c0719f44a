package app.control;

import com.fsecure.util.encoding.ValidationException;

/**
 * Two-way transform on one type; decode may reject input with ValidationException.
 */
public interface Codec<T> {
    // Encodes the given input
    T encode(T rawInput);

    // Decodes the given input back to the original value
    T decode(T decodingInput) throws ValidationException;
}
