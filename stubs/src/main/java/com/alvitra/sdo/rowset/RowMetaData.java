// Stand-in for the Alvitra platform's RowMetaData: the named columns of a RowSet.
package com.alvitra.sdo.rowset;

import com.alvitra.lib.utils.SQLType;

import java.util.ArrayList;
import java.util.List;

public class RowMetaData {
    private final List<String> columnNames;

    public RowMetaData() {
        this(10);
    }

    public RowMetaData(int initialCapacity) {
        columnNames = new ArrayList<>(initialCapacity);
    }

    public void addColumn(String name, SQLType type) {
        columnNames.add(name);
    }

    public List<String> getColumnNames() {
        return columnNames;
    }
}
