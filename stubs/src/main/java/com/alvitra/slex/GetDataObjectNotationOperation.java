// Stand-in for the Alvitra platform's GetDataObjectNotationOperation: `get data object notation`.
package com.alvitra.slex;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;

public class GetDataObjectNotationOperation extends AbstractDSLOperation<Object> {
    public static final String NAME = "get data object notation";

    public GetDataObjectNotationOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("GET DATA OBJECT NOTATION");
        syntax.setDescription("Shows how data objects are shown.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) {
        return new AbstractSLStatement(NAME) { };
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) {
        return new SLResponse(session.getSLSessionData().getDataObjectNotation().name());
    }
}
