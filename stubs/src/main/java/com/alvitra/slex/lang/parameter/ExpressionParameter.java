// Stand-in for the Alvitra platform's ExpressionParameter: the rest of the command, or a balanced bracketed text
// (its value without the outer brackets).
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLAction;
import com.alvitra.slex.lang.completion.ScriptCompleter;

public class ExpressionParameter extends Parameter {
    private final char open;
    private final char close;
    private boolean toCommandEnd;

    public ExpressionParameter(String name) {
        this(name, '\0', '\0');
        toCommandEnd = true;
    }

    public ExpressionParameter(String name, char open, char close) {
        super(name);
        this.open = open;
        this.close = close;
    }

    public ExpressionParameter setCompleter(ScriptCompleter<?> completer) {
        this.completer = completer;
        return this;
    }

    public ExpressionParameter setEndDelimiterToCommandEnd() {
        toCommandEnd = true;
        return this;
    }

    @Override
    public int[] match(String command, int pos) {
        int start = DSLAction.skipSpaces(command, pos);
        if (toCommandEnd) {
            return new int[]{start, command.stripTrailing().length(), command.length()};
        }
        if (start >= command.length() || command.charAt(start) != open) {
            return null;
        }
        int depth = 1;
        char quote = 0;
        for (int i = start + 1; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == close && --depth == 0) {
                return new int[]{start + 1, i, i + 1};
            } else if (c == open) {
                depth++;
            } else if (c == '\'' || c == '"') {
                quote = c;
            }
        }
        return null;
    }
}
