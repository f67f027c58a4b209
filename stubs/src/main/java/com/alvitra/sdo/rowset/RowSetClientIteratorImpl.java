// Stand-in for the Alvitra platform's RowSetClientIteratorImpl: pages of a result, the first page, then pages of
// up to fetchSize rows from the iterator.
package com.alvitra.sdo.rowset;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class RowSetClientIteratorImpl implements Iterator<RowSet> {
    private final int fetchSize;
    private final Iterator<?> iterator;
    private final RowMetaData metaData;
    private RowSet firstPage;

    public RowSetClientIteratorImpl(int fetchSize, Iterator<?> iterator, RowSet firstPage) {
        this.fetchSize = fetchSize;
        this.iterator = iterator;
        this.firstPage = firstPage;
        this.metaData = firstPage.getMetaData();
    }

    @Override
    public boolean hasNext() {
        return firstPage != null || iterator.hasNext();
    }

    @Override
    public RowSet next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        RowSet page = firstPage;
        if (page != null) {
            firstPage = null;
            return page;
        }
        page = new RowSet(metaData);
        while (iterator.hasNext() && page.getRowCount() < fetchSize) {
            Object item = iterator.next();
            page.addToRowSet(new Row(metaData, item instanceof Object[] ? (Object[]) item : new Object[]{item}));
        }
        return page;
    }
}
