/*
 * Stand-in for the vendor's camera video service (not served), which WelviZo hands its device
 * calls to: the live and recorded streams of a camera named by its iotId, encrypted streams, and
 * intercom. It reaches no camera: a camera stand-in registers the stream it serves, plain
 * (unencrypted) paths are handed back as they are, and an intercom session is only opened and
 * closed.
 */
package com.welvizo.player.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceVideoService {
    private static final Map<String, String> streams = new ConcurrentHashMap<>();
    private static volatile String talking;
    private static volatile int voiceChangeType;

    private DeviceVideoService() {
    }

    /** A camera stand-in: the stream that the camera with this iotId serves. */
    public static void register(String iotId, String streamPath) {
        streams.put(iotId, streamPath);
    }

    /**
     * The playable path of a camera's stream (iotId), or of a stream path, or null when the
     * camera is unknown or the stream is encrypted (the decryption is the vendor's).
     */
    public static String resolve(String iotId, String path, boolean encrypt) {
        if (iotId != null && streams.containsKey(iotId)) {
            return streams.get(iotId);
        }
        return path == null || path.isEmpty() || encrypt ? null : path;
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
