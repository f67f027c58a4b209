// Stand-in for the Alvitra platform's lexer token: its type and value.
package com.alvitra.tools.lexer;

public class Token {
    private final TokenType type;
    private final String value;

    Token(TokenType type, String value) {
        this.type = type;
        this.value = value;
    }

    public TokenType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
