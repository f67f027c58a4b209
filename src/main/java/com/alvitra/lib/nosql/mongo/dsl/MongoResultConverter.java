/*
 * Turns results returned by MongoDB driver calls into what the caller configured: a RowSet of
 * string columns, a List or lazily converting iterator, a JSON string or POJO decoded by the
 * connection's codec, or a text summary of update and delete results. Settings are fixed once
 * through Builder, and convert(Object) picks the path: RowSet conversion first, then a hand-off to
 * MongoSLResponseBuilder, otherwise convertToObject. Collections are converted element by element
 * through child converters built with the same service and session. convert(Class) reports the
 * type that convertToObject would return for a given input type.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import com.mongodb.ServerAddress;
import com.mongodb.ServerCursor;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.client.serialization.MongoSdoCodec;
import com.alvitra.lib.nosql.mongo.client.serialization.MongoSdoCodecException;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.SLSessionData;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

/**
 * Converts various MongoDB client types into RowSet or JSON strings when requested, otherwise as POJOs.
 */
public class MongoResultConverter {

    /**
     * Source of the codec that defines the document class and does the JSON and POJO conversion;
     * every isDocumentClass check goes through it.
     */
    private MongoFactoryConnectionService service;
    public SLSessionData slSessionData;
    /**
     * True by default, so documents become JSON text and other results become their toString
     * unless a caller turns it off.
     */
    private boolean objectAsString = true;
    /**
     * POJO target type for documents; convertToObject prefers it over resultClass.
     */
    private Class<?> objectClass = null;
    /**
     * Chooses the mode: RowSet gives a table, Iterator gives a lazy wrapper, Object converts a
     * single element, and null lets convert(Object) consider the response path.
     */
    private Class<?> resultClass = null;

    /**
     * Private so instances are created only through Builder.build.
     */
    private MongoResultConverter() {
        // Intentionally empty
    }

    public static class Builder {
        private MongoFactoryConnectionService service;
        private SLSessionData slSessionData;
        private boolean objectAsString = true;
        private Class<?> objectClass = null;
        private Class<?> resultClass;

        public Builder(MongoFactoryConnectionService service, SLSessionData slSessionData) {
            this.service = service;
            this.slSessionData = slSessionData;
        }

        public Builder setObjectAsString(boolean objectAsString) {
            this.objectAsString = objectAsString;
            return this;
        }

        public Builder setResultClass(Class<?> resultClass) {
            this.resultClass = resultClass;
            return this;
        }

        public Builder setObjectClass(Class<?> objectClass) {
            this.objectClass = objectClass;
            return this;
        }

        /**
         * Copies each setting into a new converter, so one builder can produce several independent
         * converters.
         */
        public MongoResultConverter build() {
            MongoResultConverter result = new MongoResultConverter();
            result.objectAsString = this.objectAsString;
            result.objectClass = this.objectClass;
            result.resultClass = this.resultClass;
            result.service = this.service;
            result.slSessionData = this.slSessionData;
            return result;
        }
    }

    public static Builder builder(MongoFactoryConnectionService service, SLSessionData slSessionData) {
        return new Builder(service, slSessionData);
    }

    /**
     * Converts the input object
     *
     * @param object result
     * @return converted result
     */
    public Object convert(Object object) throws MongoSdoCodecException {
        // Convert to RowSet
        if (resultClass == RowSet.class) {
            // RowSet takes precedence over every other setting, including objectAsString.
            return convertToRowSet(object);
        }
        // Convert to SLResponse
        if (resultClass == null && objectClass == null && !objectAsString && slSessionData != null
                && slSessionData.getDataObjectNotation() != SLSessionData.DataObjectNotation.none) {
            // Builder defaults objectAsString to true, so the converters MongoSLResponseBuilder
            // creates go to convertToObject and do not come back to this branch.
            return new MongoSLResponseBuilder(service).build(object, slSessionData).getRowSet();
        }
        // Convert to object
        return convertToObject(object);
    }

