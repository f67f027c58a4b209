/*
 * Quoted string argument that evaluates to its text. It matches parameters that accept a String.
 * For a Class parameter it becomes a class argument that resolves the text as a semantic type
 * name, and other types do not match.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

public class MongoMethodStringArgument extends AbstractMongoMethodArgument {

    public MongoMethodStringArgument( String value ) {
        super( value );
    }

    @Override
    public Class<?> resolveType( ExternalResolveTypeContext resolveTypeContext ) {
        return String.class;
    }

    @Override
    public MongoMethodArgument castTo( Class<?> type, ExternalResolveTypeContext resolveTypeContext ) {

        // The String check runs first; Class is not assignable from String, so a Class parameter
        // falls through to the second test, e.g. 'Customer' for a Class parameter becomes a
        // semantic type lookup.
        return
                type.isAssignableFrom( String.class )
                ? this
                : (type == Class.class)
                ? new MongoMethodClassArgument( value )
                : null;
    }

    @Override
    public Object execute( MongoFactoryConnectionService service,
                           ExternalExecutionContext executionContext) throws Exception {

        return value;
    }

    @Override
    public void toString(StringBuilder builder) {
        // Printed in single quotes as it appears in the DSL text.
        builder.append( "'" ).append( value ).append( "'" );
    }
}
