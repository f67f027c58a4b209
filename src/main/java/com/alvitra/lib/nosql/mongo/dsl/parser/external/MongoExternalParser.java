/*
 * Turns a script into an ExecutionStatement by parsing it with a MongoCallParser bound to the
 * service, with the parser context set and database-prefix parsing switched on. In complete mode,
 * parse returns no statement and instead throws a ParserCompletionException that carries the
 * completer's suggestions. setCompleteMode has to be called before parse for that to apply.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser.external;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.dsl.MongoCompleter;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCallParser;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCallSequence;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalParser;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import com.alvitra.tools.parser.ParserCompletionException;
import com.alvitra.tools.parser.ParserException;

public class MongoExternalParser implements ExternalParser {
  private MongoFactoryConnectionService service;
  private boolean isCompleteMode;

  public MongoExternalParser(MongoFactoryConnectionService service) {
    this.service = service;
  }

  public ExecutionStatement parse(String script, ExternalParserContext<?> externalParserContext) throws ParserException {
    // A new parser on every call means no parse state carries over from one script to the next.
    MongoCallParser parser = new MongoCallParser(service);
    parser.setExternalParserContext(externalParserContext);
    parser.setParseDBPrefix(true);
    // In this branch parse never returns normally; callers have to catch ParserCompletionException
    // to get the completion result, which is computed with an empty second argument and a null
    // last argument.
    if(isCompleteMode) {
      parser.setExternalParserContext(externalParserContext);
      throw new ParserCompletionException(new MongoCompleter(parser).complete(script, "", service, null));
    }
    // Parse failures surface as ParserException from the parser; on success the sequence is
    // wrapped for execution.
    MongoCallSequence callStatement = parser.parse(script);
    return new MongoExecutionStatement(callStatement);
   }

  public void setCompleteMode(boolean completeMode) {
    isCompleteMode = completeMode;
  }
}
