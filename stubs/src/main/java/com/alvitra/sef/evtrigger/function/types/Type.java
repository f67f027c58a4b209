// Stand-in for the Alvitra platform's script type: converts a value to its Java class.
package com.alvitra.sef.evtrigger.function.types;

import java.util.function.Function;

public class Type<V> {
    private final Class<V> javaClass;
    private final Function<String, V> parser;

    Type(Class<V> javaClass, Function<String, V> parser) {
        this.javaClass = javaClass;
        this.parser = parser;
    }

    public V convertValue(Object value, Type<?> fromType) throws ValueConversionException {
        if (javaClass.isInstance(value)) {
            return javaClass.cast(value);
        }
        try {
            return parser.apply(String.valueOf(value));
        } catch (RuntimeException ex) {
            throw new ValueConversionException("Cannot convert '" + value + "' to " + javaClass.getSimpleName() + ".");
        }
    }
}
