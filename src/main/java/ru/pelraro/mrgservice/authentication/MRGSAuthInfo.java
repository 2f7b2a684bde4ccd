package ru.pelraro.mrgservice.authentication;

public class MRGSAuthInfo {
    private final MRGSAuthenticationNetwork network;
    private final String accessToken;
    private final String secret;
    private final long created;

    public MRGSAuthInfo(MRGSAuthenticationNetwork network, String accessToken, String secret, long created) {
        this.network = network;
        this.accessToken = accessToken;
        this.secret = secret;
        this.created = created;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