    private boolean isDocumentClass(Object object) {
        // Accepts either a Class or an instance; null never counts as a document.
        return object != null && isDocumentClass(object instanceof Class ? (Class) object : object.getClass());
    }

    private boolean isDocumentClass(Class<?> clazz) {
        // Exact equality, so a subclass of the codec's document class does not match.
        return service.getConnection().getCodec().getDocumentClass().equals(clazz);
    }
    
    private Object convertToRowSet(Object object) {
        if (object instanceof Iterator || object instanceof Iterable || isDocumentClass(object)) {
            List documents = new ArrayList<>();
            if (object instanceof Iterator) {
                Iterator<?> iterator = (Iterator) object;
                while(iterator.hasNext()) {
                    documents.add(iterator.next());
                }
            } else if (object instanceof Iterable) {
                Iterator<?> iterator = ((Iterable) object).iterator();
                while(iterator.hasNext()) {
                    documents.add(iterator.next());
                }
                // Close the mongo cursor if possible
                if (iterator instanceof Closeable) {
                    try {
                        ((Closeable) iterator).close();
                    } catch (IOException e) {
                        Trace.logDebug(this, "Failed to close mongo cursor. Cause: " + e.getMessage());
                    }
                }
            } else if (isDocumentClass(object)) {
                documents.add(object);
            }

            // Find out all columns first
            Set<String> columns = new LinkedHashSet<>();
            // Every element is read as a Map; columns are the union of keys in first-seen order,
            // e.g. {a,b} and {b,c} give columns a, b, c, and a document without a key leaves that
            // cell unset.
            for (Object document : documents) {
                columns.addAll(((Map) document).keySet());
            }

            if (Trace.isDebugEnabled(getClass())) {
                Trace.logDebug(this, "Converting documents to RowSet: " + documents);
            }

            // Create RowSet structure
            RowMetaData metaData = new RowMetaData();
            // Add columns
            for (String column : columns) {
                // Each column is STRING because every cell is filled from a value's toString.
                metaData.addColumn(column, SQLType.STRING);
            }

            // Create RowSet
            RowSet rowSet = new RowSet(metaData);
            // Add rows
            for (Object document : documents) {
                // Got document, convert it
                Row row = rowSet.newRow();
                // A row that fails is logged and skipped; the remaining documents are still added.
                try {
                    Set entrySet = ((Map) document).entrySet();
                    
                    for (Object entry : entrySet) {
                        Object value = ((Map.Entry) entry).getValue();
                        String key = (String) ((Map.Entry) entry).getKey();
                        
                        // Check if we have to resolve nested documents. Example: _id inner field may be 
                        // a Document.
                        if (isDocumentClass(value)) {
                            // Nested documents (such as a compound _id) go through a fresh
                            // converter without a resultClass, giving JSON when objectAsString is
                            // set.
                            MongoResultConverter valueConverter = builder(service, slSessionData).setObjectAsString(this.objectAsString).build();
                            if (objectClass != null) {
                                try {
                                    // getDeclaredField sees only fields declared on objectClass
                                    // itself; if the key is not one of them, the error is logged
                                    // and the plain converter is kept.
                                    Field f = objectClass.getDeclaredField(key);
                                    valueConverter = builder(service, slSessionData)
                                            .setObjectAsString(this.objectAsString)
                                            .setObjectClass(f.getType())
                                            .build();
                                } catch (Exception e) {
                                    Trace.logError(this, "Field '" + key + "' not found in class " + objectClass);
                                }
                            }
                            // With objectAsString off and no field type, no target class remains,
                            // so the nested document is returned unchanged and its toString fills
                            // the cell.
                            value = valueConverter.convertToObject(value);
                        }
                        // Null values stay null and every other value is stored as its toString.
                        row.setColumn(key, value != null ? value.toString() : null);
                    }
                    rowSet.addToRowSet(row);
                } catch (Exception e) {
                    Trace.logError(this, "Failed to add row to RowSet. Cause: " + e.getMessage());
                }
            }
            return rowSet;
        }
        
        // Inputs that are neither collections nor documents, such as UpdateResult, are not put in
        // a table but converted directly.
        return convertOthers(object);
    }

