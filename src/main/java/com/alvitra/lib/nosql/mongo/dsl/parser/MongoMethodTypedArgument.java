/*
 * Argument carrying an already converted value together with its class, built by literal casts and
 * by MongoMethodCall for batchSize. It matches a parameter when both classes are equal after
 * TypeFactory.unwrapBoxer. It executes to the stored value and has no external expressions.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

import java.util.Collections;
import java.util.List;

/**
 * Method argument with some typed value that parser knows (e.g. numbers)
 */
public class MongoMethodTypedArgument implements MongoMethodArgument {

    private Class<?> clazz;
    private Object value;

    MongoMethodTypedArgument( Class<?> clazz, Object value ) {
        this.clazz = clazz;
        this.value = value;
    }

    @Override
    public Class<?> resolveType( ExternalResolveTypeContext resolveTypeContext ) {
        return clazz;
    }

    @Override
    public MongoMethodArgument castTo( Class<?> type, ExternalResolveTypeContext resolveTypeContext ) {

        // Matching is by equality of the unwrapped classes, not by assignability; the batchSize
        // argument built with int.class matches batchSize(int).
        if( TypeFactory.unwrapBoxer( type ) == TypeFactory.unwrapBoxer( clazz )){

            return this;
        }

        return null;
    }

    @Override
    public Object execute( MongoFactoryConnectionService service,
                           ExternalExecutionContext executionContext ) throws Exception {
        return value;
    }

    @Override
    public List<Object> getExternalExpressions() {
        // The value is fixed at construction, so nothing depends on the external context.
        return Collections.emptyList();
    }

    @Override
    public void toString(StringBuilder builder) {
        // Uses the value's own toString; a null value prints as "null".
        builder.append( value );
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(  );
        toString( builder );
        return builder.toString();
    }

}
