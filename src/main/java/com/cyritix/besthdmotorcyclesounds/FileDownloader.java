package com.cyritix.besthdmotorcyclesounds;

import android.app.IntentService;
import android.content.Intent;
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
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every result is a local broadcast
 * "...FileDownloader.broadcast." DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR carrying the
 * request's extras. The CANCEL action stops a queued or running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL =
            "com.cyritix.besthdmotorcyclesounds.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cyritix.besthdmotorcyclesounds.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.cyritix.besthdmotorcyclesounds.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.cyritix.besthdmotorcyclesounds.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.cyritix.besthdmotorcyclesounds.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cyritix.besthdmotorcyclesounds.extra.TOTAL_BYTES";

    /**
     * Uris whose download was cancelled and not yet stopped. Static, so a CANCEL reaches the
     * download whichever instance runs it. A new request for a uri clears its flag: the service
     * sends one only after the earlier download of that uri has finished or been cancelled.
     */
    private static final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the main thread: a cancel handled in onHandleIntent would wait behind the download it
        // is meant to stop. The cancel intent stays queued; onHandleIntent ignores it.
        if (intent != null) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    cancelledUris.add(uri);
                } else {
                    cancelledUris.remove(uri);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        if (cancelledUris.remove(fromUri)) {
            send(result(request, "CANCELLED"));
            return;
        }
        send(result(request, "DOWNLOADING"));

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelledUris.remove(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        send(result(request, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                send(result(request, "CANCELLED"));
            } else {
                send(result(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** True when the response's MIME type, without parameters, is one of the refused ones. */
    private static boolean isUnacceptable(String contentType, ArrayList<String> refused) {
        if (contentType == null || refused == null) {
            return false;
        }
        String mime = contentType.split(";", 2)[0].trim();
        for (String r : refused) {
            if (mime.equalsIgnoreCase(r)) {
                return true;
            }
        }
        return false;
    }

    private Intent result(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcastError(Intent request, String message) {
        send(result(request, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
