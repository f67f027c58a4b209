/*
 * Wraps a MongoDB driver client behind the framework's client-connection contract. init reads host
 * and port from the factory URL and builds a codec registry. connect opens the driver client and
 * database handle, and a background worker pings once to move the state to CONNECTED. connect,
 * disconnect and the state checks in ping synchronize on the instance and drive the
 * ConnectionState transitions, and errors reach the exception listener as ClientException code
 * 1030. Data operations call checkState first, then turn entities and JSON criteria strings into
 * driver documents and Bson through the lazily built codec, so init must precede connect and
 * connect must precede any data call.
 */
package com.alvitra.lib.nosql.mongo.client;

import com.mongodb.DBObjectCodecProvider;
import com.mongodb.DBRefCodecProvider;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.geojson.codecs.GeoJsonCodecProvider;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.nosql.mongo.client.serialization.BasicJavaTypesCodecProvider;
import com.alvitra.lib.nosql.mongo.client.serialization.MongoSdoCodec;
import com.alvitra.lib.nosql.mongo.client.serialization.MongoSdoCodecException;
import com.alvitra.lib.nosql.mongo.client.serialization.jackson.DocumentCodecProviderCustomized;
import com.alvitra.lib.nosql.mongo.client.serialization.jackson.MongoSdoCodecBasedOnJackson;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.UsableClientConnection;
import com.alvitra.service.osf.clients.AbstractClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.Document;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.ValueCodecProvider;
import org.bson.codecs.configuration.CodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

/**
 * A connection to a Mongo DB database
 *
 */
public class MongoClientConnection extends AbstractClientConnection implements UsableClientConnection {
    private String host; // database host
    private int port; // database port
    /**
     * Built on first use by getCodec from codecRegistry.
     */
    private MongoSdoCodec<?> codec; // The Codec to use with database
    /**
     * Set by init and shared by the codec and the database handle.
     */
    private CodecRegistry codecRegistry; // The Codec Registry to use with database
    /**
     * Non-null means the client is open; connect, disconnect and ping test it under the instance
     * lock.
     */
    private MongoClient mongoClient; // Reference to MongoClient instance.
    /**
     * Set together with mongoClient in openMongoClient; closeMongoClient clears only mongoClient,
     * which is why ping and checkState test both fields.
     */
    private MongoDatabase database; // Reference to configured database.

    static {
        // initiate mongo logging
        try {
            // Any exception while reading the logging configuration is logged and does not stop
            // the class from loading.
            LogManager.getLogManager().readConfiguration(
                    MongoClientConnection.class.getResourceAsStream("/logging.properties"));
        } catch (Exception ex) {
            Trace.logError(MongoClientConnection.class, "Failed to set java.util.logging.LogManager configuration.");
            Trace.logException(MongoClientConnection.class, ex, true);
        }
    }

    @Override
    public void init(ClientFactory factory) throws ClientException {
        // Kept for getUrl and openMongoClient, which read the database name, user, password and
        // options from it later.
        this.factory = factory; // keep the reference to factory object which created this connection
        // Host and port come from the same factory URL and feed both the ServerAddress and the log
        // messages.
        this.host = getUrlHost(factory.getUrl());
        this.port = getUrlPort(factory.getUrl());

        // log basic version information
        logInfo(Version.getVersionString());

        logInfo("Using jackson codec for mongo connection.");

        // Lookups go through the registries in order and, within one, through the providers in
        // order, and the first codec found wins, so BasicJavaTypesCodecProvider only serves
        // classes that none of the driver providers or the customized document provider handle.
        codecRegistry = CodecRegistries.fromRegistries(
                CodecRegistries.fromProviders(
                        Arrays.asList(new CodecProvider[]{
                                new ValueCodecProvider(),
                                new DBRefCodecProvider(),
                                new DocumentCodecProviderCustomized(),
                                new DBObjectCodecProvider(),
                                new BsonValueCodecProvider(),
                                new GeoJsonCodecProvider()})),
                CodecRegistries.fromProviders(
                        new BasicJavaTypesCodecProvider()));
    }

    @Override
    public MongoSdoCodec<?> getCodec() {
        // Depends on codecRegistry, so it must not be first called before init.
        if (codec == null) {
            codec = new MongoSdoCodecBasedOnJackson(codecRegistry);
        }
        return codec;
    }

