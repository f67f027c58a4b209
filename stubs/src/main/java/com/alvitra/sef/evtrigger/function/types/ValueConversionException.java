// Stand-in for the Alvitra platform's ValueConversionException: a value that does not convert to a type.
package com.alvitra.sef.evtrigger.function.types;

public class ValueConversionException extends Exception {

    public ValueConversionException(String message) {
        super(message);
    }
}
