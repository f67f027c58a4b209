// Stand-in for the Alvitra platform's LexerException: a token that is not the one expected.
package com.alvitra.tools.lexer;

public class LexerException extends Exception {

    public LexerException(String message) {
        super(message);
    }
}
