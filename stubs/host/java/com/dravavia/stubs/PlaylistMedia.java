// Lets Robolectric's MediaPlayer (ShadowMediaPlayer, which decodes nothing) open HLS playlists:
// the media info of a data source that is an .m3u8 file on disk takes its duration from the
// playlist's #EXTINF lines. Any other source stays unknown, so setDataSource fails as it does for
// a source a device can't open.
package com.dravavia.stubs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class PlaylistMedia {
    private PlaylistMedia() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(PlaylistMedia::info);
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            File file = new File(String.valueOf(field.get(source)));
            if (!file.getName().endsWith(".m3u8") || !file.isFile()) return null;
            double seconds = 0;
            for (String line : Files.readAllLines(file.toPath())) {
                if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
            return new ShadowMediaPlayer.MediaInfo((int) Math.round(seconds * 1000), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
