// Stand-in for the Alvitra platform's lexer: reads punctuation, quoted strings and literals after white space.
package com.alvitra.tools.lexer;

public class Lexer<T extends TokenType> {
    private String buffer = "";
    private int tokenPosition;
    private int position;
    private Token currentToken;

    public void reset(String text) {
        buffer = text;
        rewind(0);
    }

    public String getBuffer() {
        return buffer;
    }

    public Token readToken() throws LexerException {
        int start = position;
        while (start < buffer.length() && Character.isWhitespace(buffer.charAt(start))) {
            start++;
        }
        tokenPosition = start;
        if (start >= buffer.length()) {
            position = start;
            return currentToken = new Token(CommonTokenType.BUFFER_END, "");
        }
        char c = buffer.charAt(start);
        CommonTokenType punctuation = CommonTokenType.punctuation(c);
        if (punctuation != null) {
            position = start + 1;
            return currentToken = new Token(punctuation, String.valueOf(c));
        }
        if (c == '\'' || c == '"') {
            StringBuilder value = new StringBuilder();
            for (int i = start + 1; i < buffer.length(); i++) {
                char ch = buffer.charAt(i);
                if (ch == c) {
                    position = i + 1;
                    return currentToken = new Token(CommonTokenType.STRING_LITERAL, value.toString());
                }
                if (ch == '\\' && i + 1 < buffer.length()) {
                    ch = buffer.charAt(++i);
                }
                value.append(ch);
            }
            throw new LexerException("Unterminated string literal.");
        }
        int end = start;
        while (end < buffer.length()) {
            char ch = buffer.charAt(end);
            boolean dotInNumber = ch == '.' && end > start && Character.isDigit(buffer.charAt(end - 1))
                    && end + 1 < buffer.length() && Character.isDigit(buffer.charAt(end + 1));
            if (!dotInNumber && (Character.isWhitespace(ch) || ch == '\'' || ch == '"'
                    || CommonTokenType.punctuation(ch) != null)) {
                break;
            }
            end++;
        }
        position = end;
        return currentToken = new Token(CommonTokenType.LITERAL, buffer.substring(start, end));
    }

    public Token readToken(TokenType type) throws LexerException {
        readToken();
        if (!isCurrentToken(type)) {
            throw new LexerException("Expected " + type + " but found '" + currentToken.getValue() + "'.");
        }
        return currentToken;
    }

    public Token readToken(String value) throws LexerException {
        readToken();
        if (!currentToken.getValue().equals(value)) {
            throw new LexerException("Expected '" + value + "' but found '" + currentToken.getValue() + "'.");
        }
        return currentToken;
    }

    public boolean isCurrentToken(TokenType type) {
        return currentToken != null && currentToken.getType() == type;
    }

    public Token getCurrentToken() {
        return currentToken;
    }

    public int getCurrentTokenPosition() {
        return tokenPosition;
    }

    public int getCurrentPosition() {
        return position;
    }

    public void rewind(int pos) {
        tokenPosition = pos;
        position = pos;
        currentToken = null;
    }

    public void skipSpaces() {
        while (position < buffer.length() && Character.isWhitespace(buffer.charAt(position))) {
            position++;
        }
    }

    public String substring(int from, int to) {
        return buffer.substring(from, to);
    }
}
