// Stand-in for the Alvitra platform's JSONSerializer: a Jackson ObjectMapper's writeValue and readValue.
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONSerializer {
    private final ObjectMapper mapper;

    JSONSerializer(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public void serialize(Object object, JsonGenerator generator) throws IOException {
        mapper.writeValue(generator, object);
    }

    public Object deserialize(Class<?> type, JsonParser parser) throws IOException {
        return mapper.readValue(parser, type);
    }
}
