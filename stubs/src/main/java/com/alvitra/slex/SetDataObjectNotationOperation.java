// Stand-in for the Alvitra platform's SetDataObjectNotationOperation: `set data object notation none|json|json_pretty`.
package com.alvitra.slex;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class SetDataObjectNotationOperation extends AbstractDSLOperation<Object> {
    public static final String NAME = "set data object notation";

    private static class Definition extends AbstractSLStatement {
        final SLSessionData.DataObjectNotation notation;

        Definition(SLSessionData.DataObjectNotation notation) {
            super(NAME);
            this.notation = notation;
        }
    }

    public SetDataObjectNotationOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("SET DATA OBJECT NOTATION");
        syntax.addActionParameter(new IdentifierParameter("Notation"));
        syntax.setDescription("Sets how data objects are shown: none, json or json_pretty.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        String value = statement.getParameter("Notation").getValue();
        try {
            return new Definition(SLSessionData.DataObjectNotation.valueOf(value.toLowerCase()));
        } catch (IllegalArgumentException ex) {
            throw new ParsingException("Unknown data object notation: " + value + ". Use none, json or json_pretty.");
        }
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) {
        session.getSLSessionData().setDataObjectNotation(((Definition) statement).notation);
        return new SLResponse();
    }
}
