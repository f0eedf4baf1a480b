// Stand-in for an IP camera (a device that can't be had here) as the vendor's camera video service
// (stubs/main/.../DeviceVideoService) reaches it. On start it activates itself with the IoT cloud
// (CloudServer's /device/activate, whose answer gives its iotId), records HLS segments into a
// folder of its own, and registers with the video service the three streams it serves:
// - live, at its iotId: a live playlist (no end) of its last LIVE_WINDOW segments, moved on by one
//   new segment every SEGMENT_SECONDS while it runs;
// - recorded, at "<iotId>/record": a finished playlist of the recording on its card (the segments
//   it recorded before it was reached);
// - encrypted, at "<iotId>/encrypted": that recording with each segment sealed with AES-128-CBC
//   under the camera's own key (#EXT-X-KEY, IV = the segment's sequence number, as HLS does),
//   served only to a caller that asks for it encrypted.
// A segment is MPEG-TS packets (sync byte 0x47) carrying the camera's name and the segment number.
package com.dravavia.stubs.camera;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvizo.player.service.DeviceVideoService;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CameraDevice {
    static final int SEGMENT_SECONDS = 2;
    static final int LIVE_WINDOW = 3;

    public final String productKey, deviceName;
    /** Set by the cloud when the camera activates. */
    public volatile String iotId;
    private final int recordedSegments;
    private final byte[] key = new byte[16];
    private File dir;
    private int next;
    private ScheduledExecutorService clock;

    public CameraDevice(String productKey, String deviceName, int recordedSegments) {
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.recordedSegments = recordedSegments;
        new SecureRandom().nextBytes(key);
    }

    /** Activates with the cloud at cloudHost ("127.0.0.1:port"), records and registers its streams. */
    public CameraDevice start(String cloudHost) throws IOException {
        iotId = activate(cloudHost);
        dir = Files.createTempDirectory("camera-" + deviceName).toFile();
        Files.write(new File(dir, "key.bin").toPath(), key);
        StringBuilder plain = new StringBuilder(), sealed = new StringBuilder();
        for (next = 0; next < recordedSegments; next++) {
            byte[] segment = segment(next);
            Files.write(new File(dir, "rec" + next + ".ts").toPath(), segment);
            Files.write(new File(dir, "enc" + next + ".ts").toPath(), seal(segment, next));
            plain.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nrec").append(next).append(".ts\n");
            sealed.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nenc").append(next).append(".ts\n");
        }
        register("record.m3u8", iotId + "/record", header(0) + plain + "#EXT-X-ENDLIST\n", false);
        register("encrypted.m3u8", iotId + "/encrypted",
                header(0) + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n" + sealed + "#EXT-X-ENDLIST\n", true);
        for (int i = 0; i < LIVE_WINDOW; i++) live();
        DeviceVideoService.register(iotId, iotId, new File(dir, "live.m3u8").getPath(), false);
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "camera-" + deviceName);
            t.setDaemon(true);
            return t;
        });
        clock.scheduleAtFixedRate(this::live, SEGMENT_SECONDS, SEGMENT_SECONDS, TimeUnit.SECONDS);
        return this;
    }

    public void stop() {
        if (clock != null) clock.shutdownNow();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        if (dir != null) dir.delete();
    }

    /** Records one more segment and rewrites the live playlist over the last LIVE_WINDOW ones. */
    private synchronized void live() {
        try {
            Files.write(new File(dir, "live" + next + ".ts").toPath(), segment(next));
            new File(dir, "live" + (next - LIVE_WINDOW) + ".ts").delete();
            next++;
            int first = Math.max(0, next - LIVE_WINDOW);
            StringBuilder playlist = new StringBuilder(header(first));
            for (int n = first; n < next; n++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nlive").append(n).append(".ts\n");
            }
            File tmp = new File(dir, "live.tmp");
            Files.write(tmp.toPath(), playlist.toString().getBytes(StandardCharsets.UTF_8));
            tmp.renameTo(new File(dir, "live.m3u8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void register(String file, String address, String playlist, boolean encrypted) throws IOException {
        File f = new File(dir, file);
        Files.write(f.toPath(), playlist.getBytes(StandardCharsets.UTF_8));
        DeviceVideoService.register(iotId, address, f.getPath(), encrypted);
    }

    private static String header(int sequence) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n";
    }

    /** Ten 188-byte TS packets: sync byte, the packet's counter, then the camera's name and the segment number. */
    private byte[] segment(int n) {
        ByteBuffer ts = ByteBuffer.allocate(188 * 10);
        byte[] label = (deviceName + "#" + n).getBytes(StandardCharsets.UTF_8);
        for (int p = 0; p < 10; p++) {
            ts.position(p * 188);
            ts.put((byte) 0x47).put((byte) 0x01).put((byte) 0x00).put((byte) (0x10 | (p & 0x0F))).put(label);
        }
        return ts.array();
    }

    private byte[] seal(byte[] segment, int sequence) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, sequence).array()));
            return cipher.doFinal(segment);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String activate(String cloudHost) throws IOException {
        JsonObject params = new JsonObject();
        params.addProperty("productKey", productKey);
        params.addProperty("deviceName", deviceName);
        params.addProperty("token", Long.toHexString(new SecureRandom().nextLong()));
        JsonObject payload = new JsonObject();
        payload.addProperty("id", "activate-" + deviceName);
        payload.addProperty("apiVer", "1.0.0");
        payload.add("params", params);
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + cloudHost + "/device/activate").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (reply.get("code").getAsInt() != 200) throw new IOException("activation refused: " + reply);
        return reply.getAsJsonObject("data").get("iotId").getAsString();
    }
}
