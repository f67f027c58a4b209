// Stand-in for the Alvitra platform's IdentifierParameter: one word, ended by white space or an excluded delimiter.
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.DSLAction;

public class IdentifierParameter extends Parameter {
    private String excludedDelimiters = "";

    public IdentifierParameter(String name) {
        super(name);
    }

    public IdentifierParameter setExcludedDelimiters(String excludedDelimiters) {
        this.excludedDelimiters = excludedDelimiters;
        return this;
    }

    @Override
    public int[] match(String command, int pos) {
        int start = DSLAction.skipSpaces(command, pos);
        int end = start;
        while (end < command.length() && !Character.isWhitespace(command.charAt(end))
                && excludedDelimiters.indexOf(command.charAt(end)) < 0) {
            end++;
        }
        return end > start ? new int[]{start, end, end} : null;
    }
}
