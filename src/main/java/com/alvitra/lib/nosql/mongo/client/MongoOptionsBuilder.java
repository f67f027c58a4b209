/*
 * Turns a client factory's string properties into MongoClientOptions. build reads each known
 * property, and only when it is non-null and non-empty converts it to an enum constant, an int or
 * a boolean and sets it on the driver's builder. Any option left unset or empty keeps the driver
 * default. The options are independent of one another, so their order does not matter, and each
 * call builds a fresh options object.
 */
package com.alvitra.lib.nosql.mongo.client;

import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.alvitra.service.osf.clients.ClientFactory;

/**
 * Builder for mongo client options
 *
 */
public class MongoOptionsBuilder {

    /**
     * Instances hold no state, so creating a new builder per call and reusing one behave the same.
     */
    public static MongoOptionsBuilder builder() {
        return new MongoOptionsBuilder();
    }

    /**
     * A numeric property that is not a valid integer makes Integer.parseInt throw
     * NumberFormatException, which escapes build, and no options are returned.
     */
    public MongoClientOptions build(ClientFactory factory) {
        MongoClientOptions.Builder builder = MongoClientOptions.builder();
        String option;

        option = factory.getProperty(MongoProperties.description);
        if (option != null && option.length() > 0) builder.description(option);

        // The value is uppercased before lookup, so "nearest" is looked up as "NEAREST".
        option = factory.getProperty(MongoProperties.readPreference);
        if (option != null && option.length() > 0) builder.readPreference(ReadPreference.valueOf(option.toUpperCase()));

        option = factory.getProperty(MongoProperties.writeConcern);
        // Uppercased the same way, so "majority" is looked up as "MAJORITY".
        if (option != null && option.length() > 0) builder.writeConcern(WriteConcern.valueOf(option.toUpperCase()));

        // The pool size properties map to the driver's per-host settings: minConnectionPoolSize to
        // minConnectionsPerHost, and maxConnectionPoolSize below to connectionsPerHost.
        option = factory.getProperty(MongoProperties.minConnectionPoolSize);
        if (option != null && option.length() > 0) builder.minConnectionsPerHost(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.maxConnectionPoolSize);
        if (option != null && option.length() > 0) builder.connectionsPerHost(Integer.parseInt(option));

        // Time values are passed through as plain integers with no unit conversion, so the
        // property must already be in the unit the driver method expects.
        option = factory.getProperty(MongoProperties.serverSelectionTimeout);
        if (option != null && option.length() > 0) builder.serverSelectionTimeout(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.maxWaitTime);
        if (option != null && option.length() > 0) builder.maxWaitTime(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.maxConnectionIdleTime);
        if (option != null && option.length() > 0) builder.maxConnectionIdleTime(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.maxConnectionLifeTime);
        if (option != null && option.length() > 0) builder.maxConnectionLifeTime(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.threadsAllowedToBlockForConnectionMultiplier);
        if (option != null && option.length() > 0) builder.threadsAllowedToBlockForConnectionMultiplier(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.connectTimeout);
        if (option != null && option.length() > 0) builder.connectTimeout(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.socketTimeout);
        if (option != null && option.length() > 0) builder.socketTimeout(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.socketKeepAlive);
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
        // non-empty text such as "yes" or "1" sets the option to false rather than leaving the
        // default.
        if (option != null && option.length() > 0) builder.socketKeepAlive(Boolean.parseBoolean(option));

        option = factory.getProperty(MongoProperties.sslEnabled);
        if (option != null && option.length() > 0) builder.sslEnabled(Boolean.parseBoolean(option));

        option = factory.getProperty(MongoProperties.alwaysUseMBeans);
        if (option != null && option.length() > 0) builder.alwaysUseMBeans(Boolean.parseBoolean(option));

        option = factory.getProperty(MongoProperties.heartbeatFrequency);
        if (option != null && option.length() > 0) builder.heartbeatFrequency(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.minHeartbeatFrequency);
        if (option != null && option.length() > 0) builder.minHeartbeatFrequency(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.heartbeatConnectTimeout);
        if (option != null && option.length() > 0) builder.heartbeatConnectTimeout(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.heartbeatSocketTimeout);
        if (option != null && option.length() > 0) builder.heartbeatSocketTimeout(Integer.parseInt(option));

        option = factory.getProperty(MongoProperties.localThreshold);
        if (option != null && option.length() > 0) builder.localThreshold(Integer.parseInt(option));

        return builder.build();
    }
}
