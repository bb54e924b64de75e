/*
 * Downloads one URL into a local file over HTTP with a single GET, refusing non-2xx answers and
 * listed content types before any byte is written. The caller's ProgressListener drives the
 * transfer: it is told the expected length, then sizes the read buffer once, then is called after
 * each chunk is written and may stop the copy. The file is deleted whenever the copy does not
 * reach the end of the stream, and the connection is always disconnected at the end.
 */
package com.draderen.farrukoofflinealbums;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class DownloadUtils {

    public interface ProgressListener {
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesProcessed);

        void setTotalBytes(long value);
    }

    /**
     * GETs from into toFile. An HTTP error status or a content type in unacceptableMimeTypes is an
     * IOException. A download that does not finish, stopped by the listener included, leaves no
     * file behind.
     */
    public static void downloadFile(String from, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 200 to 299 pass, so a 304 or a 404 throws before the output file is created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is checked as "text/html"
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                // The type is lowercased before the lookup, so entries in the collection match
                // only if they are lowercase too.
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                }
            }
            // Called before getBufferSize and before any onProgress; getContentLengthLong gives -1
            // when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytesSoFar = 0;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                boolean stopped = false;
                int count;
                // The stop flag is read after each chunk is written, so a stop on the last chunk
                // still counts as incomplete and deletes the file.
                while (!stopped && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    stopped = listener.onProgress(bytesSoFar);
                }
                // Example: a 23-byte body read in one chunk, with onProgress(23) returning false,
                // ends with read returning -1 and complete true, so the file stays.
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                // Runs on a stop and on any exception from read or write alike, since complete is
                // only set after the loop ends normally.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
