/*
 * Runs one client scenario against each mqtt client bean: it disconnects the client, publishes,
 * disconnects again, connects explicitly and reconnects, checking isConnect after each step. What
 * the client publishes reaches the edge opened by edge(port), and next() returns it as topic and
 * payload. A second test passes an unknown name to DCStrategy and waits for the log line.
 */
package com.ho.datacollect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.component.DCStrategy;
import com.ho.datacollect.config.AnotherSendMsgMqttClient;
import com.ho.datacollect.config.SendMsgMqttClient;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** The public calls of the two client beans (connect, publish, disconnect, reconnect), and DCStrategy with a name it does not know. */
@ExtendWith(OutputCaptureExtension.class)
class ClientBeansTest extends MqttServiceTestSupport {

    @Autowired
    SendMsgMqttClient sendMsgMqttClient;

    @Autowired
    AnotherSendMsgMqttClient anotherSendMsgMqttClient;

    @Autowired
    DCStrategy dcStrategy;

    /**
     * The steps take method references, so the same scenario runs on both beans and their broker
     * ports.
     */
    private void publishDisconnectAndReconnect(int port, BiConsumer<String, String> publish, BooleanSupplier isConnect,
                                               Runnable disConnect, Runnable connect, Runnable reConnect) throws Exception {
        edge(port);
        // publish connects the dropped client with the broker's login
        disConnect.run();
        // Publishing on a dropped client must still deliver exactly this topic and payload, and
        // leave the client connected.
        publish.accept("ems/cloud/SN01/writeRequest", "{\"dataType\":1}");
        assertArrayEquals(new String[]{"ems/cloud/SN01/writeRequest", "{\"dataType\":1}"}, next());
        assertTrue(isConnect.getAsBoolean());
        disConnect.run();
        assertFalse(isConnect.getAsBoolean());
        connect.run();
        assertTrue(isConnect.getAsBoolean());
        disConnect.run();
        reConnect.run();
        // Polled with await, unlike the connect step above, which is asserted at once.
        await(isConnect);
    }

    @Test
    void clientsPublishDisconnectAndReconnect() throws Exception {
        // Each client is paired with its own broker port.
        publishDisconnectAndReconnect(1883, sendMsgMqttClient::publish, sendMsgMqttClient::isConnect,
                sendMsgMqttClient::disConnect, () -> sendMsgMqttClient.connect("datacollect", "datacollect"), sendMsgMqttClient::reConnect);
        publishDisconnectAndReconnect(1884, anotherSendMsgMqttClient::publish, anotherSendMsgMqttClient::isConnect,
                anotherSendMsgMqttClient::disConnect, () -> anotherSendMsgMqttClient.connect("datacollect", "datacollect"),
                anotherSendMsgMqttClient::reConnect);
    }

    @Test
    void unknownStrategyIsLogged(CapturedOutput output) throws Exception {
        // An empty DataSetParam is enough, since no strategy runs; the only effect is the captured
        // log output.
        dcStrategy.strategy("noSuchDataCollectService", new DataSetParam<>());
        // Awaited because DCStrategy runs strategies on the async dataCollect pool, so the line
        // can appear after strategy returns.
        await(() -> output.getOut().contains("Not found this strategy:noSuchDataCollectService"));
    }
}
