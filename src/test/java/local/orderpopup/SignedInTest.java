package local.orderpopup;

import org.junit.After;
import org.junit.Before;

import stubs.relay.RelayServer;

/** Tests that run with the relay stand-in's driver signed in here (AppDriver.signedIn); the stand-in closes after each test. */
public abstract class SignedInTest {
    RelayServer relay;

    @Before
    public void signedIn() throws Exception {
        relay = AppDriver.signedIn();
    }

    @After
    public void stop() {
        relay.close();
    }
}
