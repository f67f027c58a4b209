/*
 * Exercises MongoClientConnection directly against the in-memory MongoDB server that
 * AbstractMongoServiceTest starts before each test. It covers connection state and ping through
 * close, the refusal to open without a database property, how factory properties turn into driver
 * client options, and a full insert, find, update and delete round trip with a plain Java object.
 * Each test gets a new server and service, so every collection starts empty.
 */
package com.alvitra.lib.nosql.mongo.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvitra.lib.nosql.mongo.AbstractMongoServiceTest;
import com.alvitra.lib.nosql.mongo.MongoStandIn;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MongoClientConnectionTest extends AbstractMongoServiceTest {

    /**
     * The public fields mix types whose stored form is easy to get wrong: int, a long beyond int
     * range, Date, Timestamp, byte[] and BigDecimal. Each of them is read back and compared in
     * dataCallsWithPojo.
     */
    public static class Employee {
        public String name;
        public int age;
        public long visits;
        public Date born;
        public Timestamp updated;
        public byte[] photo;
        public BigDecimal salary;

        public Employee() {
        }

        Employee(String name, int age) {
            this.name = name;
            this.age = age;
            // Five billion is above Integer.MAX_VALUE, so reading back the same value shows the
            // field was kept as a 64-bit long and not narrowed.
            this.visits = 5_000_000_000L;
            this.born = new Date(1447524935051L);
            this.updated = new Timestamp(1447524999000L);
            this.photo = new byte[]{1, 2, 3};
            this.salary = new BigDecimal("1234.56");
        }
    }

    /**
     * The service's own connection, not a new one, so the state checks see what the service
     * lifecycle does to it.
     */
    private MongoClientConnection connection;

    @BeforeEach
    void start() throws Exception {
        connection = service.getConnection();
    }

    @Test
    void connectsPingsAndCloses() throws Exception {
        assertEquals(ConnectionState.CONNECTED, connection.getState());
        // This is the version string that the in-memory server reports.
        assertEquals("5.0.0", connection.getServerVersion());
        // Destroying the service closes this connection. After that, ping returns -2 instead of
        // throwing.
        service.destroy();
        assertEquals(ConnectionState.CLOSED, connection.getState());
        assertEquals(-2, connection.ping());
    }

    @Test
    void refusesFactoryWithoutDatabase() {
        // The factory has a URL but no database property, so opening fails with ClientException
        // before any service is returned.
        ClientException error = assertThrows(ClientException.class,
                () -> MongoStandIn.start(MongoStandIn.factory(standIn.url)));
        assertEquals("Open Mongo connection error: Dataspace property is not set.", error.getMessage());
    }

    @Test
    void optionPropertiesReachClientOptions() {
        // Builds options from factory properties without opening a connection. The string values
        // must become an int, a boolean, a ReadPreference and a WriteConcern, each checked below.
        MongoClientOptions options = MongoOptionsBuilder.builder().build(MongoStandIn.factory(standIn.url,
                "connectTimeout=1234", "socketKeepAlive=true", "readPreference=secondary", "writeConcern=majority"));
        assertEquals(1234, options.getConnectTimeout());
        assertTrue(options.isSocketKeepAlive());
        assertEquals(ReadPreference.secondary(), options.getReadPreference());
        assertEquals(WriteConcern.MAJORITY, options.getWriteConcern());
    }

    @Test
    void dataCallsWithPojo() throws Exception {
        // The first insert creates the collection, so listCollections shows only this one.
        connection.insert("employees", new Employee("John", 30));
        connection.insert("employees", new Employee("Ann", 25));
        assertEquals(List.of("employees"), connection.listCollections());
        assertEquals(2, connection.count("employees"));

        List<Employee> all = connection.findAll("employees", Employee.class);
        assertEquals(2, all.size());
        // The filter is relaxed JSON, with unquoted keys and single-quoted strings.
        Employee john = connection.findOne("employees", Employee.class, "{name: 'John'}");
        assertEquals(30, john.age);
        assertEquals(5_000_000_000L, john.visits);
        assertEquals(new Date(1447524935051L), john.born);
        assertEquals(new Timestamp(1447524999000L), john.updated);
        assertArrayEquals(new byte[]{1, 2, 3}, john.photo);
        assertEquals(new BigDecimal("1234.56"), john.salary);

        // The projection keeps only name, so fields left out come back at their Java defaults: age
        // 0 and salary null.
        Employee projected = connection.findOne("employees", Employee.class, "{name: 'Ann'}", "{name: 1}");
        assertEquals("Ann", projected.name);
        assertEquals(0, projected.age);
        assertNull(projected.salary);
        // Only John, at 30, is over 26, since Ann is 25. Projecting to age leaves the match count
        // unchanged.
        assertEquals(1, connection.findAll("employees", Employee.class, "{age: {$gt: 26}}", "{age: 1}").size());

        // Updates the document matching the filter from this object's fields. A modified count of
        // 1 means exactly Ann's document changed.
        Employee older = new Employee("Ann", 26);
        assertEquals(1, connection.update("employees", older, "{name: 'Ann'}").getModifiedCount());
        assertEquals(26, connection.findOne("employees", Employee.class, "{name: 'Ann'}").age);

        // Once John is deleted, deleteAll removes only Ann, so the count ends at zero.
        assertEquals(1, connection.delete("employees", "{name: 'John'}").getDeletedCount());
        assertEquals(1, connection.deleteAll("employees").getDeletedCount());
        assertEquals(0, connection.count("employees"));
    }
}
