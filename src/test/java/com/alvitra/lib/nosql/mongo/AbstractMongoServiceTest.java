package com.alvitra.lib.nosql.mongo;

import com.alvitra.lib.nosql.mongo.client.MongoFactoryConnectionService;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.slex.MFSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * A test against a new MongoDB stand-in, with the plug-in's service started on it and a console session.
 */
public abstract class AbstractMongoServiceTest {
    protected final MFSession session = new MFSession();
    protected MongoStandIn standIn;
    protected MongoFactoryConnectionService service;

    @BeforeEach
    void startService() throws Exception {
        standIn = new MongoStandIn();
        service = MongoStandIn.start(MongoStandIn.factory(standIn.url, "database=test", "serverSelectionTimeout=500"));
        // Waits up to 200 × 50 ms = 10 s for CONNECTED, then goes on anyway, so a slow start shows
        // up as a failed state assertion rather than here.
        for (int i = 0; i < 200 && service.getConnection().getState() != ConnectionState.CONNECTED; i++) {
            Thread.sleep(50); // the background ping connects it
        }
    }

    @AfterEach
    void stopService() {
        service.destroy();
        standIn.close();
    }
}
