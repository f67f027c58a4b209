// Stand-in for the Alvitra platform's TypeFactory: the basic script types, number literals, boxing.
package com.alvitra.sef.evtrigger.function.types;

import java.util.Map;

public class TypeFactory {
    public static final Type<String> STRING = new Type<>(String.class, text -> text);
    public static final Type<Integer> INTEGER = new Type<>(Integer.class, Integer::valueOf);
    public static final Type<Long> LONG = new Type<>(Long.class, Long::valueOf);
    public static final Type<Double> DOUBLE = new Type<>(Double.class, Double::valueOf);
    public static final Type<Float> FLOAT = new Type<>(Float.class, Float::valueOf);
    public static final Type<Short> SHORT = new Type<>(Short.class, Short::valueOf);
    public static final Type<Byte> BYTE = new Type<>(Byte.class, Byte::valueOf);
    public static final Type<Boolean> BOOLEAN = new Type<>(Boolean.class, text -> {
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException(text);
        }
        return Boolean.valueOf(text);
    });
    public static final Type<Character> CHARACTER = new Type<>(Character.class, text -> {
        if (text.length() != 1) {
            throw new IllegalArgumentException(text);
        }
        return text.charAt(0);
    });

    private static final Map<Class<?>, Class<?>> PRIMITIVES = Map.of(Integer.class, int.class, Long.class, long.class,
            Double.class, double.class, Float.class, float.class, Short.class, short.class, Byte.class, byte.class,
            Boolean.class, boolean.class, Character.class, char.class);

    private static final Map<Class<?>, Type<?>> BASIC_TYPES = Map.of(int.class, INTEGER, long.class, LONG,
            double.class, DOUBLE, float.class, FLOAT, short.class, SHORT, byte.class, BYTE,
            boolean.class, BOOLEAN, char.class, CHARACTER);

    /** @return the integer, long or double type the text parses as, else null */
    public static Type<?> defineNumberType(String text) {
        if (!text.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
            return null;
        }
        for (Type<?> type : new Type<?>[]{INTEGER, LONG, DOUBLE}) {
            try {
                type.convertValue(text, STRING);
                return type;
            } catch (ValueConversionException ignore) {
                // try the next, wider type
            }
        }
        return null;
    }

    /** @return the type of a primitive, a boxed primitive or String, else null */
    public static Type<?> resolveBasicType(Class<?> clazz) {
        return clazz == String.class ? STRING : BASIC_TYPES.get(unwrapBoxer(clazz));
    }

    /** @return the primitive of a boxed class, any other class unchanged */
    public static Class<?> unwrapBoxer(Class<?> clazz) {
        return PRIMITIVES.getOrDefault(clazz, clazz);
    }
}