    private Object convertToObject(Object object) throws MongoSdoCodecException {
        if (object instanceof Iterator) {

            Iterator<?> iterator = (Iterator) object;
            // Element converter keeps objectClass for POJO decoding; resultClass Object stops
            // elements from being turned into RowSets or wrapped again.
            MongoResultConverter converter = builder(service, slSessionData)
                    .setObjectAsString(objectAsString)
                    .setObjectClass(objectClass)
                    .setResultClass(Object.class)
                    .build();

            // Lazy mode converts each element on next() and leaves the cursor open for the caller
            // to close.
            if (resultClass == Iterator.class) {
                if (object instanceof MongoCursor) {
                    return new MongoCursorWrapper((MongoCursor) iterator, converter);
                }
                return new IteratorWrapper(iterator, converter);
            }

            // Convert all to Java Lists
            List<Object> result = new ArrayList<>();
            // Eager mode drains the whole iterator into a List of converted elements.
            while(iterator.hasNext()) {
                result.add(converter.convertToObject(iterator.next()));
            }
            object = result;

        } else if (object instanceof Iterable) {
            // Get the iterator
            Iterator<?> iterator = ((Iterable) object).iterator();

            object = convertToObject(iterator);

            // Close the mongo cursor if possible
            if (iterator instanceof Closeable && resultClass != Iterator.class) {
                try {
                    ((Closeable) iterator).close();
                } catch (IOException e) {
                    Trace.logDebug(this, "Failed to close mongo cursor. Cause: " + e.getMessage());
                }
            }
        } else if (isDocumentClass(object) || (object != null && object.getClass() == Document.class)) {
            //
            // Got document, convert it
            //
            MongoSdoCodec codec = service.getConnection().getCodec();
            // E.g. objectClass null and resultClass Object lead to the first branch below, so the
            // document is not decoded into a POJO.
            Class<?> targetClass = objectClass != null ? objectClass : resultClass;
            // With objectAsString off and no target class, the document is returned as it is.
            if (objectAsString || targetClass == null || targetClass == Object.class) {
                if (objectAsString) {
                    // Pretty JSON only when the session's notation is json_pretty; a null session
                    // gives compact JSON.
                    object = codec.toJson(object, slSessionData != null && slSessionData.getDataObjectNotation() == SLSessionData.DataObjectNotation.json_pretty);
                }
            } else {
                try {
                    object = codec.fromDocument(object, targetClass);
                } catch (MongoSdoCodecException e) {
                    Trace.logError(this, "Failed to deserialize object " + object + " to class " + targetClass);
                    Trace.logError(this, e.getMessage());
                    // Logged first, then rethrown with the object and target class in the message.
                    throw new MongoSdoCodecException("Failed to deserialize object " + object + " to class " + targetClass, e);
                }
            }
        } else {
            object = convertOthers(object);
        }
        
        return object;
    }

