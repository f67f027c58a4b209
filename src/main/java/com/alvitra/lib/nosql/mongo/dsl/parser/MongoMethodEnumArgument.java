/*
 * Argument naming an enum constant of a known enum class. castTo accepts only that exact enum
 * class and resolves the constant by name, rejecting the match when no constant has that name.
 * execute returns the cached constant, resolving it first if castTo has not run.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

/**
 * Method argument with enum
 */
public class MongoMethodEnumArgument extends AbstractMongoMethodArgument {

    private Class<? extends Enum> clazz;
    /**
     * Null until resolved, and also null when the name matches no constant.
     */
    private Enum enumValue;

    MongoMethodEnumArgument( Class<? extends Enum> clazz, String value ) {

        super( value );
        this.clazz = clazz;
    }

    @Override
    public Class<?> resolveType( ExternalResolveTypeContext resolveTypeContext ) {
        return clazz;
    }

    @Override
    public MongoMethodArgument castTo( Class<?> type, ExternalResolveTypeContext resolveTypeContext ) {

        // The parameter must be exactly this enum class; an Object parameter does not match.
        if( clazz.isEnum() && type == clazz ){

            initEnumValue();
            return enumValue == null ? null : this;
        }

        return null;
    }

    @Override
    public Object execute( MongoFactoryConnectionService service,
                           ExternalExecutionContext executionContext ) throws Exception {

        // If resolution failed earlier it is retried here, and execute then returns null.
        if( enumValue == null ){

            initEnumValue();
        }

        return enumValue;
    }

    private void initEnumValue(){
        try{

            // Enum.valueOf needs the exact constant name, case included; any failure is swallowed
            // and leaves null, which castTo treats as no match.
            enumValue = Enum.valueOf( clazz, value );
        } catch( Exception exception ){

            enumValue = null;
        }
    }

    @Override
    public void toString(StringBuilder builder) {
        builder.append( value );
    }
}
