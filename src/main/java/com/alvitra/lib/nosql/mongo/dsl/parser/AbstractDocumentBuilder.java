/*
 * Builds a nested tree of maps and lists from a stream of JSON events (object and array start and
 * end, field name, field value), then resolves it into a fresh tree in which embedded external
 * arguments are executed. A stack of holders tracks each open container. Each holder keeps the
 * documents being filled and the pending field name, and a finished object or array is stored in
 * the parent's last document under that name. Subclasses supply the document and list types and
 * the value conversion.
 */
package com.alvitra.lib.nosql.mongo.dsl.parser;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.dsl.parser.external.MongoMethodExternalArgument;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.bson.Document;
import org.bson.conversions.Bson;

public abstract class AbstractDocumentBuilder<T extends Map> implements DocumentBuilder {
    /**
     * One open container. For an object, documents holds just that object. For an array, it holds
     * the elements in order, and fieldName is set only while a field of the last element object is
     * pending.
     */
    private static class DocumentHolder<T> {
        List<T> documents = new ArrayList<T>();
        String fieldName = null;
        boolean isArray = false;
    }


    private Stack<DocumentHolder<T>> holders;
    private boolean isArray;
    /**
     * Root value once the outermost container closes: a map for an object root, the element list
     * for an array root. It stays null until then.
     */
    private Object result;


    @Override
    public void startJsonObject() {
        if (holders == null) holders = new Stack<DocumentHolder<T>>();
        // A new holder is pushed for the root object, or when a field name is pending because the
        // object is that field's value. Otherwise the top holder is an array awaiting an element,
        // so the object is appended there and filled in place.
        if (holders.isEmpty() || holders.lastElement().fieldName != null) {
            DocumentHolder<T> holder = new DocumentHolder<T>();
            holder.documents.add(newDocument());
            holders.add(holder);
        }
        else {
            holders.lastElement().documents.add(newDocument());
        }
    }

    @Override
    public void endJsonObject() {
        DocumentHolder<T> holder = holders.peek();
        // An object that is an array element has no holder of its own and is already in the
        // array's list, so nothing is popped. Otherwise the finished object becomes the result if
        // it was the root, or the parent's pending field value.
        if (!holder.isArray) {
            T document = holders.pop().documents.get(0);
            if (holders.isEmpty()) {
                result = document;
            }
            else {
                setFieldValue(document);
            }
        }
    }

    @Override
    public void setFieldName(String name) {
        holders.peek().fieldName = name;
    }

    @Override
    public void setFieldValue(Object value) {
        DocumentHolder<T> holder = holders.peek();
        // With no pending name in an array, the value is appended as a new element. Otherwise it
        // is put into the last document, e.g. setFieldName("a") then setFieldValue(1) puts a with
        // the converted 1. Clearing the name lets the next array element be appended instead.
        if (holder.isArray && holder.fieldName == null) ((List)holder.documents).add(convertValue(value));
        else holder.documents.get(holder.documents.size() - 1).put(holder.fieldName, convertValue(value));
        holder.fieldName = null;
    }

    @Override
    public void startJsonArray() {
        if (holders == null) {
            holders = new Stack<DocumentHolder<T>>();
            isArray = true;
        }
        DocumentHolder<T> holder = new DocumentHolder<T>();
        holder.isArray = true;
        holders.add(holder);
    }

    @Override
    public void endJsonArray() {
        // With a parent holder, the converted element list is stored under the parent's pending
        // name in its last document. A lone holder means the array was the root, so its list
        // becomes the result.
        if (holders != null && holders.size() > 1) {
            List<T> array = holders.pop().documents;
            DocumentHolder<T> holder = holders.peek();
            holder.documents.get(holder.documents.size() - 1).put(holder.fieldName, convertValue(array));
            holder.fieldName = null;
        }
        else if (holders != null && holders.size() == 1) result = holders.pop().documents;
    }

    @Override
    public Map getResolveResultDocument(MongoFactoryConnectionService service, ExternalExecutionContext executionContext) throws Exception {
        // Only an object root can be returned. An array root fails, and so does a null result when
        // nothing was built.
        if (result instanceof List) throw new Exception("Failed to convert list of documents to document.");
        else if (result instanceof Map) return (Map)resolveDocument(result, service, executionContext);
        throw new Exception("Failed to convert " + result + " to document.");
    }

    /**
     * Rebuilds the tree recursively with newDocument and newArray, leaving the built tree
     * unchanged. A leaf that unwraps to an external argument is executed, turned into a document
     * or primitive by the connection codec, then passed through convertValue. Any other leaf is
     * returned as stored, not unwrapped.
     */
    private Object resolveDocument(Object document, MongoFactoryConnectionService service, ExternalExecutionContext executionContext) throws Exception {
        if (document instanceof Map) {
            Map result = newDocument();
            for (Object entry : ((Map)document).entrySet()) {
                result.put(((Map.Entry)entry).getKey(), resolveDocument(((Map.Entry)entry).getValue(), service, executionContext));
            }
            return result;
        }
        if (document instanceof List) {
            List result = newArray();
            for (int i = 0; i < ((List)document).size(); i++) result.add(resolveDocument(((List)document).get(i), service, executionContext));
            return result;
        }
        Object unwrapped = unwrapValue(document);
        if (unwrapped instanceof MongoMethodExternalArgument) {
            // An argument whose type resolves to Bson is cast to Document before it runs.
            if (((MongoMethodExternalArgument)unwrapped).resolveType(executionContext) == Bson.class) {
                ((MongoMethodExternalArgument)unwrapped).castTo(Document.class, executionContext);
            }
            unwrapped = ((MongoMethodExternalArgument)unwrapped).execute(service, executionContext);
            unwrapped = service.getConnection().getCodec().toDocumentOrPrimitiveObject(unwrapped);
            document = convertValue(unwrapped);
        }
        return document;
    }

    /**
     * Lets subclasses expose an external argument held inside a stored value. By default the value
     * is used as it is.
     */
    protected Object unwrapValue(Object value) { return value; }
    protected abstract T newDocument();
    protected abstract List newArray();
    protected abstract Object convertValue(Object value);


}
