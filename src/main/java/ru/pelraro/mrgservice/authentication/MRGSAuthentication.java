/*
 * Contract for one network's login session: starting a login with default or chosen scopes, ending
 * it, reading the token and the current user, and fetching avatars. Results come back through
 * callbacks, and ExternalLogoutCallback reports a session that ended without the caller's logout.
 */
package ru.pelraro.mrgservice.authentication;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;

public interface MRGSAuthentication {
    void login(MRGSLoginCallback callback);
    void loginWithScopes(List<String> scopes, MRGSLoginCallback callback);
    void logout();
    boolean isLoggedIn();
    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);
    MRGSAuthInfo getAuthInfo();
    void getCurrentUser(UserCallback callback);
    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);
    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int defaultWidth, int defaultHeight);
    MRGSAuthenticationNetwork getNetwork();

    interface UserCallback {
        void onSuccess(MRGSUser user);
        void onError(MRGSError error);
    }

    interface ExternalLogoutCallback {
        void onUserLogout(MRGSAuthenticationNetwork network);
    }
}
