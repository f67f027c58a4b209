/*
 * Wraps a parsed MongoCallSequence so the external execution framework can inspect, type and run
 * it. getExternalExpressions gathers the embedded expressions from the arguments of method calls.
 * resolveType and execute both cast the context's callable to MongoFactoryConnectionService and
 * pass the sequence's result through a MongoResultConverter built by the shared private factory
 * method, so type resolution and execution use the same result object class.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser.external;

import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.dsl.MongoResultConverter;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCall;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoCallSequence;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoMethodArgument;
import com.alvitra.lib.nosql.mongo.dsl.parser.MongoMethodCall;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.slex.SLSessionData;

import java.util.ArrayList;
import java.util.List;

public class MongoExecutionStatement implements ExecutionStatement {
  private MongoCallSequence callStatement;

  public MongoExecutionStatement(MongoCallSequence callStatement) {
    this.callStatement = callStatement;
  }

  /**
   * Goes through the calls in sequence order and each argument in order; calls that are not
   * MongoMethodCall add nothing, so an empty sequence or one without method calls gives an empty
   * list.
   */
  public List<Object> getExternalExpressions() {
    List<Object> result = new ArrayList<>();
    for (MongoCall mongoCall : callStatement.getCalls()) {
      if (mongoCall instanceof MongoMethodCall) {
        for (MongoMethodArgument argument : ((MongoMethodCall)mongoCall).getArguments()) {
          result.addAll(argument.getExternalExpressions());
        }
      }
    }
    return result;
  }

  public Class<?> resolveType(ExternalExecutionContext executionContext) {
    // Resolves the type with no target class and string mode off, converting the sequence's
    // resolved result class instead of a runtime value.
    return createMongoResultConverter((MongoFactoryConnectionService)executionContext.getCallable(),
        executionContext.getSLSessionData(), null, false).convert(callStatement.resolveResultClass(executionContext));
  }

  public Object execute(ExternalExecutionContext executionContext, Class<?> targetClass) throws Exception {
    // If the context's callable is not a MongoFactoryConnectionService, this cast throws
    // ClassCastException before anything runs.
    Object object = callStatement.execute((MongoFactoryConnectionService)executionContext.getCallable(), executionContext);
    // String mode is chosen only when no target class is given and the result is an UpdateResult
    // or DeleteResult; e.g. a DeleteResult with targetClass null gives true, but the same result
    // with a target class gives false.
    return createMongoResultConverter((MongoFactoryConnectionService)executionContext.getCallable(),
        executionContext.getSLSessionData(), targetClass, targetClass == null && (object instanceof UpdateResult || object instanceof DeleteResult)).convert(object);
  }

  private MongoResultConverter createMongoResultConverter(MongoFactoryConnectionService service,
                                                          SLSessionData slSessionData,
                                                          Class<?> targetClass, boolean asString) {
    // Each converter takes its object class from the sequence, whatever target class or mode the
    // caller chooses.
    return MongoResultConverter.builder(service, slSessionData).
        setObjectClass(callStatement.getResultObjectClass()).setObjectAsString(asString).
        setResultClass(targetClass).build();
  }

  public String toString() {
    return callStatement.toString();
  }

}
