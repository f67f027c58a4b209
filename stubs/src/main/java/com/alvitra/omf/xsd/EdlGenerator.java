// Stand-in for the Alvitra platform's EdlGenerator: reads JSON with Jackson and has its JsonParser write EDL from it.
package com.alvitra.omf.xsd;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class EdlGenerator {
    private final JsonParser jsonParser;
    private Map<String, String> typesMap;

    public EdlGenerator(JsonParser jsonParser, Map<String, String> typesMap) {
        this.jsonParser = jsonParser;
        this.typesMap = typesMap;
    }

    public Map<String, String> getTypesMap() {
        return typesMap;
    }

    public void setTypesMap(Map<String, String> typesMap) {
        this.typesMap = typesMap;
    }

    public Map<String, String> generateEdl(InputStream json) throws IOException {
        return jsonParser.parse(new ObjectMapper().readTree(json), typesMap);
    }
}
