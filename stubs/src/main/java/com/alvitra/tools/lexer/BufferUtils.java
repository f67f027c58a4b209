// Stand-in for the Alvitra platform's BufferUtils: converts between an offset in a text and its line and position.
package com.alvitra.tools.lexer;

import com.alvitra.tools.parser.AbstractParserException;

public class BufferUtils {

    /**
     * @param line           1-based line
     * @param positionInLine 0-based position in the line
     * @return the offset in the text
     */
    public static int getAbsolutePosition(String text, int line, int positionInLine) {
        int offset = 0;
        for (int i = 1; i < line; i++) {
            offset = text.indexOf('\n', offset) + 1;
        }
        return offset + positionInLine;
    }

    /** Sets the exception's 1-based line and position of the offset in the text. */
    public static void setLineAndPositions(AbstractParserException exception, String text, int offset) {
        int lineStart = text.lastIndexOf('\n', offset - 1) + 1;
        exception.setLineNumber((int) text.substring(0, lineStart).chars().filter(c -> c == '\n').count() + 1);
        exception.setPositionInLine(offset - lineStart + 1);
    }
}
