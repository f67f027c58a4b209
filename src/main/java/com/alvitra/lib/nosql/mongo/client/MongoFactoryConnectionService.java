/*
 * Wraps a MongoClientConnection as a factory connection service. The base class's init hook opens
 * the connection, destroy closes it, and getConnection hands out that same connection object. It
 * also supplies a lexicon processor, built once and cached, and a new external parser on each
 * call, both bound to this service.
 */
package com.alvitra.lib.nosql.mongo.client;

import com.alvitra.lib.nosql.mongo.dsl.MongoFactoryConnectionLexiconProcessor;
import com.alvitra.lib.nosql.mongo.dsl.parser.external.MongoExternalParser;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sef.dispatcher.AbstractFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.slex.SemanticLexiconProcessor;

/**
 * Mongo factory connection service.
 *
 */
public class MongoFactoryConnectionService extends AbstractFactoryConnectionService {
    /**
     * Set once by the constructor and never replaced, so connect, disconnect and getConnection all
     * act on one object.
     */
    private MongoClientConnection connection;
    private MongoFactoryConnectionLexiconProcessor lexiconProcessor;

    MongoFactoryConnectionService(MongoClientConnection connection) {
        super();
        this.connection = connection;
    }

    @Override
    protected void onInit() throws Exception {
        connection.connect();
    }

    @Override
    public void destroy() {
        // A failed disconnect is only logged, not rethrown, so destroy returns normally either
        // way.
        try {
            connection.disconnect();
        } catch (ClientException ex) {
            logError("Disconnect failed. Cause: " + ex.getMessage());
        }
    }

    @Override
    public SemanticLexiconProcessor getLexiconProcessor() {
        // Built on the first request from the runtime context and this service's DSL component,
        // then reused by later calls.
        if (lexiconProcessor == null) {
            lexiconProcessor = new MongoFactoryConnectionLexiconProcessor(RuntimeContext.getInstance(), getDSLComponent(this));
        }
        return lexiconProcessor;
    }

    @Override
    public MongoClientConnection getConnection() {
        return connection;
    }

    @Override
    public ExternalParser getExternalParser() {
        return new MongoExternalParser(this);
    }
}
