/*
 * JSON text argument that evaluates to a bson Document, or to Bson when matched to a Bson
 * parameter. castTo keeps itself for Object, Document and Bson parameters and rejects Class. For
 * any other type it hands the same holder to a JSON object argument that deserializes into that
 * type. resultType carries the Bson choice from castTo to execute.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.mongodb.util.JSONParseException;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoMethodJsonDocumentArgument extends AbstractMongoMethodJsonArgument {

    /**
     * Starts as Document; castTo switches it to Bson and nothing switches it back.
     */
    private Class<?> resultType = Document.class;

    public MongoMethodJsonDocumentArgument( String value ) {
        this(new JsonArgumentHolder( value ));
    }

    public MongoMethodJsonDocumentArgument( JsonArgumentHolder holder ) {
        super( holder );
    }

    @Override
    public Class<?> resolveType( ExternalResolveTypeContext resolveTypeContext ) {
        return resultType;
    }

    @Override
    public MongoMethodArgument castTo( Class<?> type, ExternalResolveTypeContext resolveTypeContext ) {

        if( (type == Object.class) || (type == Document.class) ){

            return this;
        } else if( type == Bson.class ){

            resultType = Bson.class;
            return this;
        } else if( type == Class.class ){

            return null;
        }

        // Any other parameter type, such as a user class, gets an argument that converts the same
        // JSON into that class.
        return new MongoMethodJsonObjectArgument( type, holder );
    }

    @Override
    public Object execute( MongoFactoryConnectionService service,
                           ExternalExecutionContext executionContext ) throws Exception {
        try {
            Object result =  holder.getDocument( service, executionContext );
            if( this.resultType == Bson.class ){

                // The parsed document is converted to Bson by the connection's codec only when a
                // Bson parameter was matched.
                result = service.getConnection().getCodec().toBson( result );
            }
            return result;
        } catch ( JSONParseException exception ){

            // Parse errors are rethrown as a plain Exception carrying the parser's message.
            throw new Exception( "Could not parse given json. Cause: " + exception.getMessage() );
        }
    }

}
