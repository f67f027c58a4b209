package com.alvitra.lib.nosql.mongo.dsl.parser;

import java.util.List;

/**
 * Base of the method arguments holding a json value read from the script
 */
public abstract class AbstractMongoMethodJsonArgument implements MongoMethodArgument {

    protected JsonArgumentHolder holder;

    protected AbstractMongoMethodJsonArgument( JsonArgumentHolder holder ) {
        this.holder = holder;
    }

    @Override
    public List<Object> getExternalExpressions() {
        return holder.getExternalExpressions();
    }

    @Override
    public void toString( StringBuilder builder ) {
        holder.toString( builder );
    }

    @Override
    public String toString() {
        return holder.toString();
    }
}
