/*
 * Every method has an empty body, so log calls across the app produce no output and cost only
 * building their arguments.
 */
package com.ai.poker.logic;

/**
 * Static logging facade; logging output is disabled.
 */
public class Logger {
    public static void i(String tag, String string) {
    }

    public static void e(String tag, String string) {
    }

    public static void d(String tag, String string) {
    }

    public static void v(String tag, String string) {
    }

    public static void w(String tag, String string) {
    }
}
