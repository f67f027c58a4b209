/*
 * Checks the connection's MongoSdoCodec and the Jackson serializer behind it. It covers JSON
 * output in MongoDB extended form and reading that output back into a POJO. It also covers turning
 * a string, a Document or a POJO into Bson, rewriting extended-JSON marker documents as plain Java
 * values, and how the extended serializer writes and reads each value type.
 */
package com.alvitra.lib.nosql.mongo.client.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvitra.lib.nosql.mongo.AbstractMongoServiceTest;
import com.alvitra.lib.nosql.mongo.client.serialization.jackson.MongoExtendedJacksonSerializer;
import com.alvitra.lib.nosql.mongo.client.serialization.jackson.MongoSdoCodecBasedOnJackson;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MongoCodecTest extends AbstractMongoServiceTest {

    /**
     * Every field has a type with its own extended-JSON form or a string fallback: String _id,
     * Date, Long, byte[], BigInteger and BigDecimal.
     */
    public static class Item {
        public String _id;
        public String name;
        public Date created;
        public Long count;
        public byte[] data;
        public BigInteger big;
        public BigDecimal price;
    }

    private MongoSdoCodec<?> codec;

    @BeforeEach
    void start() throws Exception {
        codec = service.getConnection().getCodec();
    }

    /**
     * Builds the same filled Item for each use. The _id is a 24-digit hex string, so it can also
     * be given as an $oid.
     */
    private static Item item() {
        Item item = new Item();
        item._id = "5f1d7a2b9c8e4a3b2c1d0e9f";
        item.name = "pen";
        item.created = new Date(1447524935051L);
        item.count = 5L;
        item.data = "hello".getBytes();
        item.big = new BigInteger("12345678901234567890");
        item.price = new BigDecimal("2.50");
        return item;
    }

    @Test
    void toJsonAndFromJson() throws Exception {
        // In the extended output a Long becomes $numberLong with the number as a string, and a
        // Date becomes $date with epoch milliseconds. Plain strings stay as they are.
        String json = codec.toJson(new Document("name", "pen").append("count", 5L).append("created", new Date(1447524935051L)));
        assertEquals("{ \"name\" : \"pen\", \"count\" : { \"$numberLong\" : \"5\" }, \"created\" : { \"$date\" : 1447524935051 } }", json);
        // Reading the same text back maps $numberLong onto the Long field and $date onto the Date
        // field.
        Item item = codec.fromJson(json, Item.class);
        assertEquals("pen", item.name);
        assertEquals(5L, item.count);
        assertEquals(new Date(1447524935051L), item.created);
        // The true second argument requests indented output, which shows up as line breaks.
        assertTrue(codec.toJson(new Document("a", 1), true).contains("\n"));
    }

    @Test
    void toBsonOfStringDocumentAndPojo() throws Exception {
        // A JSON string is parsed into an equal BsonDocument.
        assertEquals(BsonDocument.parse("{a: 1}"), codec.toBson("{a: 1}"));
        Document document = new Document("a", 1);
        // A Document is already Bson, so it comes back as the same instance.
        assertSame(document, codec.toBson(document));
        // A POJO is encoded through the serializer. count stays int64, created becomes a BSON date
        // and data becomes binary, while the BigDecimal price is stored as the string 2.50.
        BsonDocument pojo = codec.toBson(item()).toBsonDocument(Document.class, null);
        assertEquals("pen", pojo.getString("name").getValue());
        assertEquals(5L, pojo.getInt64("count").getValue());
        assertEquals(1447524935051L, pojo.getDateTime("created").getValue());
        assertArrayEquals("hello".getBytes(), pojo.getBinary("data").getData());
        assertEquals("2.50", pojo.getString("price").getValue());
    }

    @Test
    void replacesExtendedJsonElements() {
        // Each inner document holds only an extended-JSON key, with $binary paired with its $type.
        // The list adds one more level of nesting to check that the rewrite recurses.
        Document document = new Document("n", new Document("$numberLong", "5"))
                .append("d", new Document("$date", 1447524935051L))
                .append("o", new Document("$oid", "5f1d7a2b9c8e4a3b2c1d0e9f"))
                .append("b", new Document("$binary", "aGVsbG8=").append("$type", "0"))
                .append("nested", new ArrayList<>(List.of(new Document("n", new Document("$numberLong", 6)))));
        // Walks maps and lists and swaps each marker document for its Java value: Long, Date,
        // ObjectId or byte[].
        Document replaced = (Document) MongoSdoCodecBasedOnJackson.replaceAllJsonExtendedElements(document);
        assertEquals(5L, replaced.get("n"));
        assertEquals(new Date(1447524935051L), replaced.get("d"));
        assertEquals(new ObjectId("5f1d7a2b9c8e4a3b2c1d0e9f"), replaced.get("o"));
        assertArrayEquals("hello".getBytes(), (byte[]) replaced.get("b"));
        // A $numberLong given as the number 6, not a string, still yields a Long. The rewrite also
        // reaches documents inside lists.
        assertEquals(6L, ((Document) ((List<?>) replaced.get("nested")).get(0)).get("n"));
        // A $numberLong key next to another field is not a marker document, so replaceJsonExtended
        // returns the very same map.
        Map<String, Object> unchanged = new Document("$numberLong", "5").append("x", 1);
        assertSame(unchanged, MongoSdoCodecBasedOnJackson.replaceJsonExtended(unchanged));
    }

    @Test
    void extendedSerializerWritesMongoFormsAndReadsThemBack() throws Exception {
        StringWriter json = new StringWriter();
        // try-with-resources closes the generator, which flushes the complete JSON into the writer
        // before it is parsed.
        try (JsonGenerator generator = new JsonFactory().createGenerator(json)) {
            MongoExtendedJacksonSerializer.getSerializer().serialize(item(), generator);
        }
        // Parsed as a plain map so the raw forms chosen by the serializer can be inspected.
        Map<?, ?> tree = new ObjectMapper().readValue(json.toString(), Map.class);
        // The String _id is written as a plain string, not as $oid.
        assertEquals("5f1d7a2b9c8e4a3b2c1d0e9f", tree.get("_id"));
        assertEquals(Map.of("$date", 1447524935051L), tree.get("created"));
        assertEquals(Map.of("$numberLong", "5"), tree.get("count"));
        // Binary data is written as base64 text with $type 0.
        assertEquals(Map.of("$binary", "aGVsbG8=", "$type", "0"), tree.get("data"));
        // BigInteger and BigDecimal are written as strings, which keeps every digit and the 2.50
        // scale.
        assertEquals("12345678901234567890", tree.get("big"));
        assertEquals("2.50", tree.get("price"));

        // The _id is rewritten as an $oid object before reading, to check that this form is read
        // into the String _id.
        Item back = (Item) MongoExtendedJacksonSerializer.getSerializer().deserialize(Item.class,
                new JsonFactory().createParser(json.toString().replace("\"5f1d7a2b9c8e4a3b2c1d0e9f\"", "{\"$oid\":\"5f1d7a2b9c8e4a3b2c1d0e9f\"}")));
        assertEquals("5f1d7a2b9c8e4a3b2c1d0e9f", back._id);
        assertEquals(new Date(1447524935051L), back.created);
        assertEquals(5L, back.count);
        assertArrayEquals("hello".getBytes(), back.data);
        assertEquals(new BigInteger("12345678901234567890"), back.big);
        assertEquals(new BigDecimal("2.50"), back.price);

        // an _id the class does not hold is skipped whole, with its object value
        Named named = (Named) MongoExtendedJacksonSerializer.getSerializer().deserialize(Named.class,
                new JsonFactory().createParser("{\"_id\": {\"$oid\": \"5f1d7a2b9c8e4a3b2c1d0e9f\"}, \"name\": \"pen\"}"));
        // name comes after the skipped _id and is still read correctly.
        assertEquals("pen", named.name);
    }

    /**
     * Only a name field, so an incoming _id has nowhere to go.
     */
    public static class Named {
        public String name;
    }
}
