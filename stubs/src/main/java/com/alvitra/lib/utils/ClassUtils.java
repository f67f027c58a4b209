// Stand-in for the Alvitra platform's ClassUtils: loads a class by name from a class loader.
package com.alvitra.lib.utils;

public class ClassUtils {

    public static Class<?> loadClass(String className, ClassLoader classLoader) throws ClassNotFoundException {
        return Class.forName(className, true, classLoader);
    }
}
