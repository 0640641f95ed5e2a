/*
 * The request's extras drive the whole download: FROM_URI is opened with ACCEPT_HEADER, and error
 * statuses and UNACCEPTABLE_MIME_TYPES become IOExceptions before any byte is written. The body is
 * then copied in 8192-byte chunks. Every broadcast echoes the request, so receivers can tell which
 * download it is about.
 */
package com.pritarix.newalbum;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. No file is kept unless the download finishes.
 */
public class FileDownloader extends AudioCacheWorker {
    private static final String EXTRA = "com.sampleartist.newalbum.extra.";

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName(), false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI"))
                    .openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any status of 400 or higher fails before the file is opened, and the ERROR message
            // then reads like "HTTP 404 Not Found".
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut and case folded: "Audio/MPEG; charset=x" is compared as
            // "audio/mpeg", so list entries only match when they are lowercase and have no
            // parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            broadcast("DOWNLOADING", intent);
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long done = 0;
                // read returns -1 at the end of the body, which ends the loop.
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    // Checked after each read and before writing, so a cancelled download leaves
                    // no partial file and never reports DOWNLOADED.
                    if (cancelled) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // Sent on a copy of the request, so the progress extras never pile onto the
                    // original. A 20000-byte body reports 8192, 16384, then 20000.
                    broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            broadcast("DOWNLOADED", intent);
        } catch (final IOException e) {
            // Removes any partial file; if the failure came before the file was opened, there is
            // nothing to delete.
            file.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
