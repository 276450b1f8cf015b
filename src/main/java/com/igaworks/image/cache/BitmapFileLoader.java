/*
 * Produces a bitmap for one URL, fetching it over HTTP only when the target file is absent and
 * always decoding from that file. The download is written to a temporary sibling file and renamed
 * into place only once fully written, so a file at the target path is a whole download. The result
 * is null for a non-200 answer, any exception, a failed rename, or bytes the decoder cannot read.
 */
package com.igaworks.image.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Downloads the URL into the cache file unless the file is already there, then decodes the file.
 * Each download writes a part file of its own, so loads of one URL at once do not clash.
 * A failed download leaves no file behind and gives null.
 */
public class BitmapFileLoader implements Callable<Bitmap> {
    private final String url;
    private final File file;

    public BitmapFileLoader(String url, File file) {
        this.url = url;
        this.file = file;
    }

    @Override
    public Bitmap call() {
        if (!file.exists()) {
            // The thread id makes the temporary name differ per running load: a target named F
            // loaded on thread 12 downloads into F.12.part.
            File partial = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Only 200 counts. The check runs before any file is created, so there is nothing
                // to delete on this path.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return null;
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                connection.disconnect();
                // Decoding only ever sees a complete file because of this rename. If the rename
                // fails, the result is null.
                if (!partial.renameTo(file)) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                partial.delete();
                return null;
            }
        }
        // Reached both after a fresh download and when the file already existed, in which case no
        // connection is made. BitmapFactory gives null for data it cannot decode.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
