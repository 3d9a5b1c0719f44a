/*
 * Writes crash reports and related records in protobuf wire format through a ProtoWriter, building
 * each tag, length prefix and value by hand. A length-delimited message must be sized before its
 * bytes are written, so each public writer first adds up the size of its fields and then writes
 * them. The private size helpers rebuild the same fields in the same order as the write code. Any
 * field added to or removed from a writer must change its size helper in the same way, or a reader
 * will take later bytes as part of the wrong message. Strings become ByteStrings before sizing, so
 * both passes use their encoded byte lengths rather than character counts.
 */
package app.control;

import android.app.ActivityManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class CrashReportWriter {

    /**
     * Used as both string fields of the binary-info message in writeCrashEvent, and counted the
     * same way in sizeOfThreads so that the two sizes agree.
     */
    private static final ByteString ZERO_VERSION = ByteString.fromString("0");

    /**
     * Written as field 8 of the app-details message whenever an engine name is given, next to that
     * name in field 9.
     */
    private static final ByteString UNITY_ENGINE = ByteString.fromString("Unity");

    /**
     * Writes three top-level fields with no enclosing message, so nothing has to be sized first:
     * the session id as field 1, the installation id as field 2 (the reverse of the parameter
     * order), and the timestamp as varint field 3.
     */
    public static void writeIdAndTimestamp(ProtoWriter writer, String installationId, String sessionId,
                                           long timestamp) throws IOException {
        writer.writeBytes(1, ByteString.fromString(sessionId));
        writer.writeBytes(2, ByteString.fromString(installationId));
        // Tag for field 3 with wire type 0 (varint): 3 << 3 = 24, which fits in one byte;
        // writeInt64 then writes the value.
        writer.writeRawVarint(3 << 3);
        writer.writeInt64(timestamp);
    }

    /**
     * Writes field 7 as one message: id (1), label (2), os (3), a nested message holding the
     * version in its field 1 (5), os version (6), the optional engine pair (8, 9) and platform
     * (10).
     */
    public static void writeAppDetails(ProtoWriter writer, String applicationId, String applicationVersion,
                                       String applicationLabel, String os, String osVersion, int platform,
                                       String engineName) throws IOException {
        ByteString applicationIdBytes = ByteString.fromString(applicationId);
        ByteString applicationVersionBytes = ByteString.fromString(applicationVersion);
        ByteString applicationLabelBytes = ByteString.fromString(applicationLabel);
        ByteString osBytes = ByteString.fromString(os);
        ByteString osVersionBytes = ByteString.fromString(osVersion);
        ByteString engineNameBytes = engineName != null ? ByteString.fromString(engineName) : null;

        /* Sizes are computed up front so that each message can be written with its length prefix. */

        int sizeOfApplication = 0;
        // Each string field costs its tag, the varint of its byte length and the bytes themselves;
        // an id of 12 bytes adds 1 + 1 + 12 = 14.
        sizeOfApplication += ProtoWriter.varintSize(1 << 3)
                + ProtoWriter.varintSize(applicationIdBytes.bytes.length) + applicationIdBytes.bytes.length;
        sizeOfApplication += ProtoWriter.varintSize(2 << 3)
                + ProtoWriter.varintSize(applicationLabelBytes.bytes.length) + applicationLabelBytes.bytes.length;
        sizeOfApplication += ProtoWriter.varintSize(3 << 3)
                + ProtoWriter.varintSize(osBytes.bytes.length) + osBytes.bytes.length;

        // The version sits in its own nested message, so its size is needed twice: as that
        // message's length prefix and as part of the outer total.
        int sizeOfVersion = ProtoWriter.varintSize(1 << 3)
                + ProtoWriter.varintSize(applicationVersionBytes.bytes.length) + applicationVersionBytes.bytes.length;

        int sizeOf = sizeOfApplication;
        sizeOf += ProtoWriter.varintSize(5 << 3) + ProtoWriter.varintSize(sizeOfVersion) + sizeOfVersion;
        sizeOf += ProtoWriter.varintSize(6 << 3)
                + ProtoWriter.varintSize(osVersionBytes.bytes.length) + osVersionBytes.bytes.length;

        // Both engine fields use the same null test as the write below, which keeps the counted
        // size and the written bytes equal.
        if (engineNameBytes != null) {
            sizeOf += ProtoWriter.varintSize(8 << 3)
                    + ProtoWriter.varintSize(UNITY_ENGINE.bytes.length) + UNITY_ENGINE.bytes.length;
            sizeOf += ProtoWriter.varintSize(9 << 3)
                    + ProtoWriter.varintSize(engineNameBytes.bytes.length) + engineNameBytes.bytes.length;
        }
        // A negative int32 is written as a ten-byte varint.
        sizeOf += ProtoWriter.varintSize(10 << 3) + (platform >= 0 ? ProtoWriter.varintSize(platform) : 10);

        // Tag 7 << 3 | 2 = 58 marks a length-delimited field. The length that follows must equal
        // sizeOf exactly, because a reader uses it to find where the message ends.
        writer.writeRawVarint(7 << 3 | 2);
        writer.writeRawVarint(sizeOf);

        writer.writeBytes(1, applicationIdBytes);
        writer.writeBytes(2, applicationLabelBytes);
        writer.writeBytes(3, osBytes);
        // Opens the nested version message with tag 5 << 3 | 2 and the length counted in
        // sizeOfVersion.
        writer.writeRawVarint(5 << 3 | 2);
        writer.writeRawVarint(sizeOfVersion);
        writer.writeBytes(1, applicationVersionBytes);
        writer.writeBytes(6, osVersionBytes);
        if (engineNameBytes != null) {
            writer.writeBytes(8, UNITY_ENGINE);
            writer.writeBytes(9, engineNameBytes);
        }
        writer.writeRawVarint(10 << 3);
        // Takes the same branch as the size step: a non-negative platform is a plain varint, and a
        // negative one goes through writeInt64 to fill the ten bytes that were counted.
        if (platform >= 0) {
            writer.writeRawVarint(platform);
        } else {
            writer.writeInt64(platform);
        }
    }

    /**
     * Writes field 8 as a message holding the constant 3 (1), the group (2), the name (3) and the
     * boolean (4).
     */
    public static void writeBooleanEntry(ProtoWriter writer, final String group, final String name,
                                         final boolean value) throws IOException {
        final ByteString groupBytes = ByteString.fromString(group);
        final ByteString nameBytes = ByteString.fromString(name);

        int sizeOfEntry = 0;
        // Field 1 holds the constant 3: one tag byte plus one value byte.
        sizeOfEntry += ProtoWriter.varintSize(1 << 3) + ProtoWriter.varintSize(3);
        sizeOfEntry += ProtoWriter.varintSize(2 << 3)
                + ProtoWriter.varintSize(groupBytes.bytes.length) + groupBytes.bytes.length;
        sizeOfEntry += ProtoWriter.varintSize(3 << 3)
                + ProtoWriter.varintSize(nameBytes.bytes.length) + nameBytes.bytes.length;
        // The boolean takes one byte after its tag, which matches the single byte stored below.
        sizeOfEntry += ProtoWriter.varintSize(4 << 3) + 1;

        // Tag 8 << 3 | 2 = 66 opens the entry, and the length prefix must equal sizeOfEntry.
        writer.writeRawVarint(8 << 3 | 2);
        writer.writeRawVarint(sizeOfEntry);

        writer.writeRawVarint(1 << 3);
        writer.writeRawVarint(3);
        writer.writeBytes(2, groupBytes);
        writer.writeBytes(3, nameBytes);
        writer.writeRawVarint(4 << 3);
        // The boolean is stored straight into the writer's buffer as 0 or 1 rather than through a
        // writer method.
        byte valueByte = (byte) (value ? 1 : 0);
        // The buffer holds 4096 bytes; flush it once it is full.
        if (writer.position == 4096) {
            writer.flushBuffer();
        }
        writer.buffer[writer.position++] = valueByte;
    }

    /**
     * Writes field 9. A null name, visual noise or marker is left out of the size and of the
     * write. The process map is walked twice, once to size and once to write, so it must not change
     * between the passes and must iterate in the same order.
     */
    public static void writeEventWithMetadata(ProtoWriter writer, final int level, final String name,
                                              final int parameterArraySize, final long sessionStartTimestamp,
                                              final long logTimestamp, final boolean userConfirmedSending,
                                              final Map<ProcessInfo.ProcessKey, String> processes, final int schemaVersion,
                                              final String visualNoise, final String marker) throws IOException {

        /* Encode strings beforehand so that we can compute sizes. */
        ByteString nameBytes = name != null ? ByteString.fromString(name) : null;
        // The optional marker and visual noise stay null when absent, and each later null check
        // uses these locals for both the size and the write.
        ByteString markerBytes = marker != null ? ByteString.fromString(marker) : null;
        ByteString visualNoiseBytes = visualNoise != null ? ByteString.fromString(visualNoise) : null;

        int sizeOfEvent = 0;
        // A negative level costs ten bytes, matching the writeInt64 branch used for it below.
        sizeOfEvent += ProtoWriter.varintSize(3 << 3) + (level >= 0 ? ProtoWriter.varintSize(level) : 10);
        if (nameBytes != null)
            sizeOfEvent += ProtoWriter.varintSize(4 << 3)
                    + ProtoWriter.varintSize(nameBytes.bytes.length) + nameBytes.bytes.length;
        // Field 5 is a varint with no length prefix; its size depends only on the value, so a
        // count of 200 takes two bytes.
        sizeOfEvent += ProtoWriter.varintSize(5 << 3) + ProtoWriter.varintSize(parameterArraySize);
        sizeOfEvent += ProtoWriter.varint64FieldSize(6, sessionStartTimestamp);
        sizeOfEvent += ProtoWriter.varint64FieldSize(7, logTimestamp);
        // Field 10 is the one-byte confirmation flag.
        sizeOfEvent += ProtoWriter.varintSize(10 << 3) + 1;
        if (processes != null) {
            // First pass over the processes: each entry adds a field 11 message holding the id (1)
            // and the name (2), with the message's tag and length prefix included.
            for (Map.Entry<ProcessInfo.ProcessKey, String> entry : processes.entrySet()) {
                ProcessInfo.ProcessKey processInfo = entry.getKey();
                String processName = entry.getValue();

                int sizeOfProcess = 0;
                sizeOfProcess += ProtoWriter.varintSize(1 << 3)
                        + (processInfo.id >= 0 ? ProtoWriter.varintSize(processInfo.id) : 10);
                ByteString processNameBytes = ByteString.fromString(processName);
                sizeOfProcess += ProtoWriter.varintSize(2 << 3)
                        + ProtoWriter.varintSize(processNameBytes.bytes.length) + processNameBytes.bytes.length;

                // A process with id 1234 and a 5-byte name gives 1 + 2 + 1 + 1 + 5 = 10, so this
                // line adds 1 + 1 + 10 = 12.
                sizeOfEvent += ProtoWriter.varintSize(11 << 3) + ProtoWriter.varintSize(sizeOfProcess) + sizeOfProcess;
            }
        }
        sizeOfEvent += ProtoWriter.varintSize(12 << 3) + ProtoWriter.varintSize(schemaVersion);
        if (visualNoiseBytes != null)
            sizeOfEvent += ProtoWriter.varintSize(13 << 3)
                    + ProtoWriter.varintSize(visualNoiseBytes.bytes.length) + visualNoiseBytes.bytes.length;
        if (markerBytes != null)
            sizeOfEvent += ProtoWriter.varintSize(14 << 3)
                    + ProtoWriter.varintSize(markerBytes.bytes.length) + markerBytes.bytes.length;

        // Tag 9 << 3 | 2 = 74; the length that follows covers every field up to the optional
        // marker.
        writer.writeRawVarint(9 << 3 | 2);
        writer.writeRawVarint(sizeOfEvent);

        writer.writeRawVarint(3 << 3);
        if (level >= 0) {
            writer.writeRawVarint(level);
        } else {
            writer.writeInt64(level);
        }
        if (nameBytes != null)
            writer.writeBytes(4, nameBytes);
        writer.writeRawVarint(5 << 3);
        writer.writeRawVarint(parameterArraySize);
        writer.writeRawVarint(6 << 3);
        writer.writeInt64(sessionStartTimestamp);
        writer.writeRawVarint(7 << 3);
        writer.writeInt64(logTimestamp);
        writer.writeRawVarint(10 << 3);
        // The flag byte goes straight into the buffer, flushing first when all 4096 bytes are in
        // use.
        byte confirmedByte = (byte) (userConfirmedSending ? 1 : 0);
        if (writer.position == 4096) {
            writer.flushBuffer();
        }
        writer.buffer[writer.position++] = confirmedByte;
        // Second pass: each process message is sized again just before it is written, using the
        // same formula as the first pass.
        if (processes != null) {
            for (Map.Entry<ProcessInfo.ProcessKey, String> entry : processes.entrySet()) {
                writer.writeRawVarint(11 << 3 | 2);
                ProcessInfo.ProcessKey processInfo = entry.getKey();
                String processName = entry.getValue();

                int sizeOfProcess = 0;
                sizeOfProcess += ProtoWriter.varintSize(1 << 3)
                        + (processInfo.id >= 0 ? ProtoWriter.varintSize(processInfo.id) : 10);
                ByteString processNameBytes = ByteString.fromString(processName);
                sizeOfProcess += ProtoWriter.varintSize(2 << 3)
                        + ProtoWriter.varintSize(processNameBytes.bytes.length) + processNameBytes.bytes.length;
                writer.writeRawVarint(sizeOfProcess);
                writer.writeRawVarint(1 << 3);
                if (processInfo.id >= 0) {
                    writer.writeRawVarint(processInfo.id);
                } else {
                    writer.writeInt64(processInfo.id);
                }
                writer.writeBytes(2, processNameBytes);
            }
        }
        // The schema version is written after the processes, in the same place as in the size sum.
        writer.writeRawVarint(12 << 3);
        writer.writeRawVarint(schemaVersion);
        if (visualNoiseBytes != null)
            writer.writeBytes(13, visualNoiseBytes);
        if (markerBytes != null)
            writer.writeBytes(14, markerBytes);
    }

    public static void writeNameTriple(ProtoWriter writer, String channelName, String schemaSha256,
                                       String bootstrapSha256) throws IOException {
        /* Encode strings beforehand so that we can compute sizes. */
        ByteString channelNameBytes = channelName == null ? ByteString.fromString("") : ByteString.fromString(channelName);
        // Both hashes are optional; a null one is left out of the size and of the write. The
        // channel name above never is, since null becomes an empty string.
        ByteString scriptSha256Bytes = schemaSha256 != null ? ByteString.fromString(schemaSha256) : null;
        ByteString bootstrapScriptSha256Bytes = bootstrapSha256 != null ? ByteString.fromString(bootstrapSha256) : null;

        int sizeOfAppLoadedInfo = 0;
        sizeOfAppLoadedInfo += ProtoWriter.varintSize(1 << 3)
                + ProtoWriter.varintSize(channelNameBytes.bytes.length) + channelNameBytes.bytes.length;
        if (schemaSha256 != null)
            sizeOfAppLoadedInfo += ProtoWriter.varintSize(2 << 3)
                    + ProtoWriter.varintSize(scriptSha256Bytes.bytes.length) + scriptSha256Bytes.bytes.length;
        if (bootstrapSha256 != null)
            sizeOfAppLoadedInfo += ProtoWriter.varintSize(3 << 3)
                    + ProtoWriter.varintSize(bootstrapScriptSha256Bytes.bytes.length)
                    + bootstrapScriptSha256Bytes.bytes.length;

        // Field 6 message; its length prefix covers the channel name and whichever hashes are
        // present.
        writer.writeRawVarint(6 << 3 | 2);
        writer.writeRawVarint(sizeOfAppLoadedInfo);
        writer.writeBytes(1, channelNameBytes);

        if (schemaSha256 != null)
            writer.writeBytes(2, scriptSha256Bytes);
        if (bootstrapSha256 != null)
            writer.writeBytes(3, bootstrapScriptSha256Bytes);
    }

    /**
     * Writes field 10 as a crash-event message. It holds the id (1), the reason (2), the
     * application message (3) and the device message (5). When a build id exists it also holds
     * field 6. The application message holds the threads message (1), the extras (2), an optional
     * background flag (3) and the source (4). The threads message holds one entry per thread, the
     * cause chain, the binary info and the name pair.
     */
    public static void writeCrashEvent(ProtoWriter writer, long crashId, String crashReason,
                                       TrimmedThrowable throwable, Thread mainThread, StackTraceElement[] mainThreadStackTrace,
                                       Thread[] threads, List<StackTraceElement[]> threadStackTraces, Map<String, String> extras,
                                       RuntimeState runtimeState, ActivityManager.RunningAppProcessInfo runningAppProcessInfo,
                                       int source, String product, String model, Float batteryLevel, int orientation,
                                       boolean isCharging, long availExternal, long availInternal) throws IOException {
        /* Encode strings beforehand so that we can compute sizes. */
        ByteString productBytes = ByteString.fromString(product);
        // Hyphens are removed from the model before encoding, so "AB-12" is sent as "AB12".
        ByteString modelBytes = model != null ? ByteString.fromString(model.replace("-", "")) : null;
        ByteString buildIdBytes = runtimeState.source.getBuildId();
        if (buildIdBytes == null) {
            Preconditions.failNull();
        }
        // Everything this method needs from runtimeState.source is read before release is called.
        runtimeState.source.release();

        // The tag can go out before the size is known; only the size must come before the body.
        writer.writeRawVarint(10 << 3 | 2);
        int sizeOfCrashEvent = 0;
        sizeOfCrashEvent += ProtoWriter.varint64FieldSize(1, crashId);
        ByteString crashReasonBytes = ByteString.fromString(crashReason);
        sizeOfCrashEvent += ProtoWriter.varintSize(2 << 3)
                + ProtoWriter.varintSize(crashReasonBytes.bytes.length) + crashReasonBytes.bytes.length;

        // Includes the threads message, extras, background flag and source, but not the device
        // message, which is counted separately as field 5.
        int applicationSize = sizeOfApplication(throwable, mainThread, mainThreadStackTrace, threads,
                threadStackTraces, productBytes, modelBytes, extras, runningAppProcessInfo, source);
        sizeOfCrashEvent += ProtoWriter.varintSize(3 << 3) + ProtoWriter.varintSize(applicationSize) + applicationSize;

        int deviceSize = sizeOfDevice(batteryLevel, orientation, source, availExternal, availInternal);
        sizeOfCrashEvent += ProtoWriter.varintSize(5 << 3) + ProtoWriter.varintSize(deviceSize) + deviceSize;

        // The build id is optional here, and the write at the end uses the same test.
        if (buildIdBytes != null) {
            int buildIdSize = ProtoWriter.varintSize(1 << 3)
                    + ProtoWriter.varintSize(buildIdBytes.bytes.length) + buildIdBytes.bytes.length;
            sizeOfCrashEvent += ProtoWriter.varintSize(6 << 3) + ProtoWriter.varintSize(buildIdSize) + buildIdSize;
        }

        /* Write message to stream. */

        writer.writeRawVarint(sizeOfCrashEvent);
        writer.writeRawVarint(1 << 3);
        writer.writeInt64(crashId);
        writer.writeBytes(2, crashReasonBytes);

        writer.writeRawVarint(3 << 3 | 2);
        // Recomputed rather than reused from applicationSize; it gets the same arguments, so it
        // yields the same value.
        writer.writeRawVarint(sizeOfApplication(throwable, mainThread, mainThreadStackTrace, threads,
                threadStackTraces, productBytes, modelBytes, extras, runningAppProcessInfo, source));

        // Threads message as field 1 of the application, sized by the same helper that
        // sizeOfApplication uses.
        writer.writeRawVarint(1 << 3 | 2);
        writer.writeRawVarint(sizeOfThreads(throwable, mainThread, mainThreadStackTrace, threads,
                threadStackTraces, productBytes, modelBytes));

        {
            // The main thread goes first with number 4 and current set, so its frames carry 4 in
            // field 5.
            writeThread(writer, mainThread, mainThreadStackTrace, /* number = */4, /* current = */true);

            // threadStackTraces is read by index, so entry i must be the trace of threads[i] and
            // the list needs at least threads.length entries.
            for (int i = 0, threadsLength = threads.length; i < threadsLength; i++) {
                Thread thread = threads[i];

                writeThread(writer, thread, threadStackTraces.get(i), 0, false);
            }

            /*
             * Each cause is written nested inside the previous one. After eight levels only the
             * number of remaining causes is written.
             */
            int fieldNumber = 2;
            // The first level goes in field 2 and deeper ones in field 6. With a chain of ten
            // throwables, the first eight are written as nested messages and field 7 carries 2,
            // the number left out. Each level is sized from its own depth.
            for (int depth = 1; ; ) {
                writer.writeRawVarint(fieldNumber << 3 | 2);
                // Each level is sized by calling sizeOfCause with its own depth, which counts the
                // same nested fields and the same field 7 cutoff as the loop writes.
                writer.writeRawVarint(sizeOfCause(throwable, depth, 8));
                // Field 1 is the name, field 3 the optional detail and field 4 each frame. Cause
                // frames are written with current set.
                writer.writeBytes(1, ByteString.fromString(throwable.name));

                String detail = throwable.detail;
                if (detail != null)
                    writer.writeBytes(3, ByteString.fromString(detail));
                for (StackTraceElement frame : throwable.frames)
                    writeFrame(writer, 4, frame, true);

                // Moving to the cause before the depth check lets a chain of one throwable end
                // here, with no field 6 or field 7.
                throwable = throwable.cause;
                if (throwable == null)
                    break;

                if (depth < 8) {
                    depth++;
                    fieldNumber = 6;
                    continue;
                }

                // Counts what is left after level 8; with ten throwables, two remain and 2 is
                // written as field 7.
                int totalCaused = 0;
                while (throwable != null) {
                    throwable = throwable.cause;
                    totalCaused++;
                }
                writer.writeRawVarint(7 << 3);
                writer.writeRawVarint(totalCaused);
                break;
            }
        }

        // Field 3 of the threads message is the binary info: two "0" strings and a zero varint.
        // sizeOfThreads sizes it the same way.
        writer.writeRawVarint(3 << 3 | 2);
        int binarySize = ProtoWriter.varintSize(1 << 3)
                + ProtoWriter.varintSize(ZERO_VERSION.bytes.length) + ZERO_VERSION.bytes.length;
        binarySize += ProtoWriter.varintSize(2 << 3)
                + ProtoWriter.varintSize(ZERO_VERSION.bytes.length) + ZERO_VERSION.bytes.length;
        binarySize += ProtoWriter.varint64FieldSize(3, 0L);
        writer.writeRawVarint(binarySize);

        writer.writeBytes(1, ZERO_VERSION);
        writer.writeBytes(2, ZERO_VERSION);
        writer.writeRawVarint(3 << 3);
        writer.writeInt64(0L);

        // Field 4 of the threads message: two zero varints, the product, and the model when
        // present.
        writer.writeRawVarint(4 << 3 | 2);
        final int namePairSize = sizeOfNamePair(productBytes, modelBytes);
        writer.writeRawVarint(namePairSize);

        writer.writeRawVarint(1 << 3);
        writer.writeInt64(0L);

        writer.writeRawVarint(2 << 3);
        writer.writeInt64(0L);

        writer.writeBytes(3, productBytes);

        if (modelBytes != null) {
            writer.writeBytes(4, modelBytes);
        }

        // Extras go in field 2 of the application. A null or empty map writes nothing, which
        // matches sizeOfApplication adding nothing for either case.
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                writer.writeRawVarint(2 << 3 | 2);
                String key = entry.getKey();
                String value = entry.getValue();
                ByteString keyBytes = ByteString.fromString(key);
                // A null value becomes an empty string, as in sizeOfApplication, so the value
                // field is still written with length 0.
                ByteString valueBytes = ByteString.fromString(value != null ? value : "");

                int metadataPairLength = 0;
                metadataPairLength += ProtoWriter.varintSize(1 << 3)
                        + ProtoWriter.varintSize(keyBytes.bytes.length) + keyBytes.bytes.length;
                metadataPairLength += ProtoWriter.varintSize(2 << 3)
                        + ProtoWriter.varintSize(valueBytes.bytes.length) + valueBytes.bytes.length;

                writer.writeRawVarint(metadataPairLength);
                writer.writeBytes(1, keyBytes);
                writer.writeBytes(2, valueBytes);
            }
        }

        if (runningAppProcessInfo != null) {
            // Any importance other than IMPORTANCE_FOREGROUND counts as background, and the flag
            // is written only when process info was given.
            boolean background = runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            writer.writeRawVarint(3 << 3);
            byte backgroundByte = (byte) (background ? 1 : 0);
            if (writer.position == 4096) {
                writer.flushBuffer();
            }
            writer.buffer[writer.position++] = backgroundByte;
        }

        // The source is field 4 of the application message; the device message below carries it
        // again in its own field 4.
        writer.writeRawVarint(4 << 3);
        writer.writeRawVarint(source);

        // Device message as field 5 of the crash event, sized by sizeOfDevice with the same
        // arguments.
        writer.writeRawVarint(5 << 3 | 2);
        writer.writeRawVarint(sizeOfDevice(batteryLevel, orientation, source, availExternal, availInternal));
        if (batteryLevel != null) {
            // Tag 1 << 3 | 5 = 13 marks a fixed 32-bit field, which is why sizeOfDevice adds
            // exactly four bytes for it.
            writer.writeRawVarint(1 << 3 | 5);
            // Fixed 32-bit float, written little-endian
            int val = Float.floatToRawIntBits(batteryLevel);
            final byte[] bytes = new byte[] {(byte) (val), (byte) (val >> 8), (byte) (val >> 16),
                (byte) (val >>> 24)};
            for (byte b : bytes) {
                if (writer.position == 4096) {
                    writer.flushBuffer();
                }
                writer.buffer[writer.position++] = b;
            }
        }

        writer.writeRawVarint(2 << 3);
        // Zigzag encoding keeps small negative values short: -1 becomes 1 and 1 becomes 2, each
        // one byte. sizeOfDevice uses the same formula.
        writer.writeRawVarint((orientation << 1) ^ (orientation >> 31));

        writer.writeRawVarint(3 << 3);
        byte chargingByte = (byte) (isCharging ? 1 : 0);
        if (writer.position == 4096) {
            writer.flushBuffer();
        }
        writer.buffer[writer.position++] = chargingByte;

        writer.writeRawVarint(4 << 3);
        writer.writeRawVarint(source);

        // Both storage values use writeInt64, matching varint64FieldSize in sizeOfDevice.
        writer.writeRawVarint(5 << 3);
        writer.writeInt64(availExternal);
        writer.writeRawVarint(6 << 3);
        writer.writeInt64(availInternal);

        // The build-id message holds one string field, and its length prefix is computed inline
        // with the same formula as in the size step.
        if (buildIdBytes != null) {
            writer.writeRawVarint(6 << 3 | 2);
            writer.writeRawVarint(ProtoWriter.varintSize(1 << 3)
                    + ProtoWriter.varintSize(buildIdBytes.bytes.length) + buildIdBytes.bytes.length);
            writer.writeBytes(1, buildIdBytes);
        }
    }

    /**
     * Writes one thread entry as field 1 of the threads message: name (1), number (2) and each
     * frame as field 3.
     */
    private static void writeThread(ProtoWriter writer, Thread thread, StackTraceElement[] frames,
                                    int number, boolean current) throws IOException {
        writer.writeRawVarint(1 << 3 | 2);
        writer.writeRawVarint(sizeOfThread(thread, frames, number, current));
        writer.writeBytes(1, ByteString.fromString(thread.getName()));
        writer.writeRawVarint(2 << 3);
        writer.writeRawVarint(number);
        for (StackTraceElement frame : frames)
            writeFrame(writer, 3, frame, current);
    }

    private static void writeFrame(ProtoWriter writer, int fieldNumber, StackTraceElement frame,
                                   boolean current) throws IOException {
        writer.writeRawVarint(fieldNumber << 3 | 2);
        writer.writeRawVarint(sizeOfFrame(frame, current));

        if (frame.isNativeMethod()) {
            // For a native frame, field 1 is the line number clamped at zero, so a negative one,
            // which the platform reports for native frames, becomes 0; other frames write 0.
            final long lineNumber = Math.max(frame.getLineNumber(), 0);
            writer.writeRawVarint(1 << 3);
            writer.writeInt64(lineNumber);
        } else {
            writer.writeRawVarint(1 << 3);
            writer.writeInt64(0L);
        }

        // The method is sent as the class and method joined by a dot, for example "a.B.run".
        writer.writeBytes(2, ByteString.fromString(frame.getClassName()
            + "." + frame.getMethodName()));
        if (frame.getFileName() != null)
            writer.writeBytes(3, ByteString.fromString(frame.getFileName()));
        // A positive line number goes in field 4, with its tag, as sizeOfFrame counts it.
        if (!frame.isNativeMethod() && frame.getLineNumber() > 0)
            writer.writeVarintField(4, frame.getLineNumber());
        // Field 5 is 4 when current is set, as for the main thread and every cause frame, and 0
        // otherwise.
        writer.writeVarintField(5, current ? 4 : 0);
    }

    /**
     * Sizes the name-pair message written after the binary info: two zero varints, the product and
     * the optional model.
     */
    private static int sizeOfNamePair(ByteString productBytes, ByteString modelBytes) {
        int i = 0;
        i += ProtoWriter.varint64FieldSize(1, 0L);
        i += ProtoWriter.varint64FieldSize(2, 0L);
        i += ProtoWriter.varintSize(3 << 3)
                + ProtoWriter.varintSize(productBytes.bytes.length) + productBytes.bytes.length;
        if (modelBytes != null)
            i += ProtoWriter.varintSize(4 << 3)
                    + ProtoWriter.varintSize(modelBytes.bytes.length) + modelBytes.bytes.length;
        return i;
    }

    /**
     * Size of the application message: threads, extras, the optional flag and the source as field
     * 4. It must see the same extras map, with the same entries, as the writing code.
     */
    private static int sizeOfApplication(TrimmedThrowable throwable,
                                         Thread mainThread, StackTraceElement[] mainThreadStackTrace,
                                         Thread[] threads, List<StackTraceElement[]> threadStackTraces,
                                         ByteString productBytes, ByteString modelBytes, Map<String, String> extras,
                                         ActivityManager.RunningAppProcessInfo runningAppProcessInfo,
                                         int source) {
        final int sizeOfThreads = sizeOfThreads(throwable, mainThread, mainThreadStackTrace, threads, threadStackTraces,
            productBytes, modelBytes);

        int i = 0;
        i += ProtoWriter.varintSize(1 << 3) + ProtoWriter.varintSize(sizeOfThreads) + sizeOfThreads;
        // Every entry of a non-null map is counted; an empty map adds nothing, as the write side
        // expects.
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                ByteString keyBytes = ByteString.fromString(key);
                ByteString valueBytes = ByteString.fromString(value != null ? value : "");
                int len = 0;
                len += ProtoWriter.varintSize(1 << 3)
                        + ProtoWriter.varintSize(keyBytes.bytes.length) + keyBytes.bytes.length;
                len += ProtoWriter.varintSize(2 << 3)
                        + ProtoWriter.varintSize(valueBytes.bytes.length) + valueBytes.bytes.length;
                i += ProtoWriter.varintSize(2 << 3) + ProtoWriter.varintSize(len) + len;
            }
        }
        // The background flag counts only when process info is present, matching the write.
        if (runningAppProcessInfo != null) {
            i += ProtoWriter.varintSize(3 << 3) + 1;
        }
        i += ProtoWriter.varintSize(4 << 3) + ProtoWriter.varintSize(source);
        return i;
    }

    /**
     * Adds up the main thread, the other threads, the cause chain, the binary info and the name
     * pair, each with its own tag and length prefix. productBytes and modelBytes are needed only
     * for the name pair.
     */
    private static int sizeOfThreads(TrimmedThrowable throwable,
                                     Thread mainThread, StackTraceElement[] mainThreadStackTrace,
                                     Thread[] threads, List<StackTraceElement[]> threadStackTraces,
                                     ByteString productBytes, ByteString modelBytes) {
        int mainThreadSize = sizeOfThread(mainThread, mainThreadStackTrace, 4, true);
        int i = ProtoWriter.varintSize(1 << 3) + ProtoWriter.varintSize(mainThreadSize) + mainThreadSize;
        for (int k = 0, threadsLength = threads.length; k < threadsLength; k++) {
            int threadSize = sizeOfThread(threads[k], threadStackTraces.get(k), 0, false);
            i += ProtoWriter.varintSize(1 << 3) + ProtoWriter.varintSize(threadSize) + threadSize;
        }

        // The chain starts at depth 1 with a limit of 8, as in the write loop.
        int causeSize = sizeOfCause(throwable, 1, 8);
        i += ProtoWriter.varintSize(2 << 3) + ProtoWriter.varintSize(causeSize) + causeSize;

        int binarySize = ProtoWriter.varintSize(1 << 3)
                + ProtoWriter.varintSize(ZERO_VERSION.bytes.length) + ZERO_VERSION.bytes.length;
        binarySize += ProtoWriter.varintSize(2 << 3)
                + ProtoWriter.varintSize(ZERO_VERSION.bytes.length) + ZERO_VERSION.bytes.length;
        binarySize += ProtoWriter.varint64FieldSize(3, 0L);
        i += ProtoWriter.varintSize(3 << 3) + ProtoWriter.varintSize(binarySize) + binarySize;

        int namePairSize = sizeOfNamePair(productBytes, modelBytes);
        i += ProtoWriter.varintSize(4 << 3) + ProtoWriter.varintSize(namePairSize) + namePairSize;
        return i;
    }

    /**
     * Sizes the device message: the optional fixed 32-bit battery level, the zigzag orientation,
     * the one-byte charging flag, the source and the two storage values.
     */
    private static int sizeOfDevice(final Float batteryLevel, final int orientation,
                                    final int source, final long availExternal,
                                    final long availInternal) {
        int i = 0;
        if (batteryLevel != null)
            i += ProtoWriter.varintSize(1 << 3) + 4;
        // Must use the same zigzag expression as the write, or the varint length may differ for
        // negative orientations.
        i += ProtoWriter.varintSize(2 << 3) + ProtoWriter.varintSize((orientation << 1) ^ (orientation >> 31));
        i += ProtoWriter.varintSize(3 << 3) + 1;
        i += ProtoWriter.varintSize(4 << 3) + ProtoWriter.varintSize(source);
        i += ProtoWriter.varint64FieldSize(5, availExternal);
        i += ProtoWriter.varint64FieldSize(6, availInternal);
        return i;
    }

    /**
     * Sizes one throwable and, through recursion, its causes. Below maxDepth a cause is nested as
     * field 6. At maxDepth only field 7 is counted, holding the number of remaining causes. The
     * depth grows by one per level, so recursion stops after at most maxDepth calls.
     */
    private static int sizeOfCause(TrimmedThrowable throwable, int depth, int maxDepth) {
        int i = 0;
        ByteString nameBytes = ByteString.fromString(throwable.name);
        i += ProtoWriter.varintSize(1 << 3) + ProtoWriter.varintSize(nameBytes.bytes.length) + nameBytes.bytes.length;
        if (throwable.detail != null) {
            ByteString detailBytes = ByteString.fromString(throwable.detail);
            i += ProtoWriter.varintSize(3 << 3)
                    + ProtoWriter.varintSize(detailBytes.bytes.length) + detailBytes.bytes.length;
        }
        for (StackTraceElement stackTraceElement : throwable.frames) {
            int frameSize = sizeOfFrame(stackTraceElement, true);
            i += ProtoWriter.varintSize(4 << 3) + ProtoWriter.varintSize(frameSize) + frameSize;
        }

        if (throwable.cause != null) {
            if (depth < maxDepth) {
                final int sizeOfCause = sizeOfCause(throwable.cause, depth + 1, maxDepth);
                i += ProtoWriter.varintSize(6 << 3) + ProtoWriter.varintSize(sizeOfCause) + sizeOfCause;
            } else {
                // Walks the rest of the chain to count it; three further causes give field 7 the
                // value 3, one byte.
                int totalCauses = 0;
                while (throwable.cause != null) {
                    totalCauses++;

                    throwable = throwable.cause;
                }
                i += ProtoWriter.varintSize(7 << 3) + ProtoWriter.varintSize(totalCauses);
            }
        }
        return i;
    }

    private static int sizeOfFrame(StackTraceElement frame, boolean current) {
        int i = 0;
        if (frame.isNativeMethod())
            i += ProtoWriter.varint64FieldSize(1, Math.max(frame.getLineNumber(), 0));
        else
            i += ProtoWriter.varint64FieldSize(1, 0L);
        // Must be built the same way as in writeFrame, because the byte length of the joined name
        // is part of the size.
        ByteString methodBytes = ByteString.fromString(frame.getClassName() + "." + frame.getMethodName());
        i += ProtoWriter.varintSize(2 << 3) + ProtoWriter.varintSize(methodBytes.bytes.length) + methodBytes.bytes.length;
        if (frame.getFileName() != null) {
            ByteString fileBytes = ByteString.fromString(frame.getFileName());
            i += ProtoWriter.varintSize(3 << 3) + ProtoWriter.varintSize(fileBytes.bytes.length) + fileBytes.bytes.length;
        }
        if (!frame.isNativeMethod() && frame.getLineNumber() > 0)
            i += ProtoWriter.varint64FieldSize(4, frame.getLineNumber());
        // Field 5 is always one tag byte plus one value byte.
        i += ProtoWriter.varintSize(5 << 3) + ProtoWriter.varintSize(current ? 2 : 0);
        return i;
    }

    /**
     * Sizes one thread entry as writeThread writes it: name, number, and each frame with its tag
     * and length prefix.
     */
    private static int sizeOfThread(Thread thread, StackTraceElement[] frames, final int number,
                                    boolean current) {
        int size = 0;
        ByteString threadNameBytes = ByteString.fromString(thread.getName());
        size += ProtoWriter.varintSize(1 << 3)
                + ProtoWriter.varintSize(threadNameBytes.bytes.length) + threadNameBytes.bytes.length;
        size += ProtoWriter.varintSize(2 << 3) + ProtoWriter.varintSize(number);
        for (StackTraceElement frame : frames) {
            int frameSize = sizeOfFrame(frame, current);
            size += ProtoWriter.varintSize(3 << 3) + ProtoWriter.varintSize(frameSize) + frameSize;
        }
        return size;
    }
}
