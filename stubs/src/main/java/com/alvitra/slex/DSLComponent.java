// Stand-in for the Alvitra platform's DSLComponent: carries the callable (the service) to the lexicon processor.
package com.alvitra.slex;

public class DSLComponent<S> {
    private final S callable;

    public DSLComponent(S callable) {
        this.callable = callable;
    }

    public S getCallable() {
        return callable;
    }
}
