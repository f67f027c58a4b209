// Stand-in for the Alvitra platform's AbstractParser: its lexer, parser errors at the current token, complete mode.
package com.alvitra.tools.parser;

import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.tools.lexer.BufferUtils;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.TokenType;

import java.util.Arrays;

public abstract class AbstractParser<T extends TokenType> {
    protected final Lexer<T> lexer;
    protected boolean isCompleteMode;

    protected AbstractParser(Class<T> tokenTypes) throws ParserException {
        lexer = LexerFactory.createLexer(tokenTypes);
    }

    protected ParserException unexpectedToken(Object[] expected) {
        String found = lexer.getCurrentToken() == null || lexer.isCurrentToken(CommonTokenType.BUFFER_END)
                ? "end of text" : "'" + lexer.getCurrentToken().getValue() + "'";
        String expectedText = Arrays.toString(expected);
        return parserException("Unexpected " + found + ". Expected: " + expectedText.substring(1, expectedText.length() - 1) + ".");
    }

    protected ParserException parserException(String message) {
        ParserException exception = new ParserException(message);
        BufferUtils.setLineAndPositions(exception, lexer.getBuffer(), lexer.getCurrentTokenPosition());
        return exception;
    }

    public DSLCompletion complete(String text) {
        isCompleteMode = true;
        try {
            onComplete(text);
            return null;
        } catch (ParserException exception) {
            return new DSLCompletion(exception);
        } finally {
            isCompleteMode = false;
        }
    }

    protected abstract void onComplete(String text) throws ParserException;
}
