// Stand-in for the Alvitra platform's LexerFactory: makes the lexer of a parser.
package com.alvitra.tools.lexer;

public class LexerFactory {

    /** The token types of a parser that reads only the common ones. */
    public enum DummyTokenType implements TokenType {
    }

    public static <T extends TokenType> Lexer<T> createLexer(Class<T> tokenTypes) {
        return new Lexer<>();
    }
}
