// Stand-in for the Alvitra platform's ShowRuntimeContextOperation: `show runtime context`, the stand-in runtime's facts.
package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;

public class ShowRuntimeContextOperation extends AbstractDSLOperation<Object> {
    public static final String NAME = "show runtime context";

    public ShowRuntimeContextOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("SHOW RUNTIME CONTEXT");
        syntax.setDescription("Shows the runtime context (the platform stand-in's).");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) {
        return new AbstractSLStatement(NAME) { };
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        RuntimeContext context = RuntimeContext.getInstance();
        RowMetaData metaData = new RowMetaData();
        addColumn(metaData, "Property");
        addColumn(metaData, "Value");
        RowSet result = new RowSet(metaData);
        result.addToRowSet(new Object[]{"Runtime", "Alvitra platform stand-in (stubs/)"});
        result.addToRowSet(new Object[]{"Java Version", System.getProperty("java.version")});
        result.addToRowSet(new Object[]{"Class Loader", String.valueOf(context.getSystemClassLoaderChain())});
        result.addToRowSet(new Object[]{"JSON Serializers", String.join(", ", context.getJSONSerializerFactory().getSerializersMade())});
        return new SLResponse(result);
    }
}
