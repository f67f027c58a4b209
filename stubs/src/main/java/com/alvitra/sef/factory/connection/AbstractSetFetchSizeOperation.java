// Stand-in for the Alvitra platform's AbstractSetFetchSizeOperation: `set fetch size N` sets the session's fetch size.
package com.alvitra.sef.factory.connection;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public abstract class AbstractSetFetchSizeOperation<S> extends AbstractDSLOperation<S> {
    public static final String NAME = "set fetch size";

    private static class Definition extends AbstractSLStatement {
        final int fetchSize;

        Definition(int fetchSize) {
            super(NAME);
            this.fetchSize = fetchSize;
        }
    }

    protected AbstractSetFetchSizeOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("SET FETCH SIZE");
        syntax.addActionParameter(new IdentifierParameter("FetchSize"));
        syntax.setDescription("Sets how many rows a page of results holds (0: all rows at once).");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        String value = statement.getParameter("FetchSize").getValue();
        try {
            return new Definition(Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            throw new ParsingException("Fetch size is not a number: " + value);
        }
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) {
        session.getSLSessionData().setFetchSize(((Definition) statement).fetchSize);
        return new SLResponse();
    }
}
