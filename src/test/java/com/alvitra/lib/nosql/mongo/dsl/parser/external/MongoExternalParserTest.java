/*
 * Runs scripts through the service's external parser against an employees collection and checks
 * how script variables, class names and target classes shape the result. Each test first puts its
 * variables in the shared map. It then builds a Console.ScriptContext around the service, the
 * session, that map and the script, parses the script, and executes the statement with a target
 * class or null. Before each test, the setup inserts John (30, with an Oslo address), Ann (25) and
 * Bob (41).
 */
package com.alvitra.lib.nosql.mongo.dsl.parser.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvitra.ds.types.TimestampData;
import com.alvitra.lib.nosql.mongo.AbstractMongoServiceTest;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.slex.SLSessionData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.Console;

class MongoExternalParserTest extends AbstractMongoServiceTest {

    /**
     * A plain target class with public fields for name and age only; the conversion test reads
     * just age.
     */
    public static class Employee {
        public String name;
        public int age;
    }

    /**
     * Script variables seen by every context a test builds; JUnit Jupiter makes a new instance for
     * each test by default, so each test starts with an empty map.
     */
    private final Map<String, Object> variables = new HashMap<>();

    @BeforeEach
    void start() throws Exception {
        // Several tests rely on this insertion order: row 0 is John, and filtered results come
        // back as John before Ann or Bob.
        service.getConnection().getDatabase().getCollection("employees").insertMany(List.of(
                new Document("name", "John").append("age", 30).append("address", new Document("city", "Oslo")),
                new Document("name", "Ann").append("age", 25), new Document("name", "Bob").append("age", 41)));
    }

    /** Parses a script through the service's external parser with the console's script context. */
    private ExecutionStatement parse(Console.ScriptContext context) throws Exception {
        // The statement is parsed from the context's own script, and the same context is later
        // handed to resolveType and execute.
        return service.getExternalParser().parse(context.script, context);
    }

    private Console.ScriptContext context(String script) {
        return new Console.ScriptContext(service, session, variables, script);
    }

    private Object eval(String script, Class<?> targetClass) throws Exception {
        Console.ScriptContext context = context(script);
        // A null target class leaves the result in the form the statement gives by default.
        return parse(context).execute(context, targetClass);
    }

    /**
     * Each element must be a Map, such as a driver Document; any other shape fails the cast.
     */
    private static List<Object> names(Object documents) {
        List<Object> names = new ArrayList<>();
        for (Object document : (List<?>) documents) {
            names.add(((Map<?, ?>) document).get("name"));
        }
        return names;
    }

    @Test
    void scriptVariableInsideJsonValue() throws Exception {
        // With minAge 26, John (30) and Bob (41) match and Ann (25) does not.
        variables.put("minAge", 26);
        Console.ScriptContext context = context("db.employees.find({age: {$gt: minAge}}) as x");
        ExecutionStatement statement = parse(context);
        // The parser leaves the context's position just before "as x", so text after the call is
        // left to the caller.
        assertEquals("as x", context.script.substring(context.getPosition()));
        // The result type is known from the parsed statement before it executes.
        assertEquals(List.class, statement.resolveType(context));
        assertEquals(List.of("John", "Bob"), names(statement.execute(context, null)));
    }

    @Test
    void scriptExpressionAsMethodArgument() throws Exception {
        variables.put("lim", 1);
        // lim is 1, so only one of the three documents comes back.
        assertEquals(1, ((List<?>) eval("db.employees.find().limit(lim)", null)).size());
    }

    @Test
    void toJsonTakesTheScriptValueAsItIs() throws Exception {
        // LinkedHashMap keeps insertion order, which fixes name before age in the expected JSON.
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("name", "Eve");
        doc.put("age", 41);
        variables.put("doc", doc);
        // The map is written as given: no _id is added and the keys keep their order.
        assertEquals("{ \"name\" : \"Eve\", \"age\" : 41 }", eval("db.toJson(doc)", null));
    }

    @Test
    void classGivenByName() throws Exception {
        // The quoted second argument names the class of each result, so the rows come back as
        // HashMaps, not Documents.
        List<?> maps = (List<?>) eval("db.employees.find({}, 'java.util.HashMap')", null);
        assertEquals(3, maps.size());
        assertEquals(HashMap.class, maps.get(0).getClass());
    }

    @Test
    void timestampDataBecomesDate() throws Exception {
        // With 1000 ms and a zone of 3600 s, the stored date is 1000 + 3600 * 1000 = 3,601,000 ms;
        // the zone's seconds are added to the milliseconds.
        variables.put("when", new TimestampData(1000, 3600));
        eval("db.events.insertOne({at: when})", null);
        // The stored value is read back directly through the driver, not through the parser.
        assertEquals(new Date(1000 + 3600 * 1000), service.getConnection().getDatabase().getCollection("events").find().first().get("at"));
    }

    @Test
    void resultConverterBranches() throws Exception {
        RowSet rowSet = (RowSet) eval("db.employees.find()", RowSet.class);
        // Only John has an address, yet it is a column; _id comes first.
        assertEquals(List.of("_id", "name", "age", "address"), rowSet.getMetaData().getColumnNames());
        assertEquals(3, rowSet.getRowCount());
        Object[] john = rowSet.getRows().get(0).getValues();
        assertEquals("John", john[1]);
        // The address cell holds the nested document, so only its text is checked.
        assertTrue(john[3].toString().contains("Oslo"));

        // age < 35 keeps John (30) and Ann (25) in insertion order and drops Bob (41).
        Iterator<?> iterator = (Iterator<?>) eval("db.employees.find({age: {$lt: 35}})", Iterator.class);
        assertEquals("John", ((Document) iterator.next()).get("name"));
        assertEquals("Ann", ((Document) iterator.next()).get("name"));

        variables.put("who", "Ann");
        // first() with the Employee target maps Ann's single document onto the class, giving age
        // 25.
        Employee ann = (Employee) eval("db.employees.find({name: who}).first()", Employee.class);
        assertEquals(25, ann.age);

        // With json notation, a find with no target class gives a RowSet whose first cell is the
        // document as a JSON string.
        session.getSLSessionData().setDataObjectNotation(SLSessionData.DataObjectNotation.json);
        RowSet json = (RowSet) eval("db.employees.find({name: who})", null);
        assertEquals(25, Document.parse((String) json.getRows().get(0).getValues()[0]).get("age"));
    }

    @Test
    void updateAndDeleteResultTexts() throws Exception {
        variables.put("who", "John");
        Console.ScriptContext update = context("db.employees.updateMany({name: who}, {$set: {age: 31}})");
        // The update resolves to String. It is parsed again for execution, using the same context
        // and script.
        assertEquals(String.class, parse(update).resolveType(update));
        // Only John matches, and his age changes from 30 to 31, so both counts are 1.
        assertEquals("AcknowledgedUpdateResult{acknowledged : true, modifiedCount : 1, matchedCount : 1, upsertId : null}",
                parse(update).execute(update, null));
        // The update left John's name unchanged, so deleteOne still finds and removes exactly one
        // document.
        assertEquals("AcknowledgedDeleteResult{acknowledged : true, deleteCount : 1}", eval("db.employees.deleteOne({name: who})", null));
    }
}
