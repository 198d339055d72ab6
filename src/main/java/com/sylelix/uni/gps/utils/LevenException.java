package com.sylelix.uni.gps.utils;

/**
 * A failure with the code that its reply to JavaScript carries.
 */
public class LevenException extends Exception {
    private final int code;

    public LevenException(ErrorEnum error, String message) {
        this(error.getCode(), message);
    }

    /**
     * A failure with the generic failure code.
     */
    public LevenException(String message) {
        this(ResultJsonObject.FAILED, message);
    }

    public LevenException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
