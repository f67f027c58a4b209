package com.alvitra.lib.nosql.mongo.client;

/**
 * Libraries-supported option names.
 *
 */
public class MongoProperties {

    /* ******* Native set of parameters to support Mongo driver ******* */

    /**
     * the database on which commands are automatically scoped.
     */
    public final static String database = "database";

    /**
     * the description for this MongoClient, only used in server logs and JMX.
     */
    public final static String description = "description";

    /**
     * The read preference to use for queries, map-reduce, aggregation and count.
     */
    public final static String readPreference = "readPreference";

    /**
     * the default MongoDB WriteConcern to use for database write operations.
     */
    public final static String writeConcern = "writeConcern";

    /**
     * the minimum number of connections in the connection pool per host.
     */
    public final static String minConnectionPoolSize = "minConnectionPoolSize";

    /**
     * the maximum number of connections allowed per host for this MongoClient instance.
     *    Those connections will be kept in a pool when idle. Once the pool exhausts,
     *    any operation requiring a connection will block waiting for an available
     *    connection.
     */
    public final static String maxConnectionPoolSize = "maxConnectionPoolSize";

    /**
     * the server selection timeout.
     */
    public final static String serverSelectionTimeout = "serverSelectionTimeout";

    /**
     * the maximum time that a thread will wait for a connection to become available.
     */
    public final static String maxWaitTime = "maxWaitTime";

    /**
     * the maximum time that a thread will let a connection to be pooled.
     */
    public final static String maxConnectionIdleTime = "maxConnectionIdleTime";

    /**
     * the maximum time that a thread will let a connection to be alive.
     */
    public final static String maxConnectionLifeTime = "maxConnectionLifeTime";

    /**
     * the multiplier for number of blocked threads allowed
     */
    public final static String threadsAllowedToBlockForConnectionMultiplier = "threadsAllowedToBlockForConnectionMultiplier";

    /**
     * the connect timeout.
     *    It is used solely when establishing a new connection
     *    {@link java.net.Socket#connect(java.net.SocketAddress, int)}
     */
    public final static String connectTimeout = "connectTimeout";

    /**
     * the socket timeout.
     *    It is used for I/O socket read and write operations {@link java.net.Socket#setSoTimeout(int)}
     */
    public final static String socketTimeout = "socketTimeout";

    /**
     * boolean to control if the driver should ensure that a socket remains open
     * from one request to the next.
     */
    public final static String socketKeepAlive = "socketKeepAlive";

    /**
     * boolean to control if SSL should be used.
     */
    public final static String sslEnabled = "sslEnabled";

    /**
     * whether to always use the MBeans
     */
    public final static String alwaysUseMBeans = "alwaysUseMBeans";

    /**
     * the heartbeat frequency.
     *    This is the time between each heartbeat sent to see if a server has
     *    changed state or its ismaster response value has changed since the last
     *    heartbeat.
     */
    public final static String heartbeatFrequency = "heartbeatFrequency";

    /**
     * the minimum heartbeat frequency.
     */
    public final static String minHeartbeatFrequency = "minHeartbeatFrequency";

    /**
     * the connect timeout for heartbeat connections.
     */
    public final static String heartbeatConnectTimeout = "heartbeatConnectTimeout";

    /**
     * the socket timeout for heartbeat connections.
     */
    public final static String heartbeatSocketTimeout = "heartbeatSocketTimeout";

    /**
     * the threshold for client latency.
     *    Only servers whose latency is within threshold of the client's nearest
     *    known server time will be used when choosing one to send an operation.
     */
    public final static String localThreshold = "localThreshold";
}
