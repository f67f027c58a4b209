/*
 * Holds the client's fixed name, release numbers and bundled driver version, and formats them into
 * a version string and a vendor string.
 */
package com.alvitra.lib.nosql.mongo.client;

public class Version {

    /**
     * The product name
     */
    public final static String NAME = "Acme Mongo DB Client";

    /**
     * The major version number: [major].minor
     */
    private final static int MAJOR_VERSION = 1;

    /**
     * The minor version number: major.[minor]
     */
    private final static int MINOR_VERSION = 2;

    /**
     * The build number
     */
    private final static int BUILD = 12;

    /**
     * Mongo driver version
     */
    private final static String MONGO_JAVA_DRIVER_VERSION = "3.2.2";

    public static int getBuild() {
        return BUILD;
    }

    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static int getMinorVersion() {
        return MINOR_VERSION;
    }

    /**
     * With the constants above, this gives the name, then ": Release 1.2 b12", a newline, and
     * "Mongo Java Driver Version: 3.2.2".
     */
    public static String getVersionString() {
        return NAME + ": Release " + getMajorVersion() + "." + getMinorVersion() + " b" + BUILD
                + "\nMongo Java Driver Version: " + MONGO_JAVA_DRIVER_VERSION;
    }

    public static String getVendorString() {

        return getVersionString() + "\n\n" + "Copyright (c) 2015-2025 Acme Labs";
    }


}
