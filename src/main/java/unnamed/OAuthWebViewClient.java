package unnamed;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvitor.documentscanner.UploadActivity;

final class OAuthWebViewClient extends WebViewClient {
    private OAuthLoginTask loginTask;


    OAuthWebViewClient(OAuthLoginTask task) {
        loginTask = task;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean handled = false;

        // Returning true keeps the WebView from loading the callback URL itself; errors while
        // hiding or verifying are swallowed, but the URL still counts as handled.
        if (url != null && url.startsWith("authentication:///")) {
            try {
                UploadActivity.getWebView(loginTask.activity).setVisibility(View.INVISIBLE);

                Uri uri = Uri.parse(url);

                String verifier = uri.getQueryParameter("oauth_verifier");

                UploadActivity.startVerify(loginTask.activity, verifier);
            } catch (Exception ex) {
            }

            handled = true;
        } else {
            handled = super.shouldOverrideUrlLoading(view, url);
        }

        return handled;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        CookieSyncManager.getInstance().sync();
        super.onPageFinished(view, url);
    }
}
