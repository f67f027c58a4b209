/*
 * Defines the event interface for building a document from JSON parse events (object and array
 * starts and ends, field names, values), then returning the result as a resolved map.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;

import java.util.Map;

public interface DocumentBuilder {
    void startJsonObject();

    void endJsonObject();

    void setFieldName(String name);

    void setFieldValue(Object value);

    void startJsonArray();

    void endJsonArray();

    /**
     * Returns a raw Map and may throw any checked exception.
     */
    Map getResolveResultDocument(MongoFactoryConnectionService service, ExternalExecutionContext executionContext) throws Exception;

}
