// Stand-in for the Alvitra platform's AbstractCreateSdoFromXsdXmlOperation: the EDL generator of a create sdo
// statement, and saving the generated EDL (building SDO classes from it is the platform's and not rebuilt).
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.omf.xsd.EdlGenerator;
import com.alvitra.omf.xsd.JsonParser;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCreateSdoFromXsdXmlOperation {

    public static EdlGenerator createEdlGenerator(AbstractDSLOperation<?> operation, DSLStatement statement, JsonParser jsonParser) {
        Map<String, String> typesMap = null;
        if (statement.getParameter("Types").isPresent()) {
            typesMap = new HashMap<>();
            Matcher type = Pattern.compile("'([^']*)'\\s*([^\\s,]+)").matcher(statement.getParameter("Types").getValue());
            while (type.find()) {
                typesMap.put(type.group(1), type.group(2));
            }
        }
        return new EdlGenerator(jsonParser, typesMap);
    }

    public static SLResponse buildAndSaveEdls(DSLStatement statement, Map<String, String> edls,
                                              AbstractDSLOperation.FeedbackInvoker feedbackInvoker) throws Exception {
        feedbackInvoker.addFeedback("Generated EDL of SDO types: " + String.join(", ", edls.keySet()));
        if (statement.getParameter("EdlFile").isPresent()) {
            String file = statement.getParameter("EdlFile").getValue();
            Files.writeString(Path.of(file), String.join("\n", edls.values()));
            feedbackInvoker.addFeedback("EDL saved to " + file);
        }
        if (statement.existsModifier("build")) {
            feedbackInvoker.addFeedback("build: compiling EDL into SDO classes is the platform's and not available here.");
        }
        RowMetaData metaData = new RowMetaData();
        metaData.addColumn("EDL", SQLType.STRING);
        RowSet result = new RowSet(metaData);
        for (String edl : edls.values()) {
            result.addToRowSet(new Object[]{edl});
        }
        return new SLResponse(result);
    }
}
