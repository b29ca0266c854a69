/*
 * Each test runs on both broker ports, acting as edge station SN01 and checking the replies on
 * cloud topics and the keys left in Redis. A first login is answered with a login response and a
 * read-all request, and a repeat login with a disconnect notice and a blacklist entry. A skewed
 * clock gets only a time correction, a bad token or unknown station gets silence, and a heartbeat
 * is echoed and touches cached device hashes.
 */
package com.ho.datacollect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Login and heartbeat on the mqtt broker (plain consumers) and the mqtt1 broker (Another* consumers). */
class LoginAndHeartbeatTest extends MqttServiceTestSupport {

    private static Map<String, Object> login(String token, Date sendTime) {
        // Login body as the edge sends it, with the send time in yyyy-MM-dd HH:mm:ss.SSS; Map.of
        // rejects nulls, so both values must be set.
        return Map.of("token", token, "sendTime", DateUtil.format(sendTime, "yyyy-MM-dd HH:mm:ss.SSS"));
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void firstLoginIsAnsweredWithReadAllRequestAndRepeatLoginGetsDisconnect(int port) throws Exception {
        MqttClient edge = edge(port);
        publish(edge, "loginRequest", login(token(0), new Date()));

        String[] reply = next();
        assertEquals("ems/cloud/SN01/loginResponse", reply[0]);
        JSONObject loginResponse = JSON.parseObject(reply[1]);
        assertEquals(token(0), loginResponse.getString("token"));
        // A clock in step gets no isTimeConsistency field at all, while the correction reply
        // carries 0.
        assertNull(loginResponse.get("isTimeConsistency"));
        // The read-all request follows the login response on readRequest, with dataType 100
        // (READ_ALL_REQUEST) and a cmdId ending in all.
        String[] readAll = next();
        assertEquals("ems/cloud/SN01/readRequest", readAll[0]);
        JSONObject readRequest = JSON.parseObject(readAll[1]);
        assertEquals(100, readRequest.getIntValue("dataType"));
        assertTrue(JSON.parseObject(readRequest.getString("data")).getString("cmdId").endsWith("all"));
        assertTrue(redisService.hasKey("heartbeat:SN01"));

        // A second login from the same station gets a disconnect notice instead of a login
        // response.
        publish(edge, "loginRequest", login(token(0), new Date()));
        String[] notice = next();
        assertEquals("ems/cloud/SN01/reportPush", notice[0]);
        JSONObject disconnect = JSON.parseObject(notice[1]);
        assertEquals(107, disconnect.getIntValue("dataType"));
        assertEquals(15, JSON.parseObject(disconnect.getString("data")).getIntValue("intervalTime"));
        // The repeat sets black:SN01, which silences the third login below.
        assertTrue(redisService.hasKey("black:SN01"));

        // while blacklisted, a login gets no answer at all
        publish(edge, "loginRequest", login(token(0), new Date()));
        assertNothingReceived();
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void skewedClockGetsTimeCorrectionOnly(int port) throws Exception {
        // Send time 60 s behind, beyond the 30 s difference allowed by DataCollectConstant.
        publish(edge(port), "loginRequest", login(token(0), new Date(System.currentTimeMillis() - 60000)));

        String[] reply = next();
        assertEquals("ems/cloud/SN01/loginResponse", reply[0]);
        JSONObject correction = JSON.parseObject(reply[1]);
        assertEquals(0, correction.getIntValue("isTimeConsistency"));
        // checkTime uses the yyyyMMdd HH:mm:ss layout, not the millisecond format of sendTime.
        assertTrue(correction.getString("checkTime").matches("\\d{8} \\d\\d:\\d\\d:\\d\\d"));
        assertNothingReceived();
        // No read-all request follows and no login key is written.
        assertFalse(redisService.hasKey("login:SN01"));
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void wrongTokenOrUnknownStationGetsNothing(int port) throws Exception {
        MqttClient edge = edge(port);
        // token(-3) is rejected without a reply, while token(0) is accepted in the other tests.
        publish(edge, "loginRequest", login(token(-3), new Date()));
        assertNothingReceived();
        assertFalse(redisService.hasKey("login:SN01"));

        // Emptying station makes SN01 unknown, so even token(0) gets no reply.
        jdbcTemplate.update("DELETE FROM station");
        publish(edge, "loginRequest", login(token(0), new Date()));
        assertNothingReceived();
    }

    @ParameterizedTest
    @ValueSource(ints = {1883, 1884})
    void heartbeatIsEchoedAndTouchesCachedDevices(int port) throws Exception {
        // Two devices of station 1, but only pcs:1:1 has a cached hash.
        jdbcTemplate.update("INSERT INTO device (group_id, station_id, src_id, device_type, device_name) VALUES (1, 1, 1, 'pcs', 'PCS1'), (1, 1, 2, 'bms', 'BMS1')");
        redisService.hset("pcs:1:1", "ts", "2026-01-01 00:00:00.000");

        publish(edge(port), "controlResponse", message(102, Map.of()));

        String[] echo = next();
        assertEquals("ems/cloud/SN01/controlRequest", echo[0]);
        JSONObject heartbeat = JSON.parseObject(echo[1]);
        assertEquals(102, heartbeat.getIntValue("dataType"));
        assertEquals(token(0), heartbeat.getString("token"));
        assertTrue(heartbeat.getString("sendTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        // The existing hash gains an updateTime field holding a JDK-serialized Date.
        assertInstanceOf(Date.class, redisService.hget("pcs:1:1", "updateTime"));
        // A device with no cached hash does not get one from a heartbeat.
        assertFalse(redisService.hasKey("bms:1:2"));
    }
}
