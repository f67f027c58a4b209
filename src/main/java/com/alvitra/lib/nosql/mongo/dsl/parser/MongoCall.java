package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

/**
 * Base interface of JavaScript for the MongoDB call. Sequence of calls
 * represents JavaScript for MongoDB call.
 */
public interface MongoCall {
    Class<?> resolveResultClass(Class<?> prevResultClass, ExternalResolveTypeContext context);

    Object execute(MongoFactoryConnectionService service, Object prevResult, ExternalExecutionContext context) throws Exception;

    void toString(StringBuilder builder);
}
