// Stand-in for the Alvitra platform's ScriptCompleter: completes a parameter's text.
package com.alvitra.slex.lang.completion;

import com.alvitra.slex.MFSession;

public interface ScriptCompleter<S> {

    DSLCompletion complete(String script, String postCaretScript, S callable, MFSession session);
}
