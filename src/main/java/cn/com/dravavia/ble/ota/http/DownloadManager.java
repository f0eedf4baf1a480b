/*
 * Downloads a URL to a local path in one blocking OkHttp call, with no progress reporting. Android
 * forbids this kind of network call on the main thread. The same File object is returned whether
 * or not the download worked, so callers should check exists() to tell whether content arrived.
 */
package cn.com.dravavia.ble.ota.http;

import cn.com.dravavia.utils.log.GNSmartLog;

import com.blankj.utilcode.util.FileIOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    /**
     * 下载小文件 没有进度回调
     * @param url url地址
     * @param path 保存的文件路径
     * @return File 文件详情
     */
    public static File downloadSmallFile(String url, String path) {
        // A new client is created on each call, so nothing is shared between downloads.
        OkHttpClient client = new OkHttpClient();
        Request req = new Request.Builder().url(url).build();
        File targetFile = new File(path);
        // Deleting any old file first means a failed download cannot leave a stale copy behind.
        if (targetFile.exists() || targetFile.isDirectory()) {
            targetFile.delete();
        }
        try {
            Response response = client.newCall(req).execute();
            if (!response.isSuccessful()) {
                response.close();
                GNSmartLog.d("<==DownLoad==>", "下载失败");
                return targetFile;
            }
            // 拿到流
            InputStream is = response.body().byteStream();
            boolean result = FileIOUtils.writeFileFromIS(path, is);
            // A failed write can leave a partial file, so it is removed here.
            if(!result){
                targetFile.delete();
            }
            GNSmartLog.d("<==DownLoad==>", "下载完成==:结果" + result);
        } catch (IOException e) {
            GNSmartLog.d("<==DownLoad==>", "下载失败");
            e.printStackTrace();
            targetFile.delete();
        }
        return targetFile;
    }
}
