/*
 * Publishes timed (104) and burst (105) reports from an edge on each broker port, and a write
 * response (103) on port 1884. The tests check device_data rows, the per-device Redis hashes such
 * as pcs:1:1, the forwardData:104:data:1 snapshot and the eventDataList batches. They also cover
 * offline events and virtual device values. Each test starts with pcs src 1, bms src 2 and model
 * names per device type for group 1.
 */
package com.ho.datacollect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ZipUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ho.business.vo.DeviceTransfer;
import com.ho.datacollect.config.AnotherReportPushConsumer;
import com.ho.datacollect.config.ReportPushConsumer;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.test.util.ReflectionTestUtils;

/** Reports (104/105) through ReportPushConsumer (mqtt) and AnotherReportPushConsumer (mqtt1), write responses (mqtt1). */
class ReportPushTest extends MqttServiceTestSupport {

    @Autowired
    ReportPushConsumer reportPushConsumer;

    @Autowired
    AnotherReportPushConsumer anotherReportPushConsumer;

    /**
     * A separate template reads the raw eventDataList with Java value serialization; each element
     * is cast to a String holding a JSON array.
     */
    private final RedisTemplate<String, Object> alarmBatches = new RedisTemplate<>();

    @BeforeEach
    void configureDevices() {
        jdbcTemplate.update("INSERT INTO device (group_id, station_id, src_id, device_type, device_name) VALUES (1, 1, 1, 'pcs', 'PCS1'), (1, 1, 2, 'bms', 'BMS1')");
        // The virtualDevice entry supplies the model name stored for virtual device rows.
        jdbcTemplate.update("INSERT INTO device_type_config (group_id, device_type, model_name) VALUES (1, 'pcs', 'pcs_model'), (1, 'bms', 'bms_model'), (1, 'virtualDevice', 'virtual_model')");
        alarmBatches.setConnectionFactory(redisConnectionFactory);
        alarmBatches.setKeySerializer(RedisSerializer.string());
        alarmBatches.setValueSerializer(RedisSerializer.java());
        // A template built outside Spring must be initialised explicitly before use.
        alarmBatches.afterPropertiesSet();
    }

    private static Map<String, Object> report(String freezeTime, Map<?, ?>... devices) {
        return Map.of("freezeTime", freezeTime, "device", Map.of("list", List.of(devices)));
    }

    private static Map<String, Object> device(int id, Map<String, Object> dataSet) {
        return Map.of("id", id, "dataSet", dataSet);
    }

    private int rows(int srcId) {
        return count("SELECT COUNT(*) FROM device_data WHERE src_id = ?", srcId);
    }

