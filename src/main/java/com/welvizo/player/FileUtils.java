/*
 * Writes player output into shared media storage. saveBitmap stores a PNG snapshot in a given
 * directory and asks the media scanner to index it. saveVideoToSystemAlbum registers a video with
 * MediaStore, using columns built by getVideoContentValues. On Android 10 and later, when the app
 * also targets that level, the video row is inserted without a file path and the bytes are
 * streamed into it by copyFile, which closes the output stream it is handed. I/O errors inside
 * these methods are caught and printed rather than thrown.
 */
package com.welvizo.player;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static String TAG = "FILEUTILS";

    /**
     * 保存截图
     *
     * @param bitmap 待保存的bitmap
     * @param context
     * @return 图片保存的路径地址
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String absoluteDir) {
        // mkdirs creates every missing parent as well, so absoluteDir may point several levels
        // below an existing folder.
        File dir = new File(absoluteDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name carries the current time in milliseconds, as in snapShot_<millis>.png, so
        // snapshots taken at different moments never share a file.
        File file = new File(absoluteDir, "snapShot_" + System.currentTimeMillis() + ".png");
        // A file already holding that exact name, from a call in the same millisecond, is removed
        // before writing.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // When an exception skips the close inside the try, the stream is closed here; closing
            // an already closed FileOutputStream has no further effect.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // 扫描到相冊
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        // The absolute path of the snapshot file is returned to the caller.
        return file.getAbsolutePath();
    }

    /**
     * Builds MediaStore columns for an MP4 file. The duration is read after the other puts, so if
     * reading metadata fails only the duration column is missing.
     */
    public static ContentValues getVideoContentValues(File videoFile, long timestamp) {
        ContentValues values = new ContentValues();
        // The retriever holds native resources, which is why it is released in the finally block
        // whatever happens while reading.
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATE_TAKEN, timestamp);
            values.put(MediaStore.Video.Media.DATE_MODIFIED, timestamp);
            values.put(MediaStore.Video.Media.DATE_ADDED, timestamp);
            values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
            // The length is in bytes, and File.length gives 0 for a file that does not exist.
            values.put(MediaStore.Video.Media.SIZE, videoFile.length());
            // An unreadable or non-media file makes setDataSource throw, so control jumps to the
            // catch and the duration column is not added.
            retr.setDataSource(videoFile.getPath());
            // The duration is in milliseconds. A null result makes Long.valueOf throw, which skips
            // the duration column.
            long duration = Long.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            values.put(MediaStore.Video.Media.DURATION, duration);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release can itself throw, so it sits in its own try to keep the built values
                // returnable.
                retr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Registers a video in the shared video collection. Returns true once the insert and broadcast
     * have run. A failed byte copy on Android 10+ removes the inserted row and yields false.
     */
    public static boolean saveVideoToSystemAlbum(String path, Context context) {
        try {
            ContentResolver localContentResolver = context.getContentResolver();
            File f = new File(path);
            // The same millisecond timestamp fills all three date columns of the row.
            ContentValues localContentValues = getVideoContentValues(f, System.currentTimeMillis());
            // Where the bytes are copied below, MediaStore refuses a DATA column on insert.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                localContentValues.remove(MediaStore.Video.Media.DATA);
            }
            // insert returns the content Uri of the new row, which is used both as the copy target
            // and in the scan broadcast.
            Uri localuri = localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);
            // The same version and target check as above is repeated. Below it, the row points at
            // the original file through DATA and no bytes are copied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                try {
                    // The stream is handed to copyFile, which closes it on every path, so it is
                    // not closed here.
                    OutputStream out = context.getContentResolver().openOutputStream(localuri);
                    // When the copy fails, the inserted row is deleted so no empty entry stays in
                    // the video collection.
                    if (!copyFile(path, out)) {
                        localContentResolver.delete(localuri, null, null);
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    localContentResolver.delete(localuri, null, null);
                    return false;
                }
            }
            // The scan broadcast is sent with the content Uri of the inserted row, not a file Uri.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localuri));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the file at oldPath into out and closes both streams. Returns false when
     * the file is missing or reading or writing fails.
     */
    public static boolean copyFile(String oldPath, OutputStream out) {
        boolean isSuccess = false;
        InputStream inStream = null;
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                inStream = new FileInputStream(oldPath); // Open the old file...
                // Reads go through a fixed 1444-byte buffer; the final read may fill only part of
                // it, which is why only length bytes are written each time.
                byte[] buffer = new byte[1444];
                int length;
                int byteSum = 0;
                while ((length = inStream.read(buffer)) != -1) {
                    // A running total of copied bytes is printed to standard output after every
                    // chunk, for example 1444, then 2888.
                    byteSum += length;
                    System.out.println(byteSum);
                    out.write(buffer, 0, length);
                }
                // isSuccess turns true only after the loop reaches end of file, so any read or
                // write exception leaves it false.
                isSuccess = true;
                inStream.close();
                out.close();
            } else {
                // A missing source file is only logged; out is still closed by the finally block
                // before false is returned.
                Log.w(TAG, String.format("文件(%s)不存在。", oldPath));
            }
        } catch (Exception e) {
            Log.e(TAG, "复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // out is closed on every path, including a missing source or a failed copy, so callers
            // must not write to it afterwards.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }
}