    /**
     * Converts objects that are not sdo codec related.
     *
     * @param object object to convert
     * @return converted object
     */
    private Object convertOthers(Object object) {
        // Builds text from the runtime class's simple name, e.g. an acknowledged update with 2
        // modified, 3 matched and no upsert gives "...{acknowledged : true, modifiedCount : 2,
        // matchedCount : 3, upsertId : null}".
        if (object instanceof UpdateResult) {
            if (objectAsString) {
                UpdateResult r = (UpdateResult) object;
                object = object.getClass().getSimpleName() + "{acknowledged : " + r.wasAcknowledged();
                // Counts are read only when acknowledged, as the driver gives no counts for
                // unacknowledged writes.
                if (r.wasAcknowledged()) {
                    object += ", modifiedCount : " + r.getModifiedCount()
                            + ", matchedCount : " + r.getMatchedCount()
                            + ", upsertId : " + r.getUpsertedId();
                }
                object += "}";
            }
        } else if (object instanceof DeleteResult) {
            if (objectAsString) {
                DeleteResult r = (DeleteResult) object;
                object = object.getClass().getSimpleName() + "{acknowledged : " + r.wasAcknowledged();
                if (r.wasAcknowledged()) {
                    // Same layout as updates, with only the deleted count added.
                    object += ", deleteCount : " + r.getDeletedCount();
                }
                object += "}";
            }
        } else if (object != null){
            // Null stays null; with objectAsString off, the value passes through untouched.
            object = objectAsString ? object.toString() : object;
        }
        return object;
    }

    /**
     * Resolve class type according to the current configuration.
     *
     * @param clazz input class
     * @return resolved class
     */
    public Class<?> convert(Class<?> clazz) {
        // A null input type maps to Object.class.
        if (clazz == null) {
            return Object.class;
        }

        // Any Iterator or Iterable type maps to List, whatever resultClass is set.
        if (Iterator.class.isAssignableFrom(clazz) || Iterable.class.isAssignableFrom(clazz)) {
            // Convert any iterator/iterable types into list if we return an object
            return List.class;
        }
        if (isDocumentClass(clazz)) {
            // Documents map to the POJO class only when objectAsString is off and objectClass is
            // set; otherwise to JSON text.
            return !objectAsString && objectClass != null ? objectClass : String.class;
        }
        if (UpdateResult.class.isAssignableFrom(clazz) || DeleteResult.class.isAssignableFrom(clazz)) {
            return String.class;
        }
        // Other types follow objectAsString, as convertOthers does.
        return objectAsString ? String.class : Object.class;
    }

    /**
     *
     * MongoDB Iterator Wrapper that converts document elements as POJO objects
     *
     */
    public static class IteratorWrapper implements Iterator {

        private Iterator<?> iterator;
        protected MongoResultConverter converter;

        public IteratorWrapper(Iterator<?> iterator, MongoResultConverter converter) {
            this.iterator = iterator;
            this.converter = converter;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }


        @Override
        public Object next() {
            try {
                // The codec's checked exception is wrapped in DataspaceException because
                // Iterator.next cannot declare it.
                return converter.convert(iterator.next());
            } catch (MongoSdoCodecException e) {
                throw new DataspaceException(e);
            }
        }

        @Override
        public void remove() {
            iterator.remove();
        }

        /**
         * Exposes the wrapped iterator so MongoCursorWrapper can reach the cursor methods.
         */
        protected Iterator<?> iterator() {
            return iterator;
        }
    }

    /**
     *
     * MongoDB MongoCursor Wrapper that converts document elements as POJO objects
     *
     */
    public static class MongoCursorWrapper extends IteratorWrapper implements MongoCursor {

        public MongoCursorWrapper(Iterator<?> iterator, MongoResultConverter converter) {
            super(iterator, converter);
        }

        @Override
        public void close() {
            // Closing the wrapper closes the underlying driver cursor.
            mongoCursor().close();
        }

        @Override
        public Object tryNext() {
            // tryNext returns null when no document is ready yet; that null is passed back without
            // conversion.
            Object next = mongoCursor().tryNext();
            try {
                return next == null ? null : converter.convert(next);
            } catch (MongoSdoCodecException e) {
                throw new DataspaceException(e);
            }
        }

        @Override
        public ServerCursor getServerCursor() {
            return mongoCursor().getServerCursor();
        }

        @Override
        public ServerAddress getServerAddress() {
            return mongoCursor().getServerAddress();
        }

        private MongoCursor mongoCursor() {
            return (MongoCursor) iterator();
        }
    }
}
