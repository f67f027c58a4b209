// Stand-in for the Alvitra platform's DSLProvider: the operations a lexicon processor offers.
package com.alvitra.slex;

import com.alvitra.slex.lang.AbstractDSLOperation;

import java.util.List;

public interface DSLProvider {

    List<AbstractDSLOperation<?>> getOperations();
}
