// Stand-in for the Alvitra platform's SemanticLexiconProcessor: runs and completes the commands typed in the console.
package com.alvitra.slex;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.slex.lang.completion.DSLCompletion;

public interface SemanticLexiconProcessor {

    SLResponse invoke(String command, MFSession session, long timeout) throws Exception;

    DSLCompletion complete(String partialCommand, MFSession session);
}
