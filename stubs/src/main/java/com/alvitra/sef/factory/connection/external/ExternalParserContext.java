// Stand-in for the Alvitra platform's ExternalParserContext: the script around an external parser, which reads
// the script's own expressions at a position.
package com.alvitra.sef.factory.connection.external;

public interface ExternalParserContext<E> extends ExternalResolveTypeContext {

    void setPosition(int position);

    int getPosition();

    /** Reads one expression at the position and moves past it. */
    E parseExpression() throws Exception;
}
