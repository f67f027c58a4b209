// Stand-in for the Alvitra platform's TimestampData: a script timestamp, milliseconds and a zone offset in seconds.
package com.alvitra.ds.types;

public class TimestampData {
    private final long milliseconds;
    private final int zone;

    public TimestampData(long milliseconds, int zone) {
        this.milliseconds = milliseconds;
        this.zone = zone;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public int getZone() {
        return zone;
    }
}
