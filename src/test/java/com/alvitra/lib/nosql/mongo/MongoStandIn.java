package com.alvitra.lib.nosql.mongo;

import com.alvitra.lib.nosql.mongo.client.MongoClientConnection;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.service.osf.clients.ClientFactory;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.slex.MFSession;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MongoDB stand-in in-process on a free loopback port, and the plug-in started on it as the platform starts it.
 */
public class MongoStandIn implements AutoCloseable {
    public final MongoServer server = new MongoServer(new MemoryBackend());
    public final String url;

    public MongoStandIn() {
        // The URL is built from the address actually bound, so every test gets its own port and
        // its own empty in-memory database.
        InetSocketAddress address = server.bind();
        url = "mongodb://" + address.getHostString() + ":" + address.getPort();
    }

    public static ClientFactory factory(String url, String... properties) {
        Map<String, String> map = new HashMap<>();
        for (String property : properties) {
            // Splits at the first '=', so a value may itself hold '='. A property without '='
            // throws, because indexOf gives -1. A repeated key keeps its last value.
            map.put(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        return new ClientFactory(url, map, null, null);
    }

    /** Creates the connection and its service from a factory, and starts the service. */
    public static MongoFactoryConnectionService start(ClientFactory factory) throws Exception {
        MongoClientConnection connection = new MongoClientConnection();
        connection.init(factory);
        MongoFactoryConnectionService service = (MongoFactoryConnectionService) connection.createConnectionService();
        service.init();
        return service;
    }

    /** Sends a command to the service's lexicon processor, as the console does. */
    public static SLResponse invoke(MongoFactoryConnectionService service, MFSession session, String command) throws Exception {
        return service.getLexiconProcessor().invoke(command, session, 0);
    }

    /** The rows of a response's RowSet. */
    public static List<List<Object>> rows(SLResponse response) {
        List<List<Object>> rows = new ArrayList<>();
        for (Row row : response.getRowSet().getRows()) {
            // Arrays.asList wraps the row's values in column order, so a row compares equal to a
            // List.of of the same elements.
            rows.add(Arrays.asList(row.getValues()));
        }
        return rows;
    }

    @Override
    public void close() {
        server.shutdownNow();
    }
}
