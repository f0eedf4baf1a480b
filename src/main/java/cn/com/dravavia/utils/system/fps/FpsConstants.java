package cn.com.dravavia.utils.system.fps;

public class FpsConstants {
    /** Preferences file for app */
    public static final String ShAREDPREFERENCES = "fps_shared";
    /** The number of milliseconds in a second */
    public static final int MS_PER_SECOND = 1000;
    /** The number of nanoseconds in a millisecond */
    public static final int NANOS_PER_MS = 1000000;
    /**
     * Room database file name
     */
    public static final String DATABASE_NAME = "fpsviewer-db";
    /**
     * The maximum number of frame timestamps to store in the collection
     */
    public static final int FPS_MAX_COUNT_DEFAULT = 100000;
    /**
     * Expected refresh of a typical display is 60Hz (this may vary between devices)
     */
    public static final short FPS_MAX_DEFAULT = 60;

    /**
     * fps的标准帧间纳秒间隔
     */
    public static final double FRAME_INTERVAL_NANOS = Math.pow(10,9)/FPS_MAX_DEFAULT;
}
