// Stand-in for the Alvitra platform's JsonDateTimeSerializers: java.sql.Time as "HH:mm:ss" and back.
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;
import java.sql.Time;

public class JsonDateTimeSerializers {

    public static class DefaultSqlTimeSerializer extends StdScalarSerializer<Time> {
        public DefaultSqlTimeSerializer() {
            super(Time.class);
        }

        @Override
        public void serialize(Time value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            generator.writeString(value.toString());
        }
    }

    public static class DefaultSqlTimeDeserializer extends StdScalarDeserializer<Time> {
        public DefaultSqlTimeDeserializer() {
            super(Time.class);
        }

        @Override
        public Time deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            return Time.valueOf(parser.getText());
        }
    }
}
