// Stand-in for the Alvitra platform's Row: one row of a RowSet, its values by column.
package com.alvitra.sdo.rowset;

import java.sql.SQLException;

public class Row {
    private final RowMetaData metaData;
    private final Object[] values;

    Row(RowMetaData metaData, Object[] values) {
        this.metaData = metaData;
        this.values = values;
    }

    public void setColumn(String name, Object value) throws SQLException {
        int index = metaData.getColumnNames().indexOf(name);
        if (index < 0) {
            throw new SQLException("Unknown column " + name);
        }
        values[index] = value;
    }

    public Object[] getValues() {
        return values;
    }
}
