// Stand-in for the Alvitra platform's ParserCompletionException: carries a parser's completion out of parse().
package com.alvitra.tools.parser;

import com.alvitra.slex.lang.completion.DSLCompletion;

public class ParserCompletionException extends ParserException {
    private final DSLCompletion completion;

    public ParserCompletionException(DSLCompletion completion) {
        super("Completion");
        this.completion = completion;
    }

    public DSLCompletion getCompletion() {
        return completion;
    }
}
