/*
 * Base class for integration tests that play the edge controller of station SN01 against the
 * running service. Before each test it empties the listed MariaDB tables, inserts station 1 and
 * flushes the selected Redis database. Tests connect edge clients, publish envelopes built with
 * the current time-window token, and read the service's replies from a shared queue. They can also
 * poll the database or cache until a condition holds. After each test, every edge opened through
 * edge(int) is disconnected and closed.
 */
package com.ho.datacollect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.ho.common.tools.service.RedisService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.DigestUtils;

/**
 * Runs the whole service against the local brokers, Redis (database 1) and MariaDB (datacollect_test);
 * the tests play the edge controller of station SN01 (id 1, group 1).
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:mariadb://localhost:3306/datacollect_test", "spring.redis.database=1"})
public abstract class MqttServiceTestSupport {

    protected static final String SN = "SN01";

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    @Autowired
    protected RedisService redisService;

    @Autowired
    RedisConnectionFactory redisConnectionFactory;

    /** Every message the edges receive on ems/cloud/SN01/#, as {topic, payload}. */
    protected final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();

    private final List<MqttClient> edges = new ArrayList<>();

    @BeforeEach
    void resetStores() {
        // Rows are deleted rather than the tables being dropped, so the schema must already exist
        // in datacollect_test.
        for (String table : List.of("station", "device", "topology", "device_type_config", "virtual_device_relation", "device_data", "device_event")) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
        // Tests filter on station_id = 1 and group 1, so this row is the station that every
        // message for SN01 resolves to.
        jdbcTemplate.update("INSERT INTO station (id, group_id, sn) VALUES (1, 1, ?)", SN);
        // flushDb clears only the currently selected database, which is database 1 from the test
        // properties.
        try (RedisConnection connection = redisConnectionFactory.getConnection()) {
            connection.serverCommands().flushDb();
        }
    }

    @AfterEach
    void closeEdges() throws MqttException {
        // JUnit creates a new test instance per method by default, so this list holds only the
        // clients opened by the current test and is never cleared.
        for (MqttClient edge : edges) {
            edge.disconnect();
            edge.close();
        }
    }

    /** An edge controller of SN01 on the broker at this port. */
    protected MqttClient edge(int port) throws MqttException {
        // A generated client id keeps two edges from taking over each other's session, and
        // MemoryPersistence keeps QoS state out of the file system.
        MqttClient edge = new MqttClient("tcp://localhost:" + port, MqttClient.generateClientId(), new MemoryPersistence());
        MqttConnectOptions login = new MqttConnectOptions();
        login.setUserName("datacollect");
        login.setPassword("datacollect".toCharArray());
        edge.connect(login);
        // The listener runs on the Paho callback thread, so replies go into the thread-safe queue
        // for the test thread to poll.
        edge.subscribe("ems/cloud/" + SN + "/#", (topic, message) -> received.add(new String[]{topic, new String(message.getPayload(), UTF_8)}));
        edges.add(edge);
        return edge;
    }

    /** The token of the 5-minute window this many windows away from now, as the README gives it. */
    protected static String token(long windowOffset) {
        // The window index is milliseconds divided by 300000. For example, 1,800,000,000,000 ms
        // gives window 6,000,000, and an offset of -2 hashes "5999998" to its MD5 hex string.
        return DigestUtils.md5DigestAsHex(String.valueOf(System.currentTimeMillis() / 300000 + windowOffset).getBytes(UTF_8));
    }

    /** The MqttJson envelope with the current token; data is sent as JSON text. */
    protected static Map<String, Object> message(int dataType, Object data) {
        Map<String, Object> message = new HashMap<>();
        message.put("token", token(0));
        message.put("isZip", 0);
        message.put("dataType", dataType);
        // The payload is JSON text nested inside the JSON envelope, so it is encoded twice on the
        // wire, matching isZip 0.
        message.put("data", JSON.toJSONString(data));
        return message;
    }

    protected static void publish(MqttClient edge, String name, Object payload) throws MqttException {
        // Publishes at QoS 0 without retain on ems/edge/SN01/<name>, so nothing is stored for
        // clients that connect later.
        edge.publish("ems/edge/" + SN + "/" + name, JSON.toJSONString(payload).getBytes(UTF_8), 0, false);
    }

    protected String[] next() throws InterruptedException {
        // fail throws, so a null poll after five seconds never reaches the return.
        String[] message = received.poll(5, TimeUnit.SECONDS);
        if (message == null) {
            fail("no reply");
        }
        return message;
    }

    protected void assertNothingReceived() throws InterruptedException {
        // Silence is judged over 1.5 seconds only; a reply arriving later would stay in the queue.
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 10 seconds. The condition is checked before the deadline,
        // so a success on the last poll still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(100);
        }
    }

    protected int count(String sql, Object... args) {
        return jdbcTemplate.queryForObject(sql, Integer.class, args);
    }
}
