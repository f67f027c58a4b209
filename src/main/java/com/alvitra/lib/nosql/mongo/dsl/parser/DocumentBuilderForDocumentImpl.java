/*
 * Builds org.bson Document instances with ArrayList arrays, passing each value through
 * replaceJsonExtended before it is returned for use.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.serialization.jackson.MongoSdoCodecBasedOnJackson;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class DocumentBuilderForDocumentImpl extends AbstractDocumentBuilder<Document> {

    @Override
    protected Document newDocument() { return new Document(); }

    @Override
    protected List newArray() { return new ArrayList(); }

    @Override
    protected Object convertValue(Object value) {
        return MongoSdoCodecBasedOnJackson.replaceJsonExtended(value);
    }
}
