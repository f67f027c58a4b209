// Stand-in for the Alvitra platform's FactoryConnectionService: the service the platform starts for a connection.
package com.alvitra.sef.factory.connection;

import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.slex.SemanticLexiconProcessor;

public interface FactoryConnectionService {

    void init() throws Exception;

    void destroy();

    SemanticLexiconProcessor getLexiconProcessor();

    UsableClientConnection getConnection();

    ExternalParser getExternalParser();
}
