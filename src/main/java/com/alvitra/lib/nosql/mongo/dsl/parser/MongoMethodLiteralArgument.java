/*
 * Unquoted literal argument that can only be used once castTo has converted it. The text "null"
 * matches any parameter and executes to null. For enum parameters the text becomes an enum
 * argument, and for basic types known to TypeFactory it becomes a typed argument holding the
 * converted value. Other types do not match, and executing any literal other than "null" throws,
 * so callers must execute the cast result.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

/**
 * Method argument with mongo type
 */
public class MongoMethodLiteralArgument extends AbstractMongoMethodArgument {

    public MongoMethodLiteralArgument( String value ) {
        super( value );
    }

    @Override
    public Class<?> resolveType( ExternalResolveTypeContext resolveTypeContext ) {
        // Reports Object because the real type is only known after castTo.
        return Object.class;
    }

    @Override
    public MongoMethodArgument castTo( Class<?> type, ExternalResolveTypeContext resolveTypeContext ) {

        // "null" is checked before any conversion, so it matches any parameter type, primitives
        // included.
        if( value.equals( "null" ) ){

            return this;
        }

        if( type.isEnum() ){

            // enum literals are resolved through an enum argument of the target type
            return new MongoMethodEnumArgument( (Class<? extends Enum>) type, value ).
                    castTo( type, null );
        }

        Type<?> t = TypeFactory.resolveBasicType( type );

        if( t != null ){

            try{

                Object newValue = t.convertValue( value, null );
                // The typed argument takes the converted value's runtime class, and its castTo
                // compares classes through TypeFactory.unwrapBoxer.
                return new MongoMethodTypedArgument( newValue.getClass(), newValue );
            } catch( Exception e ){

                // A value that cannot be converted, for example text that is not a number for a
                // numeric parameter, means no match rather than an error.
                return null;
            }

        }

        return null;
    }

    @Override
    public Object execute( MongoFactoryConnectionService service,
                           ExternalExecutionContext executionContext) throws Exception {

        if( value.equals( "null" ) ){

            return null;
        }

        // Reached only if a literal is executed without first being replaced by its cast result.
        throw new UnsupportedOperationException( "execute is not allowed in literal argument" );
    }

    @Override
    public void toString(StringBuilder builder) {
        builder.append( value );
    }
}
