// Stand-in for the Alvitra platform's AbstractFactoryConnectionService: init() runs onInit(), hands out the DSL component.
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.slex.DSLComponent;

public abstract class AbstractFactoryConnectionService implements FactoryConnectionService {

    @Override
    public void init() throws Exception {
        onInit();
    }

    protected abstract void onInit() throws Exception;

    protected <S> DSLComponent<S> getDSLComponent(S service) {
        return new DSLComponent<>(service);
    }

    protected void logError(String message) {
        Trace.logError(this, message);
    }
}
