// Stand-in for the Alvitra platform's ParserException.
package com.alvitra.tools.parser;

public class ParserException extends AbstractParserException {

    public ParserException(String message) {
        super(message);
    }
}
