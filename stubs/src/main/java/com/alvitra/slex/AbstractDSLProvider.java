// Stand-in for the Alvitra platform's AbstractDSLProvider: registers operations and hands them the callable.
package com.alvitra.slex;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDSLProvider<S> implements DSLProvider {
    private final List<AbstractDSLOperation<?>> operations = new ArrayList<>();

    protected AbstractDSLProvider(String name, S callable) {
    }

    protected void registerOperation(AbstractDSLOperation<?> operation) {
        operations.add(operation);
    }

    @SuppressWarnings("unchecked")
    protected void activate(S callable) {
        for (AbstractDSLOperation<?> operation : operations) {
            ((AbstractDSLOperation<Object>) operation).setCallable(callable);
        }
    }

    @Override
    public List<AbstractDSLOperation<?>> getOperations() {
        return operations;
    }

    protected abstract RuntimeContext getRuntimeContext();

    protected abstract String getTagsFilePrefix();
}
