// Stand-in for the Alvitra platform's SQLType: the column types of a RowSet.
package com.alvitra.lib.utils;

public enum SQLType {
    STRING
}
