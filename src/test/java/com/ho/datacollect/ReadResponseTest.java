/*
 * Sends read-all responses (dataType 101) from an edge on each broker port. It checks that the
 * service replaces station 1's topology and creates or renames devices. It also checks that a
 * response whose cmdId lacks "all" changes nothing.
 */
package com.ho.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Read-all responses through ReadResponseConsumer (mqtt) and AnotherReadResponseConsumer (mqtt1). */
class ReadResponseTest extends MqttServiceTestSupport {

    private static Map<String, Object> readResponse(String cmdId, List<Map<String, Object>> topology) {
        // The service expects the list under data.station.topology.list.
        return message(101, Map.of("cmdId", cmdId, "station", Map.of("topology", Map.of("list", topology))));
    }

    private static Map<String, Object> item(int srcId, String deviceType, String deviceName) {
        return Map.of("srcId", srcId, "pid", 0, "deviceType", deviceType, "deviceName", deviceName);
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void topologyIsReplacedAndDevicesCreatedOrUpdated(int port) throws Exception {
        MqttClient edge = edge(port);
        publish(edge, "readResponse", readResponse("c1all", List.of(item(1, "pcs", "PCS1"), item(2, "bms", "BMS1"), item(3, "meter", "M1"))));
        // Both tables fill asynchronously, so the test waits until three non-virtual devices and
        // three topology rows exist.
        await(() -> count("SELECT COUNT(*) FROM device WHERE station_id = 1 AND `virtual` = 0") == 3
                && count("SELECT COUNT(*) FROM topology WHERE station_id = 1") == 3);

        // The second response drops src 3 and renames src 2. The topology is cut to two rows while
        // the device table keeps all three, with src 2 renamed.
        publish(edge, "readResponse", readResponse("c2all", List.of(item(1, "pcs", "PCS1"), item(2, "bms", "BMS-new"))));
        await(() -> count("SELECT COUNT(*) FROM device WHERE src_id = 2 AND device_name = 'BMS-new'") == 1);
        await(() -> count("SELECT COUNT(*) FROM topology WHERE station_id = 1") == 2);
        assertEquals(List.of("PCS1", "BMS-new"), jdbcTemplate.queryForList("SELECT device_name FROM topology ORDER BY src_id", String.class));
        assertEquals(3, count("SELECT COUNT(*) FROM device WHERE station_id = 1"));
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void responseWithoutAllInCmdIdStoresNothing(int port) throws Exception {
        publish(edge(port), "readResponse", readResponse("c1", List.of(item(1, "pcs", "PCS1"))));
        // There is no state to await when nothing should happen, so a fixed pause stands in before
        // checking that both tables are still empty.
        Thread.sleep(1500);
        assertEquals(0, count("SELECT COUNT(*) FROM topology"));
        assertEquals(0, count("SELECT COUNT(*) FROM device"));
    }
}