    private List<Object> batches() {
        // A range of 0 to -1 returns the whole list.
        return alarmBatches.opsForList().range("eventDataList", 0, -1);
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void timedAndBurstReportsAreStoredCachedAndBatched(int port) throws Exception {
        MqttClient edge = edge(port);
        publish(edge, "reportPush", message(104, report("2026-12-18 10:00:00.000",
                device(1, Map.of("p", 1.5, "communicationStatus", 1, "mode", "auto")), device(2, Map.of("soc", 50)))));
        // Each report updates a hash keyed by device type, station id and src id, with ts set to
        // the report's freezeTime.
        await(() -> "2026-12-18 10:00:00.000".equals(redisService.hget("bms:1:2", "ts")) && redisService.hget("pcs:1:1", "ts") != null);
        assertEquals(1, rows(1));
        assertEquals(1, rows(2));
        // Numeric fields are cached as DeviceTransfer; compareTo ignores scale, so 1.5 and 1.50
        // are equal.
        assertEquals(0, new BigDecimal("1.5").compareTo(((DeviceTransfer) redisService.hget("pcs:1:1", "p")).getValue()));
        assertEquals(1, redisService.hget("pcs:1:1", "communicationStatus"));
        // The text field mode is not cached, though it still reaches the snapshot checked below.
        assertFalse(redisService.hgetall("pcs:1:1").containsKey("mode"));
        // One report yields one batch holding both devices in list order.
        await(() -> batches().size() == 1);
        JSONArray batch = JSON.parseArray((String) batches().get(0));
        assertEquals(List.of(1, 2), List.of(batch.getJSONObject(0).getIntValue("srcId"), batch.getJSONObject(1).getIntValue("srcId")));

        // The newer burst updates ts and adds a row, and it is merged into the timed-report
        // snapshot. There p becomes 2.5 while communicationStatus and mode from the earlier 104
        // report remain.
        publish(edge, "reportPush", message(105, report("2026-12-18 10:00:05.000", device(1, Map.of("p", 2.5)))));
        await(() -> "2026-12-18 10:00:05.000".equals(redisService.hget("pcs:1:1", "ts")));
        assertEquals(2, rows(1));
        Map<Object, Object> snapshot = redisService.hgetall("forwardData:104:data:1");
        assertEquals("2026-12-18 10:00:05.000", snapshot.get("freezeTime"));
        JSONObject first = ((JSONObject) snapshot.get("device")).getJSONArray("list").getJSONObject(0);
        assertEquals(Map.of("p", new BigDecimal("2.5"), "communicationStatus", 1, "mode", "auto"), first.getJSONObject("dataSet"));
        await(() -> batches().size() == 2);

        // older than the cached ts: stored as reissued, left out of the alarm batch and the cache
        publish(edge, "reportPush", message(104, report("2026-12-18 09:00:00.000", device(1, Map.of("p", 9)))));
        await(() -> rows(1) == 3);
        // The pause gives the service time to push a batch it should not push before the count is
        // rechecked.
        Thread.sleep(500);
        assertEquals(2, batches().size());
        assertEquals("2026-12-18 10:00:05.000", redisService.hget("pcs:1:1", "ts"));
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void burstIsStoredWithoutSnapshotAndFillsSnapshotDeviceWithoutDataSet(int port) throws Exception {
        MqttClient edge = edge(port);
        publish(edge, "reportPush", message(105, report("2026-12-18 10:00:00.000", device(1, Map.of("p", 1)))));
        await(() -> rows(1) == 1);
        // A burst alone stores data but creates no snapshot.
        assertFalse(redisService.hasKey("forwardData:104:data:1"));

        // Device 2 appears without a dataSet, so only device 1 gets a row, while device 2 still
        // takes the first slot in the snapshot list.
        publish(edge, "reportPush", message(104, report("2026-12-18 10:01:00.000", Map.of("id", 2), device(1, Map.of("p", 2)))));
        await(() -> rows(1) == 2);
        publish(edge, "reportPush", message(105, report("2026-12-18 10:02:00.000", device(2, Map.of("soc", 60)))));
        await(() -> rows(2) == 1);
        JSONObject first = ((JSONObject) redisService.hgetall("forwardData:104:data:1").get("device")).getJSONArray("list").getJSONObject(0);
        // The later burst for device 2 fills that empty snapshot entry with its soc value.
        assertEquals(Map.of("soc", 60), first.getJSONObject("dataSet"));
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void badFreezeTimeAndStaleTokenStoreNothingWhileZippedReportIsStored(int port) throws Exception {
        MqttClient edge = edge(port);
        publish(edge, "reportPush", message(104, report("2026/12/18 10:00", device(1, Map.of("p", 1)))));
        Map<String, Object> stale = message(104, report("2026-12-18 10:00:00.000", device(1, Map.of("p", 1))));
        // An offset of -2 gives the token from ten minutes back, which the service rejects.
        stale.put("token", token(-2));
        publish(edge, "reportPush", stale);

        Map<String, Object> zipped = message(104, null);
        zipped.put("isZip", 1);
        // Zipped data is gzipped JSON text encoded as Base64 and flagged with isZip 1.
        zipped.put("data", Base64.encode(ZipUtil.gzip(JSON.toJSONString(report("2026-12-18 10:00:00.000", device(2, Map.of("soc", 70)))), "UTF-8")));
        publish(edge, "reportPush", zipped);
        await(() -> redisService.hget("bms:1:2", "soc") != null);
        assertEquals(1, rows(2));
        // Once the zipped report is visible, neither rejected report has left a row for src 1.
        assertEquals(0, rows(1));
        assertEquals(0, new BigDecimal(70).compareTo(((DeviceTransfer) redisService.hget("bms:1:2", "soc")).getValue()));
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void offlineDeviceRaisesEventAndItsNextReportWithoutStatusIsSkipped(int port) throws Exception {
        MqttClient edge = edge(port);
        publish(edge, "reportPush", message(104, report("2026-12-18 10:00:00.000",
                device(1, Map.of("p", 1)), device(2, Map.of("soc", 50, "communicationStatus", 0)))));
        await(() -> count("SELECT COUNT(*) FROM device_event WHERE src_id = 2 AND device_type = 'bms'") == 1 && rows(1) == 1);
        assertEquals("{\"communicationStatus\":0}", jdbcTemplate.queryForObject("SELECT data_set FROM device_event", String.class));
        assertEquals(0, redisService.hget("bms:1:2", "communicationStatus"));

        // Device 2 is listed first, so the test waits on device 1's row, then pauses before
        // checking that device 2 got no row and no second event.
        publish(edge, "reportPush", message(104, report("2026-12-18 10:01:00.000", device(2, Map.of("soc", 60)), device(1, Map.of("p", 2)))));
        await(() -> rows(1) == 2);
        Thread.sleep(500);
        assertEquals(0, rows(2));
        assertEquals(1, count("SELECT COUNT(*) FROM device_event"));
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void virtualDevicesAreComputedFromRelatedDevicesOnlyUnderJingkeprod(int port) throws Exception {
        jdbcTemplate.update("INSERT INTO device (group_id, station_id, src_id, device_type, device_name, `virtual`) VALUES (1, 1, 9, 'virtualDevice', 'V9', 1)");
        // Relations for virtual src 9: net takes pcs p with count_method 1 and bms soc with 2,
        // giving 1.5 - 50 = -48.5. avg uses count_method 5 on both, giving (1.5 + 50) / 2 = 25.75.
        jdbcTemplate.update("INSERT INTO virtual_device_relation (station_id, device_id, col, count_method, relation_device_type, relation_device_id, relation_col) VALUES"
                + " (1, 9, 'net', 1, 'pcs', 1, 'p'), (1, 9, 'net', 2, 'bms', 2, 'soc'), (1, 9, 'avg', 5, 'pcs', 1, 'p'), (1, 9, 'avg', 5, 'bms', 2, 'soc')");
        MqttClient edge = edge(port);
        publish(edge, "reportPush", message(104, report("2026-12-18 10:00:00.000", device(1, Map.of("p", 1.5)), device(2, Map.of("soc", 50)))));
        await(() -> redisService.hget("bms:1:2", "ts") != null && redisService.hget("pcs:1:1", "ts") != null);
        Thread.sleep(500);
        // Under the default env no virtual row is computed.
        assertEquals(0, rows(9));

        // The consumer matching the port gets env replaced by reflection; finally restores "dev"
        // so the Spring context shared with later tests is unaffected.
        Object consumer = port == 1883 ? reportPushConsumer : anotherReportPushConsumer;
        ReflectionTestUtils.setField(consumer, "env", "jingkeprod");
        try {
            publish(edge, "reportPush", message(104, report("2026-12-18 10:01:00.000", device(1, Map.of("p", 1.5)), device(2, Map.of("soc", 50)))));
            await(() -> rows(9) == 1);
        } finally {
            ReflectionTestUtils.setField(consumer, "env", "dev");
        }
        JSONObject virtual = JSON.parseObject(jdbcTemplate.queryForObject("SELECT data_set FROM device_data WHERE src_id = 9", String.class));
        assertEquals(0, new BigDecimal("-48.5").compareTo(virtual.getBigDecimal("net")));
        assertEquals(new BigDecimal("25.75"), virtual.getBigDecimal("avg"));
        assertEquals("virtual_model", jdbcTemplate.queryForObject("SELECT model_name FROM device_data WHERE src_id = 9", String.class));
    }

    @Test
    void writeResponseMarksPendingFieldsReleasesStationAndStoresData() throws Exception {
        // Both p and q start in the same pending state, and the order_using key for station 1 is
        // set.
        redisService.hmset("1:1", Map.of("p", "下发中", "q", "下发中"));
        redisService.set("1:order_using", "1");

        publish(edge(1884), "writeResponse", message(103, report("2026-12-18 10:00:00.000", device(1, Map.of("p", 3)))));
        await(() -> redisService.hget("pcs:1:1", "p") != null);
        assertEquals(1, rows(1));
        // The reported field p becomes the success value, the unreported q gets the no-reply text,
        // and is_end is set to 1 alongside removal of order_using.
        assertEquals(Map.of("p", "下发成功", "q", "边端向设备下发消息后没有得到设备的回应", "is_end", 1), redisService.hgetall("1:1"));
        assertFalse(redisService.hasKey("1:order_using"));
    }
}
