/*
 * Runs db scripts through the lexicon processor against three seeded employees. It covers find
 * with criteria, how JSON literals map to stored BSON types, dotted field names, converting
 * arguments to Java parameter types, paging by fetch size, and the errors for bad syntax, an
 * unknown method and a duplicate key. Found documents come back as rows that each hold one JSON
 * string.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import static com.alvitra.lib.nosql.mongo.MongoStandIn.invoke;
import static com.alvitra.lib.nosql.mongo.MongoStandIn.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvitra.lib.nosql.mongo.AbstractMongoServiceTest;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSetClientIteratorImpl;
import com.alvitra.tools.parser.ParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MongoDbScriptTest extends AbstractMongoServiceTest {

    @BeforeEach
    void start() throws Exception {
        // John alone has an address, so the dotted-name queries can only find him.
        invoke(service, session, "db.employees.insertOne({name: 'John', age: 30, address: {city: 'Oslo'}})");
        invoke(service, session, "db.employees.insertMany([{name: 'Ann', age: 25}, {name: 'Bob', age: 41}])");
    }

    /**
     * Parses the JSON in each row's first value and keeps the name, preserving the order of the
     * rows.
     */
    private List<String> names(String command) throws Exception {
        List<String> names = new ArrayList<>();
        for (List<Object> row : rows(invoke(service, session, command))) {
            names.add(Document.parse((String) row.get(0)).getString("name"));
        }
        return names;
    }

    @Test
    void insertThenFindWithCriterion() throws Exception {
        // Ann, at 25, is left out. John comes before Bob, following insertion order.
        assertEquals(List.of("John", "Bob"), names("db.employees.find({age: {$gt: 26}})"));
    }

    @Test
    void jsonValuesKeepTheirTypes() throws Exception {
        // One document holds each literal form: a negative int, an integer beyond int range, a
        // double, a boolean, null, and arrays of documents, of mixed values and empty. It also
        // holds extended $numberLong, $date and $binary values.
        SLResponse inserted = invoke(service, session, "db.typed.insertOne({_id: {$oid: '5f1d7a2b9c8e4a3b2c1d0e9f'}, "
                + "i: -3, big: 5000000000, score: 2.5, active: true, boss: null, tags: [{t: 'a'}, {t: 'b'}], plain: [1, 'two', false, null], none: [], "
                + "n: {$numberLong: '5'}, d: {$date: 1447524935051}, b: {$binary: 'aGVsbG8=', $type: '0'}})");
        // An insert returns no RowSet.
        assertNull(inserted.getRowSet());
        Document stored = service.getConnection().getDatabase().getCollection("typed").find().first();
        assertEquals(new ObjectId("5f1d7a2b9c8e4a3b2c1d0e9f"), stored.get("_id"));
        assertEquals(-3, stored.get("i"));
        // 5000000000 does not fit in an int, so it is stored as a Long, while -3 stays an Integer.
        assertEquals(5000000000L, stored.get("big"));
        assertEquals(2.5, stored.get("score"));
        assertEquals(true, stored.get("active"));
        // The null field is stored as a key with a null value, not dropped.
        assertTrue(stored.containsKey("boss") && stored.get("boss") == null);
        assertEquals(List.of(new Document("t", "a"), new Document("t", "b")), stored.get("tags"));
        assertEquals(Arrays.asList(1, "two", false, null), stored.get("plain"));
        assertEquals(List.of(), stored.get("none"));
        assertEquals(5L, stored.get("n"));
        assertEquals(new Date(1447524935051L), stored.get("d"));
        // $binary is stored as a BSON Binary, whose data must equal the bytes compared here.
        assertArrayEquals("hello".getBytes(), ((Binary) stored.get("b")).getData());
    }

    @Test
    void dottedFieldNamesQuotedAndUnquoted() throws Exception {
        // A dotted key without quotes parses and matches the nested address.city, just like the
        // quoted form below.
        assertEquals(List.of("John"), names("db.employees.find({address.city: 'Oslo'})"));
        assertEquals(List.of("John"), names("db.employees.find({'address.city': 'Oslo'})"));
    }

    @Test
    void argumentsConvertToParameterTypes() throws Exception {
        // sort takes a document, and limit takes an int converted from the script number.
        // Descending age puts Bob, at 41, first.
        assertEquals(List.of("Bob"), names("db.employees.find().sort({age: -1}).limit(1)"));
        // The class name given as a string is converted to the Class parameter of distinct.
        List<List<Object>> distinct = rows(invoke(service, session, "db.employees.distinct('name', 'java.lang.String')"));
        assertEquals(List.of(List.of("Ann"), List.of("Bob"), List.of("John")), distinct.stream().sorted((a, b) -> a.toString().compareTo(b.toString())).toList());
        // count's Long comes back as one row holding the text "2", since Ann (25) and John (30)
        // are under 35.
        assertEquals("2", rows(invoke(service, session, "db.employees.count({age: {$lt: 35}})")).get(0).get(0));
    }

    @Test
    void pagesOfTheFetchSize() throws Exception {
        // These two bring the collection to five employees.
        invoke(service, session, "db.employees.insertMany([{name: 'Cy'}, {name: 'Di'}])");
        // With a fetch size of 2, five documents arrive in pages of 2, 2 and 1.
        invoke(service, session, "set fetch size 2");
        // For a find, the response object is an iterator of pages rather than a single RowSet.
        RowSetClientIteratorImpl pages = (RowSetClientIteratorImpl) invoke(service, session, "db.employees.find()").getObject();
        List<Integer> sizes = new ArrayList<>();
        pages.forEachRemaining(page -> sizes.add(page.getRowCount()));
        assertEquals(List.of(2, 2, 1), sizes);
    }

    @Test
    void mistakes() throws Exception {
        ParserException error = assertThrows(ParserException.class, () -> invoke(service, session, "db.employees.\nfind({age: })"));
        assertEquals(2, error.getLineNumber());
        assertEquals(12, error.getPositionInLine());

        // An unknown method throws, and the message gives its name with brackets.
        Exception missing = assertThrows(Exception.class, () -> invoke(service, session, "db.employees.nosuch()"));
        assertEquals("Method 'nosuch()' not found.", missing.getMessage());

        invoke(service, session, "db.ids.insertOne({_id: 1})");
        // The second insert of the same _id does not throw. The response reports failure and
        // carries the server's message.
        SLResponse duplicate = invoke(service, session, "db.ids.insertOne({_id: 1})");
        assertFalse(duplicate.isSuccess());
        assertTrue(duplicate.getMessage().contains("E11000"), duplicate.getMessage());
    }
}
