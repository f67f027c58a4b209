package com.alvitra.lib.nosql.mongo.dsl.parser;

import java.util.Collections;
import java.util.List;

/**
 * Base of the method arguments holding a value read from the script, without external expressions
 */
public abstract class AbstractMongoMethodArgument implements MongoMethodArgument {

    protected String value;

    protected AbstractMongoMethodArgument( String value ) {
        this.value = value;
    }

    @Override
    public List<Object> getExternalExpressions() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(  );
        toString( builder );
        return builder.toString();
    }
}