    @Override
    public synchronized void connect() throws ClientException {
        // Calling connect while already open does nothing; the state stays CONNECTING until the
        // background ping succeeds.
        if (mongoClient == null) { // not opened yet
            setState(ConnectionState.CONNECTING);
            // If opening fails, openMongoClient has already notified the listener, disconnected
            // and thrown, so the worker below never starts.
            openMongoClient(); // implementation-dependent open connection operation

            // The first ping runs on its own thread so connect returns without waiting for the
            // server; it blocks on the lock until connect returns.
            new SingleTaskWorker("SVC:MongoConnect.Worker",
                    "Pings mongo database first time after connect in background.") {

                @Override
                protected void doExecute() throws FabricException, InterruptedException {
                    try {
                        MongoClientConnection.this.ping();
                    } catch (Throwable ex) {
                        // Only logged here, because a failed ping command has already set
                        // RECONNECTING and notified the listener itself.
                        MongoClientConnection.this.logError("Ping connection failed. Error: " + ex.getMessage());
                    }
                }
            }.start();
        }
    }

    @Override
    public synchronized void disconnect() throws ClientException {
        // Both branches end in CLOSED, so calling disconnect twice is harmless.
        if (mongoClient != null) { // opened
            setState(ConnectionState.CLOSING);
            closeMongoClient(); // implementation-dependent close connection operation
            setState(ConnectionState.CLOSED);
        } else { // not opened yet
            setState(ConnectionState.CLOSED);
        }
    }

    @Override
    public int ping() throws ClientException {
        // Result codes: 0 when the server answered, -1 when the command failed, and -2 when the
        // connection is closed or was closed while the command ran.
        Exception exception = null;
        synchronized (this) {
            if (mongoClient == null || database == null) {
                setState(ConnectionState.CLOSED);
                return -2; // connection is closed yet
            }
        }

        try {
            // The network call runs outside the lock so a slow server does not hold up connect or
            // disconnect; the state is checked again afterwards because disconnect may have run
            // meanwhile.
            database.runCommand(new BsonDocument("ping", new BsonInt32(1))); // ping the Mongo DB by issuing ping command
        } catch (Exception ex) {
            exception = ex;
        }

        synchronized (this) {
            // If disconnect cleared the client during the command, the outcome is -2 whether or
            // not the command failed.
            if (mongoClient != null) { // open
                if (exception != null) { // operation failed - switch to reconnecting and raise the exception
                    setState(ConnectionState.RECONNECTING);
                    raiseException(exception);
                    return -1;
                } else { // pinging of a database was successful
                    // Server info is logged only on the first success after CONNECTING or
                    // RECONNECTING; getIsMaster and getBuildInfo pass checkState because the lock
                    // is held and both fields are set.
                    if (getState() != ConnectionState.CONNECTED) { // first time connect
                        setState(ConnectionState.CONNECTED);
                        try {
                            logInfo("Successfully connected to mongo server on " + host + ":" + port + ".");
                            logInfo("isMasterResult: " + getIsMaster());
                            logInfo("buildInfoResult: " + getBuildInfo());
                        } catch (Exception ex) { // build info ignored
                            // A failure while fetching server info does not undo the CONNECTED
                            // state.
                            logError("Failed to get server info. Cause: " + ex.getMessage());
                        }
                    }
                    setState(ConnectionState.CONNECTED);
                    return 0;
                }
            } else { // probably closing
                return -2;
            }
        }
    }

    @Override
    public void raiseException(Exception exception) {
        // With no listener registered, the exception is dropped.
        if (getExceptionEventListener() != null) {
            getExceptionEventListener().onEvent(new ClientException(1030, exception));
        }
    }

    @Override
    public String getUrl() {
        return factory.getUrl();
    }

