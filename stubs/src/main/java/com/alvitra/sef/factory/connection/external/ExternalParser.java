// Stand-in for the Alvitra platform's ExternalParser: reads a connection's calls inside the platform's scripts.
package com.alvitra.sef.factory.connection.external;

import com.alvitra.tools.parser.ParserException;

public interface ExternalParser {

    ExecutionStatement parse(String script, ExternalParserContext<?> externalParserContext) throws ParserException;

    void setCompleteMode(boolean completeMode);
}
