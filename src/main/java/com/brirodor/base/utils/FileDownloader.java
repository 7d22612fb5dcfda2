package com.brirodor.base.utils;

import android.os.Environment;

import com.brirodor.smslater.ServerUrls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    private FileDownloader() {
    }

    /**
     * Downloads url into dir/fileName (dir null: the external storage directory) and returns the
     * file's path. Throws when the server answers other than 200 or the transfer fails.
     */
    public static String download(String url, String dir, String fileName) throws IOException {
        File targetDir = dir != null ? new File(dir) : Environment.getExternalStorageDirectory();
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        File target = new File(targetDir, fileName);
        File partFile = new File(targetDir, fileName + ".part");
        HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrls.backend(url)).openConnection();
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download " + url + " failed: " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        } finally {
            conn.disconnect();
        }
        if (target.exists()) {
            target.delete();
        }
        if (!partFile.renameTo(target)) {
            throw new IOException("cannot move download to " + target.getPath());
        }
        return target.getPath();
    }
}
