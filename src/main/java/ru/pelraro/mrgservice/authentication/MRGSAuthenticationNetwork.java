/*
 * Identifies which social network a session belongs to; VKontakte is the only value.
 */
package ru.pelraro.mrgservice.authentication;

public enum MRGSAuthenticationNetwork {
    MRGSAuthenticationNetworkVKontakte
}
