// Stand-in for the Alvitra platform's ExternalExecutionContext: what a script statement runs with.
package com.alvitra.sef.factory.connection.external;

import com.alvitra.slex.SLSessionData;

public interface ExternalExecutionContext extends ExternalResolveTypeContext {

    Object getCallable();

    Object getValue(Object expression);

    ClassLoader getClassLoader();

    int getFetchSize();

    SLSessionData getSLSessionData();
}
