/*
 * JSON argument that evaluates to an instance of a fixed target class. It parses the holder's JSON
 * and converts it through the connection codec. The JSON document argument's castTo creates it for
 * parameter types other than Object, Document, Bson and Class.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

/**
 * Method argument that corresponds json object argument in method
 */
public class MongoMethodJsonObjectArgument extends AbstractMongoMethodJsonArgument {

    private Class<?> clazz;

    MongoMethodJsonObjectArgument( Class<?> clazz, JsonArgumentHolder holder ){

        super( holder );
        this.clazz = clazz;
    }

    @Override
    public Class<?> resolveType( ExternalResolveTypeContext resolveTypeContext ) {
        return clazz;
    }

    @Override
    public MongoMethodArgument castTo( Class<?> type, ExternalResolveTypeContext resolveTypeContext ) {

        // Matches the target class or any of its supertypes; a subclass parameter does not match.
        return type.isAssignableFrom( clazz ) ? this : null;
    }

    @Override
    public Object execute( MongoFactoryConnectionService service,
                           ExternalExecutionContext executionContext ) throws Exception {
        // Declared outside the try so the error message can show the parsed document when
        // conversion fails; if parsing itself failed, the holder's text is shown instead.
        Object value = null;
        try {
            value = holder.getDocument( service, executionContext );
            return service.getConnection().getCodec().fromDocument( value, clazz );
        } catch( Exception exception ){

            throw new Exception( "Failed to deserialize value '" +( value != null? value : holder.toString()) +
                    "' to class '" + clazz.getName() + "'. Cause: " + exception.getMessage() );
        }
    }
}
