// Stand-in for the Alvitra platform's MapJsonParser: a Jackson parser over a tree of maps, lists and plain values;
// any other value is an embedded object, passed through convertEmbeddedObjectValue.
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.JsonParserDelegate;
import com.fasterxml.jackson.databind.util.TokenBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class MapJsonParser extends JsonParserDelegate {

    public MapJsonParser(Map map) {
        super(toTokens(map).asParser());
    }

    @Override
    public Object getEmbeddedObject() throws IOException {
        return convertEmbeddedObjectValue(super.getEmbeddedObject());
    }

    protected Object convertEmbeddedObjectValue(Object currentValue) {
        return currentValue;
    }

    private static TokenBuffer toTokens(Map map) {
        TokenBuffer buffer = new TokenBuffer(null, false);
        try {
            write(map, buffer);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return buffer;
    }

    private static void write(Object value, JsonGenerator generator) throws IOException {
        if (value == null) {
            generator.writeNull();
        } else if (value instanceof Map) {
            generator.writeStartObject();
            for (Object entry : ((Map) value).entrySet()) {
                generator.writeFieldName(String.valueOf(((Map.Entry) entry).getKey()));
                write(((Map.Entry) entry).getValue(), generator);
            }
            generator.writeEndObject();
        } else if (value instanceof List) {
            generator.writeStartArray();
            for (Object element : (List) value) {
                write(element, generator);
            }
            generator.writeEndArray();
        } else if (value instanceof String) {
            generator.writeString((String) value);
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            generator.writeNumber(((Number) value).intValue());
        } else if (value instanceof Long) {
            generator.writeNumber((Long) value);
        } else if (value instanceof BigInteger) {
            generator.writeNumber((BigInteger) value);
        } else if (value instanceof BigDecimal) {
            generator.writeNumber((BigDecimal) value);
        } else if (value instanceof Number) {
            generator.writeNumber(((Number) value).doubleValue());
        } else {
            generator.writeEmbeddedObject(value);
        }
    }
}
