// Stand-in for the Alvitra platform's RowSet: named columns and rows of values.
package com.alvitra.sdo.rowset;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RowSet {
    private final RowMetaData metaData;
    private final List<Row> rows = new ArrayList<>();

    public RowSet(RowMetaData metaData) {
        this.metaData = metaData;
    }

    public RowMetaData getMetaData() {
        return metaData;
    }

    public Row newRow() {
        return new Row(metaData, new Object[metaData.getColumnNames().size()]);
    }

    public void addToRowSet(Object[] values) throws SQLException {
        if (values.length != metaData.getColumnNames().size()) {
            throw new SQLException("Expected " + metaData.getColumnNames().size() + " values, got " + values.length);
        }
        rows.add(new Row(metaData, values.clone()));
    }

    public void addToRowSet(Row row) {
        rows.add(row);
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getRows() {
        return rows;
    }
}
