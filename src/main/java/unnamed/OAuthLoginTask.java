package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.melvitor.documentscanner.R;
import com.melvitor.documentscanner.UploadActivity;

import java.net.URLEncoder;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Runs the OAuth request-token step off the main thread and, when a sign-in is needed, shows the
 * authorization page in the activity's web view.
 */
public final class OAuthLoginTask extends AsyncTask<Boolean, Integer, Boolean> {
    UploadActivity activity;

    final protected Boolean doInBackground(Boolean... params) {
        return authorize(params);
    }

    protected final void onPostExecute(Boolean result) {
        handleAuthResult(result);
    }

    private OAuthLoginTask(UploadActivity originalActivity) {
        activity = originalActivity;
    }

    /**
     * The byte argument is ignored; this constructor only gives public access to the private one.
     */
    public OAuthLoginTask(UploadActivity originalActivity, byte marker) {
        this(originalActivity);
    }

    private Boolean authorize(Boolean... force) {
        boolean needLogin = false;
        try {
            activity.consumer = new CommonsHttpOAuthConsumer("anonymous", "anonymous");
            activity.provider = new CommonsHttpOAuthProvider("https://www.google.com/accounts/OAuthGetRequestToken?scope="
                    + URLEncoder.encode("https://docs.google.com/feeds/default/private/full", "utf-8")
                    + "&xoauth_displayname="
                    + URLEncoder.encode(activity.getString(R.string.appName), "utf-8"),
                    "https://www.google.com/accounts/OAuthGetAccessToken",
                    "https://www.google.com/accounts/OAuthAuthorizeToken");

            // A sign-in is needed when the caller forces one or no token is stored yet. force must
            // hold at least one element, and a null first element throws inside the try, which
            // yields null.
            needLogin = (force[0] == true || TextUtils.isEmpty(UploadActivity.getAuthPrefs(activity).getString("token", null)));

            if (needLogin) {
                activity.authUrl = activity.provider.retrieveRequestToken(activity.consumer, "authentication:///");

                // The pair is saved under the same keys the else branch reads back.
                UploadActivity.getAuthPrefs(activity).edit().putString("token", activity.consumer.getToken())
                        .putString("secret", activity.consumer.getTokenSecret()).commit();
            } else {
                activity.consumer.setTokenWithSecret(UploadActivity.getAuthPrefs(activity).getString("token", ""), UploadActivity.getAuthPrefs(activity).getString("secret", ""));
            }
        } catch (Throwable e) {
            // Any failure, including encoding or network errors, reports null: there is no page to
            // sign in on.
            return null;
        }

        return needLogin;
    }

    private void handleAuthResult(Boolean needAuth) {
        // false, returned when a stored token was reused, starts the upload rather than the web
        // view; null, after a failure, shows the sign-in error.
        if (needAuth == null) {
            UploadActivity.showDialogSafely(activity, 2);
        } else if (needAuth) {
            UploadActivity.getWebView(activity).getSettings().setJavaScriptEnabled(true);
            UploadActivity.getWebView(activity).setVisibility(View.VISIBLE);
            UploadActivity.getWebView(activity).setWebViewClient(new OAuthWebViewClient(this));
            // The step is set before loadUrl, so the activity is already in step 2 when the page
            // starts loading.
            UploadActivity.setStep(activity, 2);
            UploadActivity.getWebView(activity).loadUrl(activity.authUrl);
        } else {
            UploadActivity.startUpload(activity);
        }
        super.onPostExecute(needAuth);
    }
}
