/*
 * Stand-in for the scanning engine's detection, which is outside code not served here. It finds
 * the EICAR anti-virus test string, and each signature listed in a definitions file, in a file's
 * bytes. The definitions file holds one "name=signature" line per signature, the signature as
 * plain text.
 */
package com.fsecure.ufo.engine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DetectionEngine {
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    public final File definitions;
    private volatile Map<String, String> signatures = new LinkedHashMap<>();
    private long loadedSize = -1;

    public DetectionEngine(File definitions) {
        this.definitions = definitions;
        update(true);
    }

    /**
     * Re-reads the definitions file. Its size tells whether it changed since the last read, unless
     * ignoreSize; answers whether it was read.
     */
    public synchronized boolean update(boolean ignoreSize) {
        long size = definitions.length();
        if (!ignoreSize && size == loadedSize) {
            return false;
        }
        Map<String, String> read = new LinkedHashMap<>();
        read.put("EICAR-Test-File", EICAR);
        try {
            if (definitions.isFile()) {
                for (String line : Files.readAllLines(definitions.toPath(), StandardCharsets.UTF_8)) {
                    int split = line.indexOf('=');
                    if (split > 0 && split < line.length() - 1) {
                        read.put(line.substring(0, split).trim(), line.substring(split + 1));
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        signatures = read;
        loadedSize = size;
        return true;
    }

    /**
     * The name of the first signature found in the file, or null when it holds none.
     */
    public String scan(File file) throws IOException {
        // ISO-8859-1 maps each byte to one char, so a text search is a byte search.
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        for (Map.Entry<String, String> signature : signatures.entrySet()) {
            String bytes = new String(signature.getValue().getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            if (content.contains(bytes)) {
                return signature.getKey();
            }
        }
        return null;
    }
}
