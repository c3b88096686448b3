/*
 * Queues chapter audio downloads and runs them one after another on a single worker thread,
 * writing each to a temporary file that is renamed onto the chapter file only after a complete
 * transfer. The request URL carries the store id and download token from BillingManager, the
 * Bible's audio translation and the file's path below the audio folder. Callers bind through
 * DownloadServiceBinder and call download; the queue object also guards the current request and
 * its progress, which isQueued, isDownloading and getDownloadProgress read from other threads.
 * Each step is announced as a local broadcast and, when the user setting allows, as one progress
 * notification.
 */
package com.jalrafen.audiobible.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.NetworkHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads chapter audio files one at a time from the audio web service
 * (AS webServiceEndpoint + "/" + webServiceAudioMethod) into the audio folder. Requests are
 * queued; each one is reported through local broadcasts: downloadQueued, downloadProgress,
 * downloadFinished or downloadFailed, and downloadQueueEmptied once nothing is left.
 */
public class DownloadService extends Service {

    /**
     * Local broadcast actions; every one except downloadQueueEmptied carries the DOWNLOADING_*
     * extras and the progress value.
     */
    public static final String ACTION_DOWNLOAD_QUEUED = "downloadQueued";
    public static final String ACTION_DOWNLOAD_PROGRESS = "downloadProgress";
    public static final String ACTION_DOWNLOAD_FINISHED = "downloadFinished";
    public static final String ACTION_DOWNLOAD_FAILED = "downloadFailed";
    public static final String ACTION_DOWNLOAD_QUEUE_EMPTIED = "downloadQueueEmptied";

    public static final String DOWNLOADING_FILE = "downloadingFile";
    public static final String DOWNLOADING_PRODUCT_ID = "downloadingProductID";
    public static final String DOWNLOADING_NAME = "downloadingName";
    public static final String DOWNLOADING_DISPLAY_NAME = "downloadingDisplayName";
    public static final String DOWNLOAD_PROGRESS_VALUE = "downloadProgressValue";
    public static final String DOWNLOADING_MESSAGE = "downloadingMessage";

    /**
     * A single id is shared by all downloads, so each update replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 20020509;
    private static final String CHANNEL_ID = "download_channel";

    private final Logger _logger = LoggerFactory.getLogger(DownloadService.class);

    private final DownloadServiceBinder _binder = new DownloadServiceBinder(this);
    /**
     * Also the lock for _current and _currentProgress, so a request is never seen as neither
     * queued nor downloading while moving between them.
     */
    private final LinkedList<DownloadRequest> _queue = new LinkedList<>();
    /**
     * A single thread runs the downloadNext tasks one at a time, in the order download queued
     * them.
     */
    private ExecutorService _executor;
    /**
     * Null while nothing is downloading.
     */
    private DownloadRequest _current;
    private int _currentProgress;

    /**
     * One queued chapter file. The name is the standard title, the display name the title in the
     * Bible's language.
     */
    private static class DownloadRequest {
        String productID;
        String file;
        String name;
        String displayName;
        String translation;
    }

    public static class DownloadServiceBinder extends Binder {
        private final DownloadService _service;

        public DownloadServiceBinder(DownloadService service) {
            _service = service;
        }

        public DownloadService getService() {
            return _service;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the worker; the read loop in fetch sees this, stops and deletes
        // the temporary file.
        _executor.shutdownNow();
        cancelNotification();
    }

    /**
     * Queues the audio file of one chapter. A file that is already queued or downloading is not
     * queued twice.
     */
    public void download(String productID, String file, String name, String displayName, Bible bible) {
        DownloadRequest request = new DownloadRequest();
        request.productID = productID;
        request.file = file;
        request.name = name;
        request.displayName = displayName;
        // Without a Bible the translation parameter is sent empty.
        request.translation = bible != null ? bible.getAudioTranslation() : "";

        // The check and the add share one lock, so two calls for the same file cannot both queue
        // it.
        synchronized (_queue) {
            if (isQueued(file) || isDownloading(file)) {
                return;
            }
            _queue.add(request);
        }

        // The queued broadcast also posts the notification at 0 percent; each added request
        // schedules exactly one downloadNext.
        sendBroadcast(ACTION_DOWNLOAD_QUEUED, request, 0, null);
        _executor.execute(this::downloadNext);
    }

