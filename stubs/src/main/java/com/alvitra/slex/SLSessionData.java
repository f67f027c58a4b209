// Stand-in for the Alvitra platform's SLSessionData: the session's fetch size (0: all rows at once) and data object notation.
package com.alvitra.slex;

public class SLSessionData {

    public enum DataObjectNotation {
        none, json, json_pretty
    }

    private volatile int fetchSize;
    private volatile DataObjectNotation dataObjectNotation = DataObjectNotation.none;

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public DataObjectNotation getDataObjectNotation() {
        return dataObjectNotation;
    }

    public void setDataObjectNotation(DataObjectNotation dataObjectNotation) {
        this.dataObjectNotation = dataObjectNotation;
    }
}
