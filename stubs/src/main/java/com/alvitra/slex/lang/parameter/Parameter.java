// Stand-in for the Alvitra platform's DSL parameter: reads its value from a command.
package com.alvitra.slex.lang.parameter;

import com.alvitra.slex.lang.completion.ScriptCompleter;

public abstract class Parameter {
    private final String name;
    protected ScriptCompleter<?> completer;

    protected Parameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ScriptCompleter<?> getCompleter() {
        return completer;
    }

    /**
     * Reads the parameter at pos, white space first skipped.
     *
     * @return {value start, value end, end of the parameter's text}, or null when it is not there
     */
    public abstract int[] match(String command, int pos);
}
