package unnamed;

import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * The OAuth 1.0a service provider: signpost's CommonsHttpOAuthProvider under the short names the
 * upload code calls.
 */
public final class dE extends CommonsHttpOAuthProvider {

    public dE(String requestTokenUrl, String accessTokenUrl, String authorizeUrl) {
        super(requestTokenUrl, accessTokenUrl, authorizeUrl);
    }

    /** Sets whether the provider speaks OAuth 1.0a (the verifier is then sent). */
    public final void a(boolean oauth10a) {
        setOAuth10a(oauth10a);
    }

    /** Fetches a request token into the consumer and returns the authorize URL. */
    public final String a(dD consumer, String callbackUrl) throws Exception {
        return retrieveRequestToken(consumer, callbackUrl);
    }

    /** Exchanges the consumer's request token and the verifier for an access token. */
    public final void b(dD consumer, String verifier) throws Exception {
        retrieveAccessToken(consumer, verifier);
    }
}
