// Stand-in for the Alvitra platform's MapJsonGenerator: a Jackson generator building a tree of maps (made by the
// supplier), lists and plain values; a value handed over whole or as binary stays as it is.
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class MapJsonGenerator extends TokenBuffer {
    private final Supplier<Map> mapSupplier;

    public MapJsonGenerator(Supplier<Map> mapSupplier) {
        super(null, false);
        this.mapSupplier = mapSupplier;
    }

    public Map getDocument() throws IOException {
        JsonParser parser = asParser();
        parser.nextToken();
        return (Map) readValue(parser);
    }

    @SuppressWarnings("unchecked")
    private Object readValue(JsonParser parser) throws IOException {
        switch (parser.currentToken()) {
            case START_OBJECT:
                Map map = mapSupplier.get();
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String name = parser.getCurrentName();
                    parser.nextToken();
                    map.put(name, readValue(parser));
                }
                return map;
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    list.add(readValue(parser));
                }
                return list;
            case VALUE_STRING:
                return parser.getText();
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                return parser.getNumberValue();
            case VALUE_TRUE:
            case VALUE_FALSE:
                return parser.getBooleanValue();
            case VALUE_EMBEDDED_OBJECT:
                return parser.getEmbeddedObject();
            default:
                return null;
        }
    }
}
