/*
 * Connects the VK SDK to the service's authentication and social interfaces, keeping the current
 * access token in memory and mirrored in a private preferences file. Every VK.execute call is
 * gated on that token being present and valid. At construction the saved token is restored and
 * checked by fetching the current user; a failed check logs out and raises the external-logout
 * notice, as does the SDK's token-expired hook. Login goes through VkLoginActivity and a proxy
 * that reloads the stored token and attaches the fetched user to the credentials. Errors use code
 * 52 for no login, 55 for SDK failures, and 56 for unsupported features or a missing activity.
 */
package ru.pelraro.mrgservice.vk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.VKTokenExpiredHandler;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.authentication.MRGSAvatarCallback;
import ru.pelraro.mrgservice.authentication.MRGSCredentials;
import ru.pelraro.mrgservice.authentication.MRGSLoginCallback;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.utils.optional.Optional;
import ru.pelraro.mrgservice.vk.requests.RqAvatar;
import ru.pelraro.mrgservice.vk.requests.RqDeleteGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqFriends;
import ru.pelraro.mrgservice.vk.requests.RqFriendsForGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGameRequest;
import ru.pelraro.mrgservice.vk.requests.RqGroup;
import ru.pelraro.mrgservice.vk.requests.RqPostOnWall;
import ru.pelraro.mrgservice.vk.requests.RqUsersInfo;
import ru.pelraro.mrgservice.vk.ui.VkLoginActivity;

public class MRGSVK implements MRGSAuthentication, MRGSSocial {

    /**
     * Preferences file used only for the token, so resetToken can clear the whole file.
     */
    private static final String TOKEN_PREFERENCE_NAME = "com.my.mcsocial.vk.token";

    /**
     * Last instance built by createInstance; null until the first call.
     */
    private static MRGSVK self;

    /**
     * In-memory token that isLoggedIn and getAuthInfo read; empty after logout or when nothing
     * could be restored.
     */
    private Optional<VKAccessToken> optionalToken = Optional.empty();
    private Optional<ExternalLogoutCallback> externalLogoutCallback = Optional.empty();
    /**
     * Set when a logout notice fires with no callback registered, so setOnExternalLogoutCallback
     * can deliver it later instead of losing it.
     */
    private boolean pendingExternalLogout;

    /**
     * Fires on SDK token expiry and goes through the same notice path as a failed startup
     * validation.
     */
    private VKTokenExpiredHandler tokenTracker = new VKTokenExpiredHandler() {
        @Override
        public void onTokenExpired() {
            notifyExternalLogout();
        }
    };


    public MRGSVK() {
        VK.addTokenExpiredHandler(tokenTracker);

        // Restores the saved token before the check below, which reads it through isLoggedIn.
        optionalToken = loadAccessToken();
        if (optionalToken.isPresent()) {
            // A stored token that is already invalid fails here at once with error 52, so
            // MRGSTokenValidation logs out and sets pendingExternalLogout, because no external
            // callback can be registered yet.
            getCurrentUser(new MRGSTokenValidation());
        }
    }

    /**
     * Creating instance
     * @return new instance of MRGSVK
     */
    public static MRGSVK createInstance() {
        // Each call builds a new instance, which again registers the expiry handler and loads and
        // validates the token, and replaces the shared one.
        self = new MRGSVK();
        return self;
    }

    /**
     * Getting instance
     * @return instance of MRGSVK
     */
    public static MRGSVK getInstance() {
        // Logs the error and still returns null when createInstance has not run.
        if (self == null) {
            MRGSLog.error("MRGSVK not initialized!!!");
        }
        return self;
    }

    /**
     * Login user with default scopes.
     * @param callback
     */
    @Override
    public void login(MRGSLoginCallback callback) {
        // Passes an empty scope list instead of null.
        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    /**
     * Login user with scopes.
     * @param scopes Scopes with which we are logging
     */
    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        // The login screen must be launched from the current foreground activity; without one the
        // caller gets error 56 at once, on the calling thread.
        final Activity resultActivity = MRGService.instance().getCurrentActivity();
        if (resultActivity == null) {
            callback.onError(new MRGSError(56,
                    "No activity attached"));
            return;
        }
        // The proxy wraps the caller's callback, so success reaches the caller only after the
        // token reload and the user fetch.
        VkLoginActivity.launchActivityWithScopeForResult(
                resultActivity, scopes, new MRGSLoginCallbackProxy(callback)
        );
    }

