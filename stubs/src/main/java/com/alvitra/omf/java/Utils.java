// Stand-in for the Alvitra platform's Utils: sleep, and an exception's messages with its causes'.
package com.alvitra.omf.java;

public class Utils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public static String formatException(Throwable exception, String separator) {
        StringBuilder text = new StringBuilder(String.valueOf(exception));
        for (Throwable cause = exception.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            text.append(separator).append("Caused by: ").append(cause);
        }
        return text.toString();
    }
}
