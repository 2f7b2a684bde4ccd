package ru.pelraro.mrgservice;

/**
 * Immutable pair of a numeric code and a message, handed to the library's onError callbacks.
 */
public class MRGSError {
    private final int code;
    private final String message;

    public MRGSError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
