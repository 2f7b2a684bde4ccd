/*
 * Contract for friend lists, user lookups and game requests on a social network, answering through
 * the callback types declared here.
 */
package ru.pelraro.mrgservice.social;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication.UserCallback;

public interface MRGSSocial {
    void getFriends(FriendsCallback callback);
    void getUserWithId(String userId, UserCallback callback);
    void getUsersWithId(List<String> userIds, FriendsCallback callback);
    /**
     * This form names no recipients; MRGSVKTest shows the VK implementation answering it, and
     * getGameRequests, with error code 56.
     */
    void sendGameRequest(String title, String message, boolean repeatRequest, GameRequestResultCallback callback);
    void sendGameRequest(String title, String message, boolean repeatRequest, List<String> userIds, GameRequestResultCallback callback);
    void getGameRequests(GameRequestCallback callback);
    void deleteGameRequest(String requestId, GameRequestDeleteCallback callback);

    interface FriendsCallback {
        void onSuccess(List<MRGSUser> friends);
        void onError(MRGSError error);
    }

    /**
     * onSuccess gets the ids the request went to; MRGSVKTest expects the list that was passed in,
     * and an empty list when none were passed.
     */
    interface GameRequestResultCallback {
        void onSuccess(List<String> userIds);
        void onError(MRGSError error);
    }

    interface GameRequestCallback {
        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();
        void onError(MRGSError error);
    }
}