    /**
     * Open new connection to the Mongo DB database.
     *
     * @throws ClientException on error
     */
    private void openMongoClient() throws ClientException {
        if (mongoClient == null) {
            try {
                // get the name of the database to connect to
                String dataspace = factory.getProperty(MongoProperties.database);
                // A missing or blank database name is rejected before any driver object is
                // created, and the catch below reports it as an open error.
                if (dataspace == null || dataspace.trim().length() == 0) {
                    throw new IllegalArgumentException("Dataspace property is not set.");
                }

                List<MongoCredential> credentialsList = new ArrayList<>();
                // Credentials are added only when a non-empty default user is configured, and they
                // authenticate against the same database that is opened; a null password then
                // fails with a NullPointerException, which the catch below turns into an open
                // error.
                if (factory.getDefaultUser() != null && factory.getDefaultUser().length() > 0) {
                    credentialsList = Arrays.asList(MongoCredential.createCredential(factory.getDefaultUser(), dataspace,
                            factory.getDefaultPassword().toCharArray()));
                }

                // create Option builder to build MongoClientOptions instance
                MongoClientOptions options = MongoOptionsBuilder.builder().build(factory);
                logInfo("Connecting to mongo database on " + host + ":" + port + ", credentials " + credentialsList
                        + ", database: " + dataspace + ", options: " + options);

                // create the Mongo client - a driver for Mongo DB
                mongoClient = new MongoClient(new ServerAddress(host, port), credentialsList, options);
                // The handle is bound to codecRegistry so every read and write uses the customized
                // codecs.
                database = mongoClient.getDatabase(dataspace).withCodecRegistry(codecRegistry);
            } catch (Exception exception) {
                // Order matters: the listener is told first, then disconnect closes any half-built
                // client and sets CLOSED (the lock is reentrant under connect), and only then is
                // the exception thrown to the caller.
                raiseException(exception);
                disconnect(); // rollback
                throw new ClientException(1030, "Open Mongo connection error: " +
                        exception.getMessage(), exception);
            }
        }
    }

    /**
     * Close connection to the Mongo DB database.
     *
     * @throws ClientException on error
     */
    private void closeMongoClient() throws ClientException {
        if (mongoClient != null) {
            try {
                mongoClient.close();
                // Cleared on success and on failure, so a later connect always builds a fresh
                // client.
                mongoClient = null;
                logInfo("Mongo client closed.");
            } catch (Exception exception) {
                mongoClient = null;
                logInfo("Closing mongo client failed. Cause: " + exception.getMessage());
                // A close failure is not thrown; it reaches only the listener, and disconnect
                // still ends in CLOSED.
                setState(ConnectionState.CLOSED);
                raiseException(new ClientException(1030, "Close Mongo connection error: " +
                        exception.getMessage(), exception));
            }
        }
    }

    @Override
    protected void checkState() throws ClientException {
        if (mongoClient == null || database == null) {
            throw new ClientException(1030, "Mongo connection is not opened.");
        }
    }

    @Override
    public <T> Object toDocument(T entity) throws ClientException {
        try {
            return getCodec().toDocument(entity);
        } catch (MongoSdoCodecException e) {
            throw new ClientException(1030, e.getMessage(), e);
        }
    }

    @Override
    public <T> T fromDocument(Object document, Class<T> valueType) throws ClientException {
        try {
            return getCodec().fromDocument(document, valueType);
        } catch (MongoSdoCodecException e) {
            throw new ClientException(1030, e.getMessage(), e);
        }
    }

    @Override
    public Bson toBson(Object object) throws ClientException {
        try {
            return getCodec().toBson(object);
        } catch (MongoSdoCodecException e) {
            throw new ClientException(1030, e.getMessage(), e);
        }
    }

    public Document getBuildInfo() throws ClientException {
        // Goes through getDatabase, so it throws ClientException when the connection is not open.
        return getDatabase().runCommand(new BsonDocument("buildinfo", new BsonInt32(1)));
    }

    public Document getIsMaster() throws ClientException {
        return getDatabase().runCommand(new BsonDocument("ismaster", new BsonInt32(1)));
    }

    @Override
    public String getServerVersion() throws ClientException {
        // Any failure, including a closed connection or a missing version field, gives "unknown"
        // instead of an exception.
        try {
            // get server version
            Document command = getBuildInfo();
            return command.getString("version");
        } catch (Exception exception) {
            logError("Failed to get server info. Cause: " + exception.getMessage());
        }
        return "unknown";
    }

    /**
     * Get MongoDatabase instance
     *
     * @return the configured database
     * @throws ClientException if the connection is not opened
     */
    public MongoDatabase getDatabase() throws ClientException {
        checkState();
        return database;
    }

    @Override
    public List<String> listCollections() throws ClientException {
        checkState();
        // into drains the whole iterable into a new list.
        return this.database.listCollectionNames().into(new ArrayList<>());
    }

    @Override
    public <T, TT> void insert(String collection, T object) throws ClientException {
        checkState();
        // The converted document is inserted into a collection typed by the codec's document
        // class.
        getCollection(collection).insertOne(toDocument(object));
    }

    @Override
    public <T> UpdateResult update(String collection, T object) throws ClientException {
        return update(collection, object, null);
    }

    @Override
    public <T> UpdateResult update(String collection, T object, String jsonCriteria) throws ClientException {
        return update(collection, object, jsonCriteria, new UpdateOptions());
    }