    /**
     * Logout user
     */
    @Override
    public void logout() {
        // Clears the SDK session, the in-memory token and the stored token, so the next
        // construction restores nothing.
        VK.logout();
        optionalToken = Optional.empty();
        resetToken();
    }

    @Override
    public boolean isLoggedIn() {
        // A token that is present but no longer valid counts as logged out.
        return optionalToken.isPresent() && optionalToken.get().isValid();
    }

    @Override
    public void setOnExternalLogoutCallback(ExternalLogoutCallback callback) {
        // Only one callback is held; a new one replaces the previous one.
        externalLogoutCallback = Optional.of(callback);

        // Delivers a logout that happened before registration, and only once, because the flag is
        // cleared afterwards.
        if (pendingExternalLogout) {
            callback.onUserLogout(getNetwork());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Returns auth info even for a token that is no longer valid; null only when no token is
        // held.
        return optionalToken.isPresent() ? authInfoFromVkToken(optionalToken.get()) : null;
    }

    /**
     * Getting current user
     * @param callback
     */
    @Override
    public void getCurrentUser(final UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }
        // The VK user id from the token is sent as a decimal string.
        getUserWithId(String.valueOf(optionalToken.get().getUserId()), callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Passes zero for both default dimensions.
        getUserAvatar(user, callback, 0, 0);
    }

    /**
     * Get user's avatar
     * @param user User
     * @param callback Callback for avatar
     */
    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback, int defaultWidth, int defaultHeight) {
        // Unlike the API calls, the avatar fetch does not check login; both outcomes are re-posted
        // to the UI thread.
        new RqAvatar(user.getAvatarUrl()).execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(final Bitmap avatar) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(avatar);
                    }
                });
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    @Override
    public MRGSAuthenticationNetwork getNetwork() {
        return MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte;
    }

    /**
     * Get friends list of the current user.
     * @param callback Callback for friend list
     */
    @Override
    public void getFriends(final FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError( new MRGSError(52,
                    "User not logged in"));
            return;
        }

        // The result is handed to the caller from the SDK callback directly, without the UI-thread
        // hop used for avatars and login.
        VK.execute(new RqFriends(), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void success(List<MRGSUser> result) {
                callback.onSuccess(result);
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }

    /**
     * Get user with provided id
     * @param userId
     * @param callback Call back for result
     */
    @Override
    public void getUserWithId(String userId, final UserCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }

        VK.execute(new RqUsersInfo(userId), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void success(List<MRGSUser> result) {
                // An empty list maps to error 55 "User not found"; otherwise only the first entry
                // is used.
                if (result.isEmpty()) {
                    callback.onError(new MRGSError(55, "User not found"));
                } else {
                    callback.onSuccess(result.get(0));
                }
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }

    /**
     * Get users with provided id
     * @param userIds
     * @param callback Call back for result
     */
    @Override
    public void getUsersWithId(List<String> userIds, final FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }

        // Same users request as getUserWithId, given a list of ids, and the whole result list is
        // returned.
        VK.execute(new RqUsersInfo(userIds), new VKApiCallback<List<MRGSUser>>() {
            @Override
            public void success(List<MRGSUser> result) {
                callback.onSuccess(result);
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }

    /**
     * Sending game request to all. Not supported in VK.
     * @param title Title of the request.
     * @param message Message of the request.
     * @param repeatRequest Should we repeat request or not?
     * @param callback Callback for the result
     */
    @Override
    public void sendGameRequest(String title, String message, boolean repeatRequest, final GameRequestResultCallback callback) {
        // Fails with 56 on every call, before any login check.
        callback.onError(new MRGSError(56,"Not supported in VK"));
    }

    /**
     * Sending request to the friends
     * @param title
     * @param message
     * @param repeatRequest
     * @param userIds
     * @param callback
     */
    @Override
    public void sendGameRequest(String title, String message, boolean repeatRequest, final List<String> userIds, final GameRequestResultCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }

        VK.execute(new RqGameRequest(userIds, message, repeatRequest), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer result) {
                // Reports back the ids that were passed in; the integer the server returned is
                // dropped.
                callback.onSuccess(userIds);
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }

    /**
     * Getting game requests. Not supported in VK.
     * @param callback Callback for result
     */
    @Override
    public void getGameRequests(final GameRequestCallback callback) {
        callback.onError(new MRGSError(56,"Not supported in VK"));
    }

    /**
     * Deleting game request.
     * @param requestId Id of the request;
     * @param callback
     */
    @Override
    public void deleteGameRequest(String requestId, final GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }

        // Success carries no data to the caller; the server's integer is discarded.
        VK.execute(new RqDeleteGameRequest(), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer result) {
                callback.onSuccess();
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }

    /**
     * Post on VK wall
     * @param wall
     * @param callback
     */
    public void postOnWall(MRGSVKPostOnWall wall, final MRGSPostOnWallCallback callback){
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }

        VK.execute(new RqPostOnWall(wall), new VKApiCallback<Integer>() {
            @Override
            public void success(Integer result) {
                // Hands the caller the integer the wall-post request returned.
                callback.onSuccess(result);
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }

    public static ArrayList<VKScope> getScopesByNames(List<String> names) {
        // The name-to-scope table is rebuilt on every call.
        HashMap<String, VKScope> scopesByName = MRGSMap.mapOf(
                "notify", VKScope.NOTIFY,
                "friends", VKScope.FRIENDS,
                "photos", VKScope.PHOTOS,
                "audio", VKScope.AUDIO,
                "video", VKScope.VIDEO,
                "docs", VKScope.DOCS,
                "notes", VKScope.NOTES,
                "pages", VKScope.PAGES,
                "status", VKScope.STATUS,
                "wall", VKScope.WALL,
                "groups", VKScope.GROUPS,
                "messages", VKScope.MESSAGES,
                "notifications", VKScope.NOTIFICATIONS,
                "stats", VKScope.STATS,
                "ads", VKScope.ADS,
                "offline", VKScope.OFFLINE,
                "email", VKScope.EMAIL,
                "market", VKScope.MARKET
        );

        // A null names list gives an empty result list.
        ArrayList<VKScope> resultedScopes = new ArrayList<>(names != null ? names.size(): 0);
        if (scopesByName != null && names != null ) {
            for(String name: names) {
                // Names absent from the table are skipped, while order and duplicates are kept:
                // ["wall", "foo", "wall"] gives [WALL, WALL].
                VKScope scope = scopesByName.get(name);
                if (scope != null) {
                    resultedScopes.add(scope);
                }
            }
        }
        return resultedScopes;
    }

    public static MRGSAuthInfo authInfoFromVkToken(VKAccessToken token) {
        // Built from the token's access token, secret and creation value; the user id is not
        // included.
        return new MRGSAuthInfo(
                MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte,
                token.getAccessToken(),
                token.getSecret(),
                token.getCreated());
    }


    // Storing token
    //
    public static void saveAccessToken(VKAccessToken token) {
        // Without an application context the token is silently not saved.
        Context ctx = MRGService.getAppContext();
        if (ctx != null) {
            SharedPreferences preferences = ctx.getSharedPreferences(TOKEN_PREFERENCE_NAME,
                    Context.MODE_PRIVATE);
            token.save(preferences);
        }
    }

    public static Optional<VKAccessToken> loadAccessToken() {
        Context ctx = MRGService.getAppContext();
        if (ctx != null) {
            SharedPreferences preferences = ctx.getSharedPreferences(TOKEN_PREFERENCE_NAME,
                    Context.MODE_PRIVATE);
            try {
                // Any failure while restoring becomes an empty Optional, so the constructor treats
                // it as logged out and skips validation.
                return Optional.of(VKAccessToken.Companion.restore(preferences));
            } catch (Exception e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    public static void resetToken() {
        Context ctx = MRGService.getAppContext();
        if (ctx != null) {
            SharedPreferences preferences = ctx.getSharedPreferences(TOKEN_PREFERENCE_NAME,
                    Context.MODE_PRIVATE);
            if (preferences == null) {
                return;
            }
            // Stops quietly if the preferences or the editor are unavailable.
            SharedPreferences.Editor editor = preferences.edit();
            if (editor == null) {
                return;
            }
            // clear removes every key in the token file; apply writes asynchronously.
            editor.clear().apply();
        }
    }

    private void notifyExternalLogout() {
        // A registered callback hears the logout at once; otherwise the notice waits in
        // pendingExternalLogout.
        if (externalLogoutCallback.isPresent()) {
            externalLogoutCallback.get().onUserLogout(getNetwork());
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * Getting social's sdk name
     * @return Social SDK name
     */
    public static String getSdkName() {
        return "VKontakte";
    }

    /**
     * A non-static inner class, so it updates the enclosing instance's optionalToken and calls its
     * getCurrentUser.
     */
    private class MRGSLoginCallbackProxy implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        MRGSLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(final MRGSCredentials credentials) {
            // Reload the freshly saved token before requesting the current user
            optionalToken = loadAccessToken();

            // Runs on the reloaded token; if that token is missing or invalid, the caller receives
            // error 52 on the UI thread instead of success.
            getCurrentUser(new UserCallback() {
                @Override
                public void onSuccess(MRGSUser user) {
                    // Credentials are completed with the user and user id before they are
                    // delivered on the UI thread.
                    credentials.setUser(user);
                    credentials.setUserId(user.userId());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(credentials);
                        }
                    });
                }

                @Override
                public void onError(final MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(error);
                        }
                    });
                }
            });
        }

        @Override
        public void onError(final MRGSError error) {
            // Login failures are forwarded unchanged, on the UI thread.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Used only by the constructor's startup check; success needs no action.
     */
    private class MRGSTokenValidation implements UserCallback {
        @Override
        public void onSuccess(MRGSUser user) {

        }

        @Override
        public void onError(MRGSError error) {
            // Logging out first makes isLoggedIn false before the external callback runs.
            logout();
            notifyExternalLogout();
        }
    }

    /**
     * Receives the integer returned by the wall-post request, or an error.
     */
    public interface MRGSPostOnWallCallback {
        void onSuccess(int postId);
        void onError(MRGSError error);
    }

    /**
     * Receives friend ids as integers for invites and game requests.
     */
    public interface MRGSUserIdsCallback {
        void onSuccess(List<Integer> userIds);
        void onError(MRGSError error);
    }

    /**
     * Receives the boolean result of a group membership, join or leave request.
     */
    public interface MRGSGroupCallback {
        void onSuccess(boolean result);
        void onError(MRGSError error);
    }

    /**
     * Non-static inner class, so creating one needs an MRGSVK instance; its fields are handed to
     * RqPostOnWall through postOnWall.
     */
    public class MRGSVKPostOnWall {
        private String message;
        private String userId;
        private List<String> photoUris;
        private boolean friendsOnly;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public List<String> getPhotoUris() {
            return photoUris;
        }

        public void setPhotoUris(List<String> photoUris) {
            this.photoUris = photoUris;
        }

        public boolean isFriendsOnly() {
            return friendsOnly;
        }

        public void setFriendsOnly(boolean friendsOnly) {
            this.friendsOnly = friendsOnly;
        }
    }

    public void getFriendsForInvite(final MRGSUserIdsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }

        // Uses the invite form of the friends request; ids come back unchanged.
        VK.execute(RqFriendsForGameRequest.forInvite(), new VKApiCallback<List<Integer>>() {
            @Override
            public void success(List<Integer> result) {
                callback.onSuccess(result);
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }

    public void getFriendsForGameRequest(final MRGSUserIdsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }

        // Uses the game-request form of the same friends request.
        VK.execute(RqFriendsForGameRequest.forRequest(), new VKApiCallback<List<Integer>>() {
            @Override
            public void success(List<Integer> result) {
                callback.onSuccess(result);
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }

    /**
     * The three group methods differ only in the request they build and share executeGroupRequest.
     */
    public void isGroupMember(String groupUrl, final MRGSGroupCallback callback) {
        executeGroupRequest(RqGroup.isGroupMember(groupUrl), callback);
    }

    public void joinGroup(String groupUrl, final MRGSGroupCallback callback) {
        executeGroupRequest(RqGroup.joinGroup(groupUrl), callback);
    }

    public void leaveGroup(String groupUrl, final MRGSGroupCallback callback) {
        executeGroupRequest(RqGroup.leaveGroup(groupUrl), callback);
    }

    /**
     * Shared login check and error mapping for the group requests; the Boolean result is passed on
     * unboxed.
     */
    private void executeGroupRequest(RqGroup request, final MRGSGroupCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(new MRGSError(52,
                    "User not logged in"));
            return;
        }

        VK.execute(request, new VKApiCallback<Boolean>() {
            @Override
            public void success(Boolean result) {
                callback.onSuccess(result);
            }

            @Override
            public void fail(Exception error) {
                callback.onError(new MRGSError(55, error.getMessage()));
            }
        });
    }
}
