// Stand-in for the Alvitra platform's FabricThreadManager: makes daemon threads.
package com.alvitra.lib.concurrent;

public class FabricThreadManager {
    private static final FabricThreadManager INSTANCE = new FabricThreadManager();

    public static FabricThreadManager getInstance() {
        return INSTANCE;
    }

    public Thread createThread(String name, String description, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
