/*
 * Wraps a MongoDB operation result in an SLResponse whose RowSet has one STRING column, "Result",
 * holding one row per converted value. Values are converted with MongoResultConverter: with a
 * positive session fetch size and an Iterator or Iterable input, only the first page is read and
 * the rest stays behind a client iterator, otherwise everything is converted at once. Exceptions
 * become failure responses that carry their toString.
 */
package com.alvitra.lib.nosql.mongo.dsl;

import com.mongodb.MongoException;
import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.lib.nosql.mongo.client.serialization.MongoSdoCodecException;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetClientIteratorImpl;
import com.alvitra.slex.SLSessionData;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Helper methods to create SLResponse messages from Mongo driver generic operations.
 */
public class MongoSLResponseBuilder {

    private MongoFactoryConnectionService service;

    public MongoSLResponseBuilder(MongoFactoryConnectionService service) {
        this.service = service;
    }

    /**
     * Build a response according to the mongo driver response type
     * @param object mongo response
     * @param slSessionData active client session
     * @return the SLResponse
     */
    public SLResponse build(Object object, SLSessionData slSessionData) throws MongoSdoCodecException {
        // Null, the Void class and Void instances all yield an empty SLResponse without a RowSet.
        if (object == null) {
            return new SLResponse();
        }
        if (object != null && (object.equals(Void.class) || object.getClass().equals(Void.class) || object.getClass().equals(com.alvitra.sdo.sys.Void.class))) {
            return new SLResponse();
        }

        // The metadata for the RowSet created from the return object.
        RowMetaData meta = new RowMetaData();
        meta.addColumn("Result", SQLType.STRING);
        
        SLResponse result = new SLResponse();
        // Computed here but not read again in this method.
        boolean prettyPrint = slSessionData.getDataObjectNotation() == SLSessionData.DataObjectNotation.json_pretty;

        // Paging applies only to Iterator or Iterable input with a positive fetch size; any other
        // input takes the eager branch.
        if (slSessionData.getFetchSize() > 0 && (object instanceof Iterator || object instanceof Iterable)) {

            // Create an Iterator over the rows
            Iterator iterator = (Iterator) MongoResultConverter.builder(service, slSessionData)
                    .setResultClass(Iterator.class)
                    .build()
                    .convert(object);
            if (iterator != null) {

                // Request contains a positive fetch size, read records up to the requested row count
                RowSet rowSet = new RowSet(meta);
                // E.g. fetch size 2 with 5 documents: 2 rows are added here, hasNext is still
                // true, and the remaining 3 are left to RowSetClientIteratorImpl.
                while (iterator.hasNext() && rowSet.getRowCount() < slSessionData.getFetchSize()) {
                    try {
                        rowSet.addToRowSet(new Object[]{iterator.next()});
                    } catch (SQLException e) {
                        throw new MongoSdoCodecException("Failed to add a row to the result.", e);
                    }
                }
                // Remaining elements mean the first page goes out together with the iterator so
                // the client can fetch more.
                if (iterator.hasNext()) {
                    // We can have more
                    result.setObject(new RowSetClientIteratorImpl(slSessionData.getFetchSize(), iterator, rowSet));
                } else {
                    result = new SLResponse(rowSet);
                }
            } else {
                // A null iterator gives a response with an empty one-column RowSet.
                result = new SLResponse(new RowSet(meta));
            }

        } else {
            RowSet rowSet = new RowSet(meta);
            // The default converter has objectAsString on, so documents become JSON and iterables
            // become a List, adding one row per element.
            object = MongoResultConverter.builder(service, slSessionData).build().convert(object);
            try {
                if (object instanceof List) {
                    for (Object o : (List) object) {
                        rowSet.addToRowSet(new Object[]{o});
                    }
                } else {
                    rowSet.addToRowSet(new Object[]{object});
                }
            } catch (SQLException e) {
                throw new MongoSdoCodecException("Failed to add a row to the result.", e);
            }
            result = new SLResponse(rowSet);
        }

        return result;
    }

    public SLResponse build(MongoException exception) {
        // Failure response holding only the exception's toString; the overload below does the same
        // for any Exception.
        return new SLResponse(exception.toString(), false);
    }

    public SLResponse build(Exception exception) {
        return new SLResponse(exception.toString(), false);
    }
}
