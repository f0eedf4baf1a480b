/*
 * Stand-in for the vendor's camera video service (not served), which WelviZo hands its device
 * calls to: the live and recorded streams of a camera named by its iotId, encrypted streams, and
 * intercom. It reaches no camera: a camera stand-in registers the streams it serves (its live one
 * at its iotId, others at their addresses), other plain (unencrypted) paths are handed back as
 * they are, and an intercom session is only opened and closed.
 */
package com.welvizo.player.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceVideoService {
    /** Address -> {iotId of the camera, playable file, "true" when encrypted}. */
    private static final Map<String, String[]> streams = new ConcurrentHashMap<>();
    private static volatile String talking;
    private static volatile int voiceChangeType;

    private DeviceVideoService() {
    }

    /**
     * A camera stand-in: the camera iotId serves the stream at address (its iotId for its live
     * stream) from a playable file; an encrypted one (its playlist names its key) only for a caller
     * that asks for it encrypted.
     */
    public static void register(String iotId, String address, String file, boolean encrypted) {
        streams.put(address, new String[] {iotId, file, String.valueOf(encrypted)});
    }

    /**
     * The playable path of a camera's live stream (iotId, no path) or of a stream path (of that
     * camera, when iotId is given), or null when the camera or stream is unknown, or the caller's
     * encrypt flag isn't the stream's (an unregistered encrypted path: the decryption is the
     * vendor's).
     */
    public static String resolve(String iotId, String path, boolean encrypt) {
        String[] stream = streams.get(path == null || path.isEmpty() ? String.valueOf(iotId) : path);
        if (stream == null) {
            return path == null || path.isEmpty() || encrypt ? null : path;
        }
        return (iotId == null || iotId.equals(stream[0])) && encrypt == Boolean.parseBoolean(stream[2]) ? stream[1] : null;
    }

    /** Opens an intercom session with a camera or stream; false when it is unknown. */
    public static boolean startTalk(String iotId, String path, boolean encrypt) {
        if (resolve(iotId, path, encrypt) == null) {
            return false;
        }
        talking = iotId != null ? iotId : path;
        return true;
    }

    public static boolean stopTalk() {
        boolean wasTalking = talking != null;
        talking = null;
        return wasTalking;
    }

    public static boolean isTalking() {
        return talking != null;
    }

    public static void setVoiceChangeType(int type) {
        voiceChangeType = type;
    }

    public static int getVoiceChangeType() {
        return voiceChangeType;
    }
}
