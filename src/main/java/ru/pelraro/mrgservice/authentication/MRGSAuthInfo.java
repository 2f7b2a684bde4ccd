package ru.pelraro.mrgservice.authentication;

/**
 * Keeps the access token, the one part that callers read.
 */
public class MRGSAuthInfo {
    private final String accessToken;

    /**
     * Only the token is kept; network, secret and created are dropped.
     */
    public MRGSAuthInfo(MRGSAuthenticationNetwork network, String accessToken, String secret, long created) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
