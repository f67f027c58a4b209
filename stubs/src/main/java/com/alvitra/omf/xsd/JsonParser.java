// Stand-in for the Alvitra platform's JSON-to-EDL walker: one SDO type per JSON object, a line per field;
// onBeforeParse may replace a field's node and fill the types map.
package com.alvitra.omf.xsd;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonParser {

    protected JsonNode onBeforeParse(String aInNodeName, JsonNode aInNode, String aInPath, Map<String, String> aTypesMap) {
        return aInNode;
    }

    /** @return the EDL text of each object type, keyed by type name, the root's first */
    public Map<String, String> parse(JsonNode root, Map<String, String> typesMap) {
        Map<String, String> edls = new LinkedHashMap<>();
        parseObject(typesMap.get("//"), root, "//", typesMap, edls);
        return edls;
    }

    private void parseObject(String typeName, JsonNode object, String path, Map<String, String> typesMap, Map<String, String> edls) {
        edls.put(typeName, "");
        StringBuilder edl = new StringBuilder("sdo ").append(typeName).append(" {\n");
        for (Iterator<Map.Entry<String, JsonNode>> fields = object.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            String fieldPath = path.equals("//") ? "//" + field.getKey() : path + "/" + field.getKey();
            JsonNode node = onBeforeParse(field.getKey(), field.getValue(), fieldPath, typesMap);
            String type = typesMap.get(fieldPath);
            if (node.isArray()) {
                String elementType = node.size() == 0 ? "string" : typeOf(typeName + "_" + field.getKey(), node.get(0), fieldPath, typesMap, edls);
                type = type != null ? type : elementType + "[]";
            } else if (type == null || node.isObject()) {
                type = typeOf(type != null ? type : typeName + "_" + field.getKey(), node, fieldPath, typesMap, edls);
            }
            edl.append("    ").append(type).append(' ').append(field.getKey()).append(";\n");
        }
        edls.put(typeName, edl.append("}\n").toString());
    }

    private String typeOf(String objectTypeName, JsonNode node, String path, Map<String, String> typesMap, Map<String, String> edls) {
        if (node.isObject()) {
            parseObject(objectTypeName, node, path, typesMap, edls);
            return objectTypeName;
        }
        return node.isInt() ? "int" : node.isIntegralNumber() ? "long" : node.isNumber() ? "double" : node.isBoolean() ? "boolean" : "string";
    }
}
