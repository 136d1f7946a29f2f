package unnamed;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpRequest;

/**
 * The OAuth 1.0a consumer: signpost's CommonsHttpOAuthConsumer under the short names the upload
 * code calls.
 */
public final class dD extends CommonsHttpOAuthConsumer {

    public dD(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    /** The token. */
    public final String a() {
        return getToken();
    }

    /** The token secret. */
    public final String b() {
        return getTokenSecret();
    }

    /** Sets the token and its secret. */
    public final void a(String token, String secret) {
        setTokenWithSecret(token, secret);
    }

    /** Signs an HttpClient request in place. */
    public final void a(HttpRequest request) throws Exception {
        sign(request);
    }
}
