// Stand-in for the Alvitra platform's FieldsMethodsAllowedForCompletion: hides the methods Object declares.
package com.alvitra.sef.evtrigger.function.fields;

import java.lang.reflect.Method;

public class FieldsMethodsAllowedForCompletion {

    public static boolean isMethodAllowed(Class<?> clazz, Method method, boolean staticOnly) {
        return method.getDeclaringClass() != Object.class;
    }
}
