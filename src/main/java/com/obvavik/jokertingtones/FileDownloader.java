/*
 * Handles each request on the IntentService worker thread in arrival order. A CANCEL intent clears
 * its key and a request already cancelled ends at once. Any other request opens the URL, checks
 * the status and content type, streams the body to the file and sends one final broadcast.
 * cancelledKeys is the only state shared between the main thread, which fills it, and the worker,
 * which reads and clears it. Every broadcast is built by result, so it echoes the request's
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
package com.obvavik.jokertingtones;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, with DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR broadcasts. CANCEL is taken in onStartCommand on the main thread,
 * so it reaches the running download as well as the queued ones; the CANCEL intent itself, once its
 * turn comes, only forgets the key. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.obvavik.jokertingtones.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.obvavik.jokertingtones.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.obvavik.jokertingtones.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.obvavik.jokertingtones.extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvavik.jokertingtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.obvavik.jokertingtones.extra.ACCEPT_HEADER";
    /**
     * Compared with the content type after mimeTypeOf, so entries must be lowercase with no
     * parameters, e.g. text/html.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obvavik.jokertingtones.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.obvavik.jokertingtones.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.obvavik.jokertingtones.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.obvavik.jokertingtones.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUTOPLAY = "com.obvavik.jokertingtones.extra.AUTOPLAY";
    /**
     * Both autoplay extras are only copied onto the DOWNLOADED broadcast.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obvavik.jokertingtones.extra.AUTOPLAY_INTENT";

    /**
     * Keys whose download is cancelled; read by the worker thread between reads.
     */
    private final Set<String> cancelledKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as the intent arrives, before it waits in the queue, so the
        // running read loop can see the key. A CANCEL without FROM_URI marks nothing but is still
        // queued.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) && (intent.getStringExtra(EXTRA_FROM_URI) != null)) {
            cancelledKeys.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String key = intent.getStringExtra(EXTRA_FROM_URI);
        // Removing the key here lets a request for the same URI sent after the cancel download
        // normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every request for the key that came before this one has been handled.
            cancelledKeys.remove(key);
            return;
        }
        // A request queued before the cancel ends here with CANCELLED only, with no DOWNLOADING
        // broadcast and no connection.
        if (cancelledKeys.contains(key)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));

        final File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            // A malformed key throws MalformedURLException, which is an IOException, so it ends as
            // ERROR.
            connection = (HttpURLConnection) new URL(key).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String contentType = mimeTypeOf(connection.getContentType());
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any status outside 200 to 299 is an error; a 404 with message Not Found gives "HTTP
            // 404 Not Found".
            if ((code < 200) || (code > 299)) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if ((unacceptable != null) && unacceptable.contains(contentType)) {
                error = "Unacceptable content type " + contentType;
            } else {
                // getContentLength is -1 when the length is unknown or beyond int range, so
                // TOTAL_BYTES can be -1.
                final long total = connection.getContentLength();
                long progress = 0;
                // The file is opened, and any old content cut, only after the status and type
                // checks pass.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    final byte[] buffer = new byte[16384];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before the write, so the chunk read when the
                        // cancel is seen is not written. A read blocked on the server delays the
                        // check.
                        if (cancelledKeys.contains(key)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progress += count;
                        // One PROGRESS per chunk of up to 16384 bytes, with the running total;
                        // 40000 bytes read in full chunks report 16384, 32768, then 40000.
                        send(result(intent, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
        } catch (IOException e) {
            // Some IOExceptions have no message; toString still gives the class name.
            error = (e.getMessage() != null) ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // cancelled is tested first, so an IOException while closing the streams after a cancel
        // still ends as CANCELLED.
        if (cancelled || (error != null)) {
            file.delete();
            if (cancelled) {
                send(result(intent, "CANCELLED"));
            } else {
                send(result(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, error));
            }
        } else {
            // Absent extras become false and null; the cast picks the Parcelable overload of
            // putExtra.
            send(result(intent, "DOWNLOADED")
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    .putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
        }
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; null gives "".
     */
    private static String mimeTypeOf(final String contentType) {
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        return ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    private Intent result(final Intent request, final String name) {
        // A fresh intent with the default category, not a copy of the request, so only these three
        // extras carry over.
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(final Intent intent) {
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
