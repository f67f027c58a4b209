/*
 * Wraps a Mongo method argument either as a DocumentBuilder chosen by document class or as an
 * ordered list of parts, such as raw strings and argument objects. Parts feed external-expression
 * collection, class propagation and text output. getDocument delegates to the builder, so it needs
 * a holder made with a document class.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.dsl.parser.external.MongoMethodExternalArgument;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

public class JsonArgumentHolder {
    private List<Object> parts = new ArrayList<Object>();
    private DocumentBuilder builder;

    public JsonArgumentHolder(Class<?> documentClass) {
        // Only the exact Document class passes this identity check; subclasses throw.
        if (documentClass == Document.class) builder = new DocumentBuilderForDocumentImpl();
        else throw new IllegalArgumentException("Wrong docuemnt class " + documentClass);
    }

    /**
     * Sets no builder, so getBuilder returns null for such a holder.
     */
    public JsonArgumentHolder(String value) { parts.add(value); }

    public void addPart(Object part) {
        parts.add(part);
    }

    public DocumentBuilder getBuilder() { return builder; }

    /**
     * Only MongoMethodArgument parts contribute, in part order; strings are skipped.
     */
    public List<Object> getExternalExpressions() {
        List<Object> result = new ArrayList<Object>();
        for (Object part : parts) {
            if (part instanceof MongoMethodArgument) {
                result.addAll(((MongoMethodArgument)part).getExternalExpressions());
            }
        }
        return result;
    }

    /**
     * Only MongoMethodExternalArgument parts receive the class.
     */
    public void setClass(Class<?> clazz) {
        for (Object part : parts) {
            if (part instanceof MongoMethodExternalArgument) {
                ((MongoMethodExternalArgument) part).setClass(clazz);
            }
        }
    }

    public Map getDocument(MongoFactoryConnectionService service, ExternalExecutionContext executionContext) throws Exception {
        return builder.getResolveResultDocument(service, executionContext);
    }

    /**
     * True when the string, ignoring outer whitespace, starts with { or [ and ends with the
     * matching bracket; for "  {a:1} ", i=2 and j=6, so true. The text between is not checked.
     */
    public static boolean isJsonValue(Object value) {
        if (!(value instanceof String)) return false;
        String svalue = (String)value;
        if (svalue.length() == 0) return false;
        int i = 0;
        for (i = 0; i < svalue.length() && Character.isWhitespace(svalue.charAt(i)); i++);
        if (i == svalue.length()) return false;
        char c = svalue.charAt(i);
        if (i < svalue.length() && (c == '{' || c == '[')) {
            int j;
            for (j = svalue.length() - 1; j > i && Character.isWhitespace(svalue.charAt(j)); j--);
            // A lone bracket such as " { " leaves j equal to i and is rejected.
            if (j <= i) return false;
            char cc = svalue.charAt(j);
            return (cc == '}' && c == '{') || (cc == ']' && c == '['); 
        }
        return false;
    }

    public static boolean isSimpleObject(Object object) {
        return object != null && isSimpleClass(object.getClass());
    }

    /**
     * Any Number subclass counts, but String, Boolean and ObjectId must match exactly.
     */
    public static boolean isSimpleClass(Class<?> clazz) {
        return String.class == clazz ||
                Number.class.isAssignableFrom(clazz) ||
                Boolean.class == clazz ||
                ObjectId.class == clazz;
    }

    /**
     * Appends each part's string form in order.
     */
    public void toString(StringBuilder builder) {
        for (Object part : parts) builder.append(part);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        toString(builder);
        return builder.toString();
    }
}
