/*
 * Immutable user record holding id, first and last name and avatar URL as strings. RqUsersInfo
 * fills it from user JSON, where missing names or avatar become empty strings.
 */
package ru.pelraro.mrgservice;

public class MRGSUser {
    private final String userId;
    private final String firstName;
    private final String lastName;
    private final String avatarUrl;

    public MRGSUser(String userId, String firstName, String lastName, String avatarUrl) {
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
    }

    public String userId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