    public boolean isQueued(String file) {
        synchronized (_queue) {
            for (DownloadRequest request : _queue) {
                if (request.file.equals(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDownloading(String file) {
        synchronized (_queue) {
            return _current != null && _current.file.equals(file);
        }
    }

    /**
     * Percent (0 to 100) of the file being downloaded; 0 for a file that is only queued.
     */
    public int getDownloadProgress(String file) {
        synchronized (_queue) {
            return isDownloading(file) ? _currentProgress : 0;
        }
    }

    /**
     * Runs on the worker thread, once per queued request.
     */
    private void downloadNext() {
        DownloadRequest request;
        // The request leaves the queue and becomes current under one lock, so isQueued and
        // isDownloading never both miss it.
        synchronized (_queue) {
            request = _queue.poll();
            _current = request;
            _currentProgress = 0;
        }

        // When the queue is already empty the task ends without any broadcast.
        if (request == null) {
            return;
        }

        try {
            fetch(request);
            sendBroadcast(ACTION_DOWNLOAD_FINISHED, request, 100, null);
        } catch (Exception e) {
            _logger.error("Failed to download " + request.file, e);
            // The message is the exception text, e.g. the "code message" string thrown for a
            // non-200 response.
            sendBroadcast(ACTION_DOWNLOAD_FAILED, request, 0, e.getMessage());
        }

        boolean emptied;
        // Whether the queue is empty is read under the lock, after the current request has been
        // cleared.
        synchronized (_queue) {
            _current = null;
            _currentProgress = 0;
            emptied = _queue.isEmpty();
        }

        // The notification is removed and downloadQueueEmptied is sent only when nothing is left
        // to download.
        if (emptied) {
            cancelNotification();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_DOWNLOAD_QUEUE_EMPTIED));
        }
    }

    private void fetch(DownloadRequest request) throws IOException {
        String url = buildUrl(request);
        HttpURLConnection connection = NetworkUtils.createUrlConnection(url, NetworkHelper.getUserAgent());
        connection.setRequestMethod("GET");
        connection.connect();

        // Any status other than 200 becomes an IOException, which downloadNext reports as
        // downloadFailed.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            String message = connection.getResponseCode() + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }

        // The length is -1 when the server does not send one; then no progress is broadcast until
        // the file finishes.
        long length = connection.getContentLength();
        File target = new File(request.file);
        // For a target ending in Matt_01.mp3 the data first goes to Matt_01.mp3.download beside
        // it.
        File temp = new File(request.file + ".download");
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // The audio is written to a temporary file first, so a broken download never leaves a
        // partial chapter file that would count as downloaded.
        try (InputStream in = new BufferedInputStream(connection.getInputStream());
             OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[16384];
            long total = 0;
            int lastProgress = 0;
            int count;

            while ((count = in.read(buffer)) != -1) {
                // An interrupted worker, e.g. after onDestroy, stops between reads with an
                // IOException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Download cancelled");
                }
                out.write(buffer, 0, count);
                total += count;

                if (length > 0) {
                    // total is a long, so total * 100 does not overflow; with length 2,000,000 and
                    // 1,000,000 bytes read this gives 50, and a broadcast is only sent when the
                    // whole percent changes.
                    int progress = (int) (total * 100 / length);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        synchronized (_queue) {
                            _currentProgress = progress;
                        }
                        sendBroadcast(ACTION_DOWNLOAD_PROGRESS, request, progress, null);
                    }
                }
            }
        } catch (IOException e) {
            // On any read or write error the partial temporary file is removed before the error is
            // passed on.
            FileUtils.delete(temp);
            throw e;
        } finally {
            connection.disconnect();
        }

        // An existing chapter file is removed first because File.renameTo is not guaranteed to
        // replace one.
        if (target.exists()) {
            target.delete();
        }
        // If the rename fails the temporary file is dropped and the request fails, leaving no
        // chapter file.
        if (!temp.renameTo(target)) {
            FileUtils.delete(temp);
            throw new IOException("Unable to save " + request.file);
        }
    }

    /**
     * The file is named by its path below the audio folder, e.g. "bibleId/Matt_01.mp3" for a
     * testament with exclusive audio. The download token of the purchased testament authorizes
     * the request; free books go without one.
     */
    private String buildUrl(DownloadRequest request) {
        String audioRoot = Managers.get(StorageManager.class).getAbsolutePath("audio");
        String file = request.file;
        // The audio folder prefix is cut off, so ".../audio/bibleId/Matt_01.mp3" becomes
        // "bibleId/Matt_01.mp3" after the leading slashes are removed below.
        if (file.startsWith(audioRoot)) {
            file = file.substring(audioRoot.length());
        }
        while (file.startsWith("/")) {
            file = file.substring(1);
        }

        // Without a BillingManager the product id itself is sent as the store id and the token
        // stays empty.
        BillingManager billingManager = Managers.get(BillingManager.class);
        String storeID = request.productID;
        String downloadToken = "";
        if (billingManager != null) {
            storeID = billingManager.getStoreId(request.productID);
            Product product = billingManager.getItem(request.productID);
            if (product != null && product.getDownloadToken() != null) {
                downloadToken = product.getDownloadToken();
            }
        }

        // Query parameters: id is the store id, t the download token, b the audio translation and
        // f the relative file; nulls are sent as "" and every value is URL-encoded.
        return String.format("%s/%s?id=%s&t=%s&b=%s&f=%s",
                AppSettings.getString("webServiceEndpoint"),
                AppSettings.getString("webServiceAudioMethod"),
                NetworkHelper.URLEncodeItem(storeID != null ? storeID : ""),
                NetworkHelper.URLEncodeItem(downloadToken),
                NetworkHelper.URLEncodeItem(request.translation != null ? request.translation : ""),
                NetworkHelper.URLEncodeItem(file));
    }

    private void sendBroadcast(String action, DownloadRequest request, int progress, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(DOWNLOADING_FILE, request.file);
        intent.putExtra(DOWNLOADING_PRODUCT_ID, request.productID);
        intent.putExtra(DOWNLOADING_NAME, request.name);
        intent.putExtra(DOWNLOADING_DISPLAY_NAME, request.displayName);
        intent.putExtra(DOWNLOAD_PROGRESS_VALUE, progress);
        if (message != null) {
            intent.putExtra(DOWNLOADING_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // Finished and failed events leave the notification as it is; the next request updates it,
        // or it is cancelled once the queue is empty.
        if (!ACTION_DOWNLOAD_FINISHED.equals(action) && !ACTION_DOWNLOAD_FAILED.equals(action)) {
            updateNotification(request, progress);
        }
    }

    /**
     * Shows the download under way, when the user setting asks for status notifications.
     */
    private void updateNotification(DownloadRequest request, int progress) {
        if (!UserSettings.getBoolean("showDownloadStatusNotifications")) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // On Android O and later a notification needs a channel; it is created once with low
        // importance and no badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The ongoing 0 to 100 progress bar alerts only the first time, so frequent progress
        // updates make no repeated sound.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(request.displayName)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, progress, false);

        // A failure to post is only logged, so the download itself carries on.
        try {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            _logger.error("Error updating download notification", e);
        }
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
