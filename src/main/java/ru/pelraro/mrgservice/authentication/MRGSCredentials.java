/*
 * Result of a successful login: the auth info fixed at construction, plus the user and user id,
 * which stay null until their setters run. VkLoginActivity builds it with the token only.
 */
package ru.pelraro.mrgservice.authentication;

import ru.pelraro.mrgservice.MRGSUser;

public class MRGSCredentials {
    private final MRGSAuthInfo authInfo;
    private MRGSUser user;
    private String userId;

    public MRGSCredentials(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
