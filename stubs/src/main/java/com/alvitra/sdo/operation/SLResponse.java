// Stand-in for the Alvitra platform's SLResponse: nothing to show, a table, a message or an error, or an object.
package com.alvitra.sdo.operation;

import com.alvitra.sdo.rowset.RowSet;

public class SLResponse {
    private RowSet rowSet;
    private String message;
    private boolean success = true;
    private Object object;

    public SLResponse() {
    }

    public SLResponse(RowSet rowSet) {
        this.rowSet = rowSet;
    }

    public SLResponse(String message) {
        this(message, true);
    }

    public SLResponse(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public RowSet getRowSet() {
        return rowSet;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
