/*
 * Argument holding a semantic type name that evaluates to the Java Class registered for that name.
 * It matches only parameters that can hold a Class. execute looks the name up in the runtime
 * semantic type cache and loads the stored class name through the execution context's class
 * loader. It fails when the name is unknown.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

/**
 * Method argument with a semantic type name resolved to its class
 */
public class MongoMethodClassArgument extends AbstractMongoMethodArgument {

    public MongoMethodClassArgument( String value ) {
        super( value );
    }

    @Override
    public Class<?> resolveType( ExternalResolveTypeContext resolveTypeContext ) {
        return Class.class;
    }

    @Override
    public MongoMethodArgument castTo( Class<?> type, ExternalResolveTypeContext resolveTypeContext ) {

        // True for Class and its supertypes such as Object, so an Object parameter also accepts
        // this argument.
        return type.isAssignableFrom( Class.class ) ? this : null;
    }

    @Override
    public Object execute( MongoFactoryConnectionService service,
                           ExternalExecutionContext executionContext ) throws Exception {
        SemanticType semanticType =
                RuntimeContext.getInstance().getSemanticTypeCache().lookupSemanticType( value );
        // An unknown name is reported here instead of letting loadClass fail on a null class name.
        if ( semanticType == null ) {

            throw new Exception( "Semantic type '" + value + "' doesn't exist." );
        }

        return ClassUtils.loadClass( semanticType.getClassName(),
                executionContext.getClassLoader() );
    }

    @Override
    public void toString(StringBuilder builder) {
        // Rendered in single quotes, matching how the string argument it comes from is printed.
        builder.append( "'" ).append( value ).append( "'" );
    }
}
