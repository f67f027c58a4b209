// Stand-in for the Alvitra platform's AbstractParserException: a parser error with its 1-based line and position.
package com.alvitra.tools.parser;

public abstract class AbstractParserException extends Exception {
    private int lineNumber;
    private int positionInLine;

    protected AbstractParserException(String message) {
        super(message);
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getPositionInLine() {
        return positionInLine;
    }

    public void setPositionInLine(int positionInLine) {
        this.positionInLine = positionInLine;
    }
}
