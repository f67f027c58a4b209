// Stand-in for the Alvitra platform's AbstractGetFetchSizeOperation: `get fetch size` answers the session's fetch size.
package com.alvitra.sef.factory.connection;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;

public abstract class AbstractGetFetchSizeOperation<S> extends AbstractDSLOperation<S> {
    public static final String NAME = "get fetch size";

    protected AbstractGetFetchSizeOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("GET FETCH SIZE");
        syntax.setDescription("Shows how many rows a page of results holds.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) {
        return new AbstractSLStatement(NAME) { };
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) {
        return new SLResponse(String.valueOf(session.getSLSessionData().getFetchSize()));
    }
}
