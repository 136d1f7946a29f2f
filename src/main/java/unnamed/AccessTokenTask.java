/*
 * Exchanges an authorized OAuth request token for an access token on a background thread, saves
 * the new token and secret in the service's preferences, and then either chains a
 * DocumentUploadTask for the same start id or reports failure and stops that start. onPreExecute
 * updates the notification, doInBackground does the network exchange, and onPostExecute picks the
 * next step. The service's consumer must already hold the request token, and params[0] must be the
 * verifier string.
 */
package unnamed;

import android.os.AsyncTask;

import com.melvitor.documentscanner.R;
import com.melvitor.documentscanner.UploadService;

import java.net.URLEncoder;

import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public final class AccessTokenTask extends AsyncTask<Object, Integer, Boolean> {
    private int startId;
    private UploadService service;


    final protected Boolean doInBackground(Object... params) {
        return requestAccessToken(params);
    }

    protected final void onPostExecute(Boolean result) {
        onTokenResult(result);
    }

    /**
     * startId is kept so the final stopSelf, here or in the chained upload, ends only this start
     * request.
     */
    public AccessTokenTask(UploadService originalService, int id) {
        service = originalService;
        startId = id;
    }

    protected final void onPreExecute() {
        super.onPreExecute();
        UploadService.updateNotification(service, true, 15);
    }

    private Boolean requestAccessToken(Object... params) {
        try {
            // The scope and display name are URL-encoded because they are embedded as query
            // parameters of the request-token URL.
            service.provider = new CommonsHttpOAuthProvider("https://www.google.com/accounts/OAuthGetRequestToken?scope="
                    + URLEncoder.encode("https://docs.google.com/feeds/default/private/full", "utf-8")
                    + "&xoauth_displayname="
                    + URLEncoder.encode(service.getString(R.string.appName), "utf-8"),
                    "https://www.google.com/accounts/OAuthGetAccessToken",
                    "https://www.google.com/accounts/OAuthAuthorizeToken");

            service.provider.setOAuth10a(true);
            // Any exception here, including a missing or non-String params[0], makes the task
            // return false.
            service.provider.retrieveAccessToken(service.consumer, (String) params[0]);
        } catch (Throwable th) {
            return false;
        }

        // Reached only on success; commit writes synchronously, which this background thread can
        // afford.
        UploadService.getPrefs(service).edit().putString("token", service.consumer.getToken())
                .putString("secret", service.consumer.getTokenSecret()).commit();

        return true;
    }

    private void onTokenResult(Boolean result) {
        UploadService.stopProgress(service);

        if (result) {
            // false turns off retryOnFail, so a failed upload here gets the plain failure
            // notification rather than another sign-in path.
            new DocumentUploadTask(service, startId).execute(false);
        } else {
            UploadService.updateNotification(service, true, 16);
            service.stopSelf(startId);
        }
        super.onPostExecute(result);
    }
}
