/*
 * Exercises create sdo from collection. It covers EDL text generated from a collection's
 * documents, the query and types modifiers, saving to a file, MongoJsonParser's typing of
 * extended-JSON values, the error messages for empty or unsuitable queries, and the messages sent
 * to the session during a background run. With WITH WAIT the command returns the EDL rows; without
 * it the response is a PseudoSLResponse and the results arrive through the session's message
 * listener.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import static com.alvitra.lib.nosql.mongo.MongoStandIn.invoke;
import static com.alvitra.lib.nosql.mongo.MongoStandIn.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvitra.lib.nosql.mongo.AbstractMongoServiceTest;
import com.alvitra.omf.xsd.EdlGenerator;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MongoCreateSdoTest extends AbstractMongoServiceTest {

    @BeforeEach
    void start() throws Exception {
        // John carries every extended form plus a nested object and an array of objects, while Ann
        // has only plain fields. This makes it clear which document an EDL came from.
        invoke(service, session, "db.employees.insertOne({_id: {$oid: '5f1d7a2b9c8e4a3b2c1d0e9f'}, name: 'John', age: 30, "
                + "visits: {$numberLong: '5000000000'}, born: {$date: 1447524935051}, photo: {$binary: 'aGVsbG8=', $type: '0'}, "
                + "address: {city: 'Oslo'}, tags: [{t: 'a'}]})");
        invoke(service, session, "db.employees.insertOne({name: 'Ann', age: 25})");
    }

    @Test
    void generatesEdlOfTheFirstDocument() throws Exception {
        // The EDL follows John, the first document. $oid gives string, $numberLong long, $date
        // date and $binary byte[], and the nested object and the array each get their own type
        // named collection_field. Each type comes back as one row.
        List<List<Object>> edls = rows(invoke(service, session, "create sdo from collection employees WITH WAIT"));
        assertEquals(List.of(List.of("sdo employees {\n    string _id;\n    string name;\n    int age;\n    long visits;\n"
                + "    date born;\n    byte[] photo;\n    employees_address address;\n    employees_tags[] tags;\n}\n"),
                List.of("sdo employees_address {\n    string city;\n}\n"), List.of("sdo employees_tags {\n    string t;\n}\n")), edls);
    }

    @Test
    void queryTypesAndSave(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("ann.edl");
        // The query selects Ann, so only her three fields appear. The types modifier forces the
        // path //age to long, where int would otherwise be inferred.
        invoke(service, session, "create sdo from collection employees query(employees.find({name: 'Ann'})) types('//age' long) save @ '"
                + file + "' WITH WAIT");
        assertEquals("sdo employees {\n    string _id;\n    string name;\n    long age;\n}\n", Files.readString(file));
    }

    @Test
    void mongoJsonParserTypesExtendedJson() throws Exception {
        // Path-to-type map: "//" names the root type t, and //kept forces string on a field that
        // would otherwise be long.
        Map<String, String> types = new HashMap<>(Map.of("//", "t", "//kept", "string"));
        // An $oid under _id becomes string, but an $oid under any other name is kept as a nested
        // type, t_ref. $timestamp becomes SqlTimestamp.
        String json = "{\"_id\": {\"$oid\": \"x\"}, \"ref\": {\"$oid\": \"y\"}, \"d\": {\"$date\": 1}, "
                + "\"ts\": {\"$timestamp\": {\"t\": 5, \"i\": 1}}, \"n\": {\"$numberLong\": \"5\"}, "
                + "\"b\": {\"$binary\": \"aGVsbG8=\", \"$type\": \"00\"}, \"kept\": {\"$numberLong\": \"7\"}}";
        Map<String, String> edls = new EdlGenerator(new MongoJsonParser(), types).generateEdl(new ByteArrayInputStream(json.getBytes()));
        assertEquals("sdo t {\n    string _id;\n    t_ref ref;\n    date d;\n    SqlTimestamp ts;\n    long n;\n    byte[] b;\n"
                + "    string kept;\n}\n", edls.get("t"));
        assertEquals("sdo t_ref {\n    string $oid;\n}\n", edls.get("t_ref"));
        // $timestamp's t counts seconds
        JsonNode time = new MongoJsonParser().onBeforeParse("ts", new ObjectMapper().readTree("{\"$timestamp\": {\"t\": 1700000000, \"i\": 1}}"), "//ts", new HashMap<>());
        // 1700000000 seconds times 1000 gives 1700000000000 milliseconds. The Timestamp is
        // compared through its string form.
        assertEquals(new Timestamp(1700000000000L).toString(), time.asText());
    }

    @Test
    void queryBranches() {
        // An unknown collection has no documents to type.
        assertEquals("Specified collection does not contain elements.",
                assertThrows(Exception.class, () -> invoke(service, session, "create sdo from collection nothing WITH WAIT")).getMessage());
        // A query that matches nothing gets its own message, distinct from the empty-collection
        // one.
        assertEquals("Specified query does not return elements.", assertThrows(Exception.class,
                () -> invoke(service, session, "create sdo from collection employees query(employees.find({name: 'Zed'})) WITH WAIT")).getMessage());
        // count returns a Long, which is neither an iterator nor a document, so it is refused and
        // the message names the result's class.
        assertEquals("Invalid query. Should return iterator or document, but returns java.lang.Long", assertThrows(Exception.class,
                () -> invoke(service, session, "create sdo from collection employees query(employees.count()) WITH WAIT")).getMessage());
    }

    @Test
    void backgroundFeedback() throws Exception {
        // Collects what the session reports, so each message can be awaited in order.
        LinkedBlockingQueue<SLMessage> messages = new LinkedBlockingQueue<>();
        session.setMessageListener(messages::add);
        // Without WITH WAIT, the command returns at once and the work continues in the background.
        assertInstanceOf(PseudoSLResponse.class, invoke(service, session, "create sdo from collection employees"));
        assertEquals("\nGenerating EDL...", messages.poll(10, TimeUnit.SECONDS).getText());
        assertEquals("OK", messages.poll(10, TimeUnit.SECONDS).getText());
        assertEquals("Generated EDL of SDO types: employees, employees_address, employees_tags", messages.poll(10, TimeUnit.SECONDS).getText());
        // A message with null text comes last in each run, after success and after an error alike.
        assertEquals(null, messages.poll(10, TimeUnit.SECONDS).getText());

        invoke(service, session, "create sdo from collection nothing");
        SLMessage error = messages.poll(10, TimeUnit.SECONDS);
        assertEquals(true, error.isError());
        // The failure arrives as an error message carrying the exception's toString, class name
        // included.
        assertEquals("java.lang.Exception: Specified collection does not contain elements.", error.getText());
        assertEquals(null, messages.poll(10, TimeUnit.SECONDS).getText());
    }
}
