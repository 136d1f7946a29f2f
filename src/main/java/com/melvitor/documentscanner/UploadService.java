package com.melvitor.documentscanner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import unnamed.AccessTokenTask;
import unnamed.AppUtils;
import unnamed.DocumentUploadTask;

/**
 * Takes over from UploadActivity: ACTION_VERIFY exchanges the verifier for an access token and
 * then uploads, ACTION_UPLOAD uploads with the stored token. Notification 3001 shows the progress
 * and then the outcome; tapping the outcome replays EXTRA_RESULT into PDFManageActivity, or reopens
 * UploadActivity with EXTRA_REAUTHENTICATE when a new sign-in is needed.
 */
public class UploadService extends Service {

    public CommonsHttpOAuthProvider provider;
    public CommonsHttpOAuthConsumer consumer;

    /** The latest start request; UploadActivity copied its extras into it. */
    private Intent request;
    private Notification notification;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        request = intent;
        // The stored pair: the request token after a sign-in, the access token afterwards.
        consumer = new CommonsHttpOAuthConsumer("anonymous", "anonymous");
        consumer.setTokenWithSecret(getPrefs(this).getString("token", ""), getPrefs(this).getString("secret", ""));

        if ("com.melvitor.documentscanner.ACTION_VERIFY".equals(intent.getAction())) {
            new AccessTokenTask(this, startId).execute(
                    intent.getStringExtra("com.melvitor.documentscanner.EXTRA_VERIFY"));
        } else {
            // retry on: a failure with the stored token asks for a new sign-in
            new DocumentUploadTask(this, startId).execute(true);
        }
        return START_NOT_STICKY;
    }

    public static SharedPreferences getPrefs(UploadService service) {
        return service.getSharedPreferences("authentication_google", Context.MODE_PRIVATE);
    }

    public static boolean isOcrEnabled(UploadService service) {
        return service.request.getBooleanExtra("com.melvitor.documentscanner.EXTRA_OCR", false);
    }

    public static String getDocumentName(UploadService service) {
        return service.request.getStringExtra("com.melvitor.documentscanner.EXTRA_DOCUMENT_NAME");
    }

    public static String getFilePath(UploadService service) {
        return service.request.getStringExtra("com.melvitor.documentscanner.EXTRA_FILENAME");
    }

    public static Notification getNotification(UploadService service) {
        return service.notification;
    }

    public static NotificationManager getNotificationManager(UploadService service) {
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Ends the progress notification; progress reported after this is dropped. */
    public static void stopProgress(UploadService service) {
        service.notification = null;
        getNotificationManager(service).cancel(3001);
    }

    /**
     * Posts notification 3001. Result 15 is work in progress (signIn: the token exchange, else the
     * upload); any other result is the outcome, and with signIn set it asks for a new sign-in.
     */
    public static void updateNotification(UploadService service, boolean signIn, int result) {
        final Intent intent;
        if (signIn && result != 15) {
            intent = new Intent(service, UploadActivity.class).putExtras(service.request)
                    .putExtra("com.melvitor.documentscanner.EXTRA_REAUTHENTICATE", true);
        } else {
            intent = new Intent(service, PDFManageActivity.class)
                    .putExtra("com.melvitor.documentscanner.EXTRA_NAME", getDocumentName(service))
                    .putExtra("com.melvitor.documentscanner.EXTRA_RESULT", result);
        }
        final String text = result == 15
                ? service.getString(signIn ? R.string.waiting_for_verify : R.string.upload_pending)
                : result == -1 ? service.getString(R.string.upload_success)
                : result == 3 ? service.getString(R.string.clear_data_message)
                : signIn ? AppUtils.getFormattedString(service.getResources(), R.string.verify_failed_message)
                : service.getString(R.string.upload_failed_message);

        final Notification n = new Notification(R.drawable.quick_create_icon, text,
                System.currentTimeMillis());
        n.contentIntent = PendingIntent.getActivity(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        n.contentView = new RemoteViews(service.getPackageName(), R.layout.upload_notification);
        n.contentView.setTextViewText(R.id.notification_text, text);
        if (result == 15) {
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            n.contentView.setProgressBar(R.id.progressBar, 100, 0, signIn);
        } else {
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.contentView.setViewVisibility(R.id.progressBar, View.GONE);
        }
        service.notification = n;
        getNotificationManager(service).notify(3001, n);
    }

    public static String readBody(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity());
    }
}
