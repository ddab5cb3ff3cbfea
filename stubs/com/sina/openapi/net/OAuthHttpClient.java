// Stand-in for the service maker's Open API client (no registry serves it): holds the token pair
// of a signed-in account and signs in against the in-process service.
package com.sina.openapi.net;

import com.sina.openapi.Service;

import java.io.IOException;

public class OAuthHttpClient {

    private final String token, tokenSecret;

    public OAuthHttpClient(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public String getToken() {
        return token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    /**
     * Signs in; the first sign-in of a name opens that account. Fills tokenHolder[0] with the
     * token and tokenHolder[1] with its secret.
     */
    public static void login(String name, String password, String[] tokenHolder) throws IOException {
        String[] pair = Service.login(name, password);
        tokenHolder[0] = pair[0];
        tokenHolder[1] = pair[1];
    }
}
