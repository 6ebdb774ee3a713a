package gov.va.med.via.rpc;

import broker.StandInBroker;
import java.io.IOException;
import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in broker of stubs/ on the port of site 901 around a test class.
 */
public class StandInBrokerRule extends ExternalResource {
    private StandInBroker broker;

    @Override
    protected void before() throws IOException {
        broker = new StandInBroker(9430);
        new Thread(broker).start();
    }

    @Override
    protected void after() {
        try {
            broker.close();
        } catch (IOException ignored) {
        }
    }
}
