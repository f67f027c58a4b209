// Stand-in for the Alvitra platform's SingleTaskWorker: start() runs doExecute() once on a new daemon thread.
package com.alvitra.lib.concurrent.worker;

import com.alvitra.Trace;
import com.alvitra.sef.FabricException;

public abstract class SingleTaskWorker {
    private final String name;

    public SingleTaskWorker(String name, String description) {
        this.name = name;
    }

    protected abstract void doExecute() throws FabricException, InterruptedException;

    public void start() {
        Thread thread = new Thread(() -> {
            try {
                doExecute();
            } catch (Exception ex) {
                Trace.logException(this, ex, true);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
