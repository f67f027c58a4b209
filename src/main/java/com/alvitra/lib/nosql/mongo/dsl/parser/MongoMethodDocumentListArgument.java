/*
 * Argument made of a list of JSON holders that evaluates to a List of bson Documents. It matches
 * only a parameter declared exactly as List. Each holder is turned into a Document by wrapping it
 * in a JSON document argument, and the external expressions of all holders are collected in holder
 * order.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalResolveTypeContext;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * Method argument that corresponds list of documents method argument
 */
public class MongoMethodDocumentListArgument implements MongoMethodArgument {

    private List<JsonArgumentHolder> holders;

    MongoMethodDocumentListArgument( List<JsonArgumentHolder> holders ){
        this.holders = holders;
    }

    @Override
    public Class<?> resolveType(ExternalResolveTypeContext resolveTypeContext) {
        return List.class;
    }

    @Override
    public MongoMethodArgument castTo(Class<?> type, ExternalResolveTypeContext resolveTypeContext) {
        // Exact equality: a parameter typed Collection, Object or ArrayList does not match.
        if ( type == List.class ) {
            return this;
        }

        return null;
    }

    @Override
    public Object execute(MongoFactoryConnectionService service, ExternalExecutionContext executionContext) throws Exception {

        List<Document> result = new ArrayList<>();
        for(JsonArgumentHolder holder: holders){

            // A freshly built JSON document argument has never had castTo called, so its result
            // type stays Document and the cast holds; it is executed with a null execution
            // context.
            result.add( (Document)new MongoMethodJsonDocumentArgument( holder ).execute( service, null ) );
        }

        return result;
    }

    @Override
    public List<Object> getExternalExpressions() {
        List<Object> result = new ArrayList<>(  );

        for(JsonArgumentHolder holder: holders){
            // Expressions are flattened in holder order, first holder's expressions first.
            result.addAll( holder.getExternalExpressions() );
        }

        return result;
    }

    @Override
    public void toString(StringBuilder builder) {
        // Uses the list's own formatting, so the output looks like [a, b] with each holder's
        // toString.
        builder.append( holders.toString() );
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(  );
        toString( builder );
        return builder.toString();
    }
}