    @Override
    public <T> UpdateResult update(String collection, T object, String jsonCriteria, UpdateOptions options) throws ClientException {
        checkState();
        // A null criteria becomes the empty filter "{}", which matches every document, and
        // updateMany changes all matches.
        if (jsonCriteria == null) {
            jsonCriteria = "{}";
        }
        // The whole converted entity goes under $set, so only the fields it carries are
        // overwritten; for example entity {a:1} applied to {a:0,b:2} gives {a:1,b:2}.
        Map replace = getCodec().newDocument(); // create new document of database-depended document type
        replace.put("$set", toDocument(object));
        // Options such as upsert come from the caller; the shorter overloads pass a default
        // UpdateOptions.
        UpdateResult res = getCollection(collection).updateMany(toBson(jsonCriteria), toBson(replace), options);
        return res;
    }

    @Override
    public <T> DeleteResult deleteAll(String collection) throws ClientException {
        // A null criteria becomes "{}", so every document in the collection is deleted.
        return delete(collection, null);
    }

    @Override
    public <T> DeleteResult delete(String collection, String jsonCriteria) throws ClientException {
        checkState();
        if (jsonCriteria == null) {
            jsonCriteria = "{}";
        }
        return getCollection(collection).deleteMany(toBson(jsonCriteria));
    }

    @Override
    public long count(String collection) throws ClientException {
        checkState();
        // Counts every document in the collection, using the database's default document class
        // rather than getCollection.
        return database.getCollection(collection).count();
    }

    @Override
    public <T> List<T> findAll(String collection, Class<T> returnedObjectsType) throws ClientException {
        return findAll(collection, returnedObjectsType, null);
    }

    @Override
    public <T> T findOne(String collection, Class<T> returnedObjectsType) throws ClientException {
        return findOne(collection, returnedObjectsType, null);
    }

    @Override
    public <T> List<T> findAll(String collection, Class<T> returnedObjectsType, String jsonCriteria) throws ClientException {
        return findAll(collection, returnedObjectsType, jsonCriteria, null);
    }

    @Override
    public <T> List<T> findAll(String collection, Class<T> returnedObjectsType, String jsonCriteria, String jsonFieldsToInclude) throws ClientException {
        checkState();
        // A null criteria becomes "{}", returning the whole collection.
        if (jsonCriteria == null) {
            jsonCriteria = "{}";
        }
        FindIterable<?> find = getCollection(collection) // collection of Document instance
                .find(toBson(jsonCriteria));
        // A null or empty projection returns full documents.
        if (jsonFieldsToInclude != null && jsonFieldsToInclude.length() > 0) {
            find.projection(toBson(jsonFieldsToInclude));
        }
        MongoCursor<?> curs = find.iterator();
        List<T> lst = new ArrayList<>();
        try {
            while (curs.hasNext()) {
                // read document and convert it to returnedObjectsType instance
                lst.add(fromDocument(curs.next(), returnedObjectsType));
            }
        } finally {
            // The cursor is closed even when converting a document throws.
            curs.close();
        }
        return lst;
    }

    @Override
    public <T> T findOne(String collection, Class<T> returnedObjectsType, String jsonCriteria) throws ClientException {
        return findOne(collection, returnedObjectsType, jsonCriteria, null);
    }

    @Override
    public <T> T findOne(String collection, Class<T> returnedObjectsType, String jsonCriteria, String jsonFieldsToInclude) throws ClientException {
        checkState();
        // A null criteria becomes "{}", so without criteria the first document the server returns
        // is used.
        if (jsonCriteria == null) {
            jsonCriteria = "{}";
        }
        FindIterable<?> find = getCollection(collection) // collection of Document instance
                .find(toBson(jsonCriteria));
        if (jsonFieldsToInclude != null && jsonFieldsToInclude.length() > 0) {
            find.projection(toBson(jsonFieldsToInclude));
        }
        // Asks the server for at most one document.
        find.limit(1);
        MongoCursor<?> curs = find.iterator();
        if (curs.hasNext()) {
            return fromDocument(curs.next(), returnedObjectsType);
        }
        // Returns null when nothing matches.
        return null;
    }

    public <TT> MongoCollection<TT> getCollection(String collection) {
        // The raw Class cast lets the codec's document type stand in for TT; this method calls no
        // checkState itself, and the callers in this class check first.
        return database.getCollection(collection, (Class) getCodec().getDocumentClass());
    }

    @Override
    public FactoryConnectionService createConnectionService() {
        // Each call returns a new service bound to this connection.
        return new MongoFactoryConnectionService(this);
    }

}
