/*
 * Uploads the PDF at the service's file path as a new document through a signed HTTP POST on a
 * background thread, shows progress in the service's notification, then stops that service start.
 * The request body is wrapped in ProgressHttpEntity, whose stream calls publishUploadProgress, and
 * onProgressUpdate then redraws the notification on the UI thread. doInBackground returns a result
 * code that finishUpload turns into a notification. The single Boolean passed to execute sets
 * retryOnFail, and service.consumer must already hold an access token.
 */
package unnamed;

import android.os.AsyncTask;

import com.melvitor.documentscanner.R;
import com.melvitor.documentscanner.UploadService;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class DocumentUploadTask extends AsyncTask<Boolean, Integer, Integer> {

    UploadService service;
    /**
     * Decides how finishUpload reports a code-1 failure; it is overwritten from params[0] at the
     * start of every run.
     */
    private boolean retryOnFail = true;
    private int startId;

    @Override
    final protected Integer doInBackground(Boolean... params) {
        return uploadFile(params);
    }

    @Override
    protected final void onPostExecute(Integer result) {
        finishUpload(result);
    }

    @Override
    protected final void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    public DocumentUploadTask(UploadService originalService, int id) {
        service = originalService;
        startId = id;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        UploadService.updateNotification(service, false, 15);
    }

    // lets the upload stream report progress from outside the task
    void publishUploadProgress(Integer... progress) {
        publishProgress(progress);
    }

    /**
     * Sets the progress bar in the notification's custom view, out of 100, and re-posts it under
     * id 3001. Nothing happens when there is no notification or no content view.
     */
    private void updateProgress(Integer... progress) {
        if (UploadService.getNotification(service) != null) {
            if (UploadService.getNotification(service).contentView != null) {
                UploadService.getNotification(service).contentView.setProgressBar(
                        R.id.progressBar, 100, progress[0], false);
                UploadService.getNotificationManager(service).notify(3001,
                        UploadService.getNotification(service));
            }
        }
        super.onProgressUpdate(progress);
    }


    /**
     * Result codes: -1 for 200 or 201, 3 when OCR is on and the response body contains
     * "InvalidEntryException", and 1 for any other status or for an exception, which is logged
     * without a toast.
     */
    private Integer uploadFile(Boolean... params) {
        Integer result;
        retryOnFail = params[0];

        try {
            // The OCR flag travels as a query parameter, and the Slug header carries the
            // URL-encoded document name.
            HttpPost post = new HttpPost("https://docs.google.com/feeds/default/private/full?ocr=" + UploadService.isOcrEnabled(service));
            post.addHeader("GData-Version", "3.0");
            post.addHeader("Slug", URLEncoder.encode(UploadService.getDocumentName(service), "utf-8"));

            ProgressHttpEntity pe = new ProgressHttpEntity(
                    this,
                    new FileEntity(new File(UploadService.getFilePath(service)), "application/pdf"));

            post.setEntity(pe);

            // Signed only after the URL, headers and entity are set, so the OAuth authorization
            // applies to the finished request.
            service.consumer.sign(post);

            HttpResponse response = new DefaultHttpClient().execute(post);

            int responseCode = response.getStatusLine().getStatusCode();

            if (responseCode == HttpStatus.SC_CREATED || responseCode == HttpStatus.SC_OK) {
                result = -1;
            } else if (UploadService.isOcrEnabled(service)
                    && UploadService.readBody(response).contains("InvalidEntryException")) {
                result = 3;
            } else {
                result = 1;
            }
        } catch (Throwable th) {
            AppUtils.logError(service, th, false);
            result = 1;
        }
        return result;
    }

    /**
     * Ends the progress display, maps the code to a notification, and always calls
     * stopSelf(startId), whatever the outcome.
     */
    private void finishUpload(Integer result) {
        UploadService.stopProgress(service);

        switch (result) {
            case -1:
                UploadService.updateNotification(service, false, -1);
                break;
            case 1:
                // A code-1 failure with retryOnFail set gets the true-flag notification 16;
                // without it, the false-flag notification with code 1. Code 3 falls to the default
                // branch and passes through unchanged.
                if (retryOnFail) {
                    UploadService.updateNotification(service, true, 16);
                } else {
                    UploadService.updateNotification(service, false, result);
                }
                break;
            default:
                UploadService.updateNotification(service, false, result);
        }
        service.stopSelf(startId);
        super.onPostExecute(result);
    }
}
