// Stand-in for the Alvitra platform's Trace: static log calls over java.util.logging.
package com.alvitra;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Trace {

    private static Logger logger(Object source) {
        return Logger.getLogger(source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName());
    }

    public static void logInfo(Object source, String message) {
        logger(source).info(message);
    }

    public static void logError(Object source, String message) {
        logger(source).severe(message);
    }

    public static void logDebug(Object source, String message) {
        logger(source).fine(message);
    }

    public static boolean isDebugEnabled(Class<?> source) {
        return logger(source).isLoggable(Level.FINE);
    }

    public static void logException(Object source, Throwable exception, boolean withStackTrace) {
        logger(source).log(Level.SEVERE, String.valueOf(exception), withStackTrace ? exception : null);
    }
}
