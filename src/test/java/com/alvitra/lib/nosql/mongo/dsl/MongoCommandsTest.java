/*
 * Runs console commands other than db scripts through the service's lexicon processor and checks
 * the rows and messages they return. It covers listing collections, describing the server while it
 * is connected and after it has stopped, and showing the plug-in version.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import static com.alvitra.lib.nosql.mongo.MongoStandIn.invoke;
import static com.alvitra.lib.nosql.mongo.MongoStandIn.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvitra.lib.nosql.mongo.AbstractMongoServiceTest;
import com.alvitra.lib.nosql.mongo.client.Version;
import com.alvitra.sdo.operation.SLResponse;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class MongoCommandsTest extends AbstractMongoServiceTest {

    @Test
    void listCollections() throws Exception {
        // Uses the driver's database directly, so both collections exist before the command runs.
        service.getConnection().getDatabase().getCollection("employees").insertOne(new Document("name", "John"));
        service.getConnection().getDatabase().getCollection("emails").insertOne(new Document("to", "John"));
        // The extra spaces and the upper-case keyword must still parse.
        SLResponse response = invoke(service, session, "list   COLLECTIONS");
        assertEquals(List.of("Collection Name"), response.getRowSet().getMetaData().getColumnNames());
        // Rows are sorted before comparing because the listing order is not part of what is
        // checked.
        assertEquals(List.of(List.of("emails"), List.of("employees")), rows(response).stream().sorted((a, b) -> a.toString().compareTo(b.toString())).toList());
    }

    @Test
    void describeServer() throws Exception {
        List<List<Object>> rows = rows(invoke(service, session, "describe server"));
        assertEquals(List.of("Connection State", "CONNECTED"), rows.get(0));
        assertEquals(List.of("Server Version", "5.0.0"), rows.get(1));
        assertEquals(List.of("URL", standIn.url), rows.get(2));
        assertEquals(List.of("Database Name", "test"), rows.get(3));
        // There are six rows in all. Only the first four are checked by value.
        assertEquals(6, rows.size());
    }

    @Test
    void describeServerStopped() throws Exception {
        // Shutting the server down makes describe show the driver's exception instead of the
        // version and database rows.
        standIn.close();
        List<List<Object>> rows = rows(invoke(service, session, "describe server"));
        // Three rows: the state, the exception text from the driver, and the URL.
        assertEquals(3, rows.size());
        assertEquals("Connection State", rows.get(0).get(0));
        assertEquals("Exception", rows.get(1).get(0));
        assertTrue(rows.get(1).get(1).toString().startsWith("com.mongodb."), rows.get(1).get(1).toString());
        assertEquals(List.of("URL", standIn.url), rows.get(2));
    }

    @Test
    void showVersion() throws Exception {
        // The message is the same string that Version reports.
        assertEquals(Version.getVersionString(), invoke(service, session, "show version").getMessage());
    }
}
