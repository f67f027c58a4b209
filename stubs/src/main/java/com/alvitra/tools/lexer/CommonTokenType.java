// Stand-in for the Alvitra platform's CommonTokenType: the token types the lexer reads.
package com.alvitra.tools.lexer;

public enum CommonTokenType implements TokenType {
    BUFFER_END("end of text"), LITERAL("literal"), STRING_LITERAL("string literal"),
    DOT("."), COMMA(","), COLON(":"), OPEN_BRACKET("("), CLOSE_BRACKET(")"),
    OPEN_CURLY_BRACKET("{"), CLOSE_CURLY_BRACKET("}"), OPEN_SQUARE_BRACKET("["), CLOSE_SQUARE_BRACKET("]");

    private final String text;

    CommonTokenType(String text) {
        this.text = text;
    }

    static CommonTokenType punctuation(char c) {
        for (CommonTokenType type : values()) {
            if (type.text.length() == 1 && type.text.charAt(0) == c) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return text.length() == 1 ? "'" + text + "'" : text;
    }
}
