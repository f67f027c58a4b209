// Stand-in for the Alvitra platform's ParsingException: a statement that cannot be converted.
package com.alvitra.sdo.operation;

public class ParsingException extends Exception {

    public ParsingException(String message) {
        super(message);
    }
}
