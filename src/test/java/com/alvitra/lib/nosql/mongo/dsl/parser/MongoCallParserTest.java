/*
 * Checks that a call chain parsed without the db. prefix turns the bare word Tailable into
 * CursorType.Tailable, and sets the find's batch size from the fetch size of the context it
 * executes with. fetchSize builds that context, the parsed statement runs against the inherited
 * service, and the test reads the returned iterable's findOptions by reflection to check both
 * values.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvitra.lib.nosql.mongo.AbstractMongoServiceTest;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.slex.SLSessionData;
import com.mongodb.CursorType;
import com.mongodb.client.model.FindOptions;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class MongoCallParserTest extends AbstractMongoServiceTest {

    /** The context the `db.` operation runs a script with: only the session's fetch size. */
    private static ExternalExecutionContext fetchSize(int fetchSize) {
        SLSessionData data = new SLSessionData();
        data.setFetchSize(fetchSize);
        // Every other method returns null, so this context offers only its class loader, the fetch
        // size and the session data.
        return new ExternalExecutionContext() {
            public Class<?> resolveType(Object value) { return null; }
            public Object getCallable() { return null; }
            public Object getValue(Object value) { return null; }
            public ClassLoader getClassLoader() { return getClass().getClassLoader(); }
            public int getFetchSize() { return data.getFetchSize(); }
            public SLSessionData getSLSessionData() { return data; }
        };
    }

    @Test
    void enumLiteralAndBatchSizeOfTheFetchSize() throws Exception {
        MongoCallParser parser = new MongoCallParser(service);
        parser.setParseDBPrefix(false);
        Object iterable = parser.parse("employees.find().cursorType(Tailable)").execute(service, fetchSize(3));
        // The options are read from a declared field of the returned object's class, so the test
        // breaks if that class has no field named findOptions.
        Field field = iterable.getClass().getDeclaredField("findOptions");
        field.setAccessible(true);
        FindOptions options = (FindOptions) field.get(iterable);
        assertEquals(CursorType.Tailable, options.getCursorType());
        // 3 is the value passed to fetchSize(3): the script sets no batch size, so the context
        // supplies it.
        assertEquals(3, options.getBatchSize());
    }
}
