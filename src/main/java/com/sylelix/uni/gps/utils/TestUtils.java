package com.sylelix.uni.gps.utils;

public class TestUtils {
    /**
     * Every module method calls this first, inside its try, so a LevenException thrown here reaches
     * JavaScript as a failure. No rule is given for it yet.
     */
    public static void isTest() throws LevenException {
    }
}
