/*
 * Handles messages on the edge control-response topic but acts only on heartbeat-detection
 * messages. For a heartbeat it finds the station by the serial number in the topic, refreshes
 * station and device heartbeats, and writes an updateTime into each device hash already in Redis.
 * It then echoes the message with a fresh sendTime to the matching cloud control-request topic.
 * The shared AnotherSendMsgMqttClient handles both publishing and reconnecting, skipLogin
 * suppresses the echo, and the bean exists unless switch.controlResponseConsumerDefaultLogic is
 * set to something other than true.
 */
package com.ho.datacollect.config;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ho.business.entity.Station;
import com.ho.business.service.DeviceService;
import com.ho.business.service.PvStationService;
import com.ho.business.service.StationService;
import com.ho.business.vo.req.DeviceReqVO;
import com.ho.business.vo.resp.DeviceRespVO;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.service.RedisService;
import com.ho.common.tools.util.UpdateHeartbeatUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "switch.controlResponseConsumerDefaultLogic", havingValue = "true", matchIfMissing = true)
public class AnotherControlResponseConsumer implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(AnotherControlResponseConsumer.class);

    @Autowired
    AnotherSendMsgMqttClient mqttClient;
    @Autowired
    StationService stationService;
    @Autowired
    PvStationService pvStationService;
    @Autowired
    RedisService redisService;
    @Autowired
    DeviceService deviceService;
    @Autowired
    UpdateHeartbeatUtils updateHeartbeatUtils;

    /**
     * Reply topic template; each '+' is filled from the incoming topic in messageArrived.
     */
    @Value("${topic.cloudControlRequest}")
    String cloudControlRequest;
    @Value("${mqtt1.userName}")
    String userName;
    @Value("${mqtt1.passWord}")
    String passWord;
    @Value("${topic.edgeControlResponse}")
    String edgeControlResponse;

    /**
     * When true, heartbeats are still recorded but no reply is published.
     */
    @Value("${skipLogin}")
    boolean skipLogin;

    /**
     * 与服务器断开的回调
     *
     * @param throwable
     */
    @Override
    public void connectionLost(Throwable throwable) {
        log.error("connectionLost ControlResponseConsumer : " + throwable.getMessage());
        // 尝试进行再连接
        try {
            // Hands this callback and the edge response topic to the shared client's reconnect; a
            // failure is only logged.
            mqttClient.reconnect(this, edgeControlResponse);
        } catch (Exception e) {
            log.error("mqttClient.reconnect() Error," + e.getMessage());
        }
    }

    /**
     * 消息到达的回调
     *
     * @param topic
     * @param mqttMessage
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        // Every exception is caught and logged, because an exception thrown out of messageArrived
        // makes the Paho client drop its connection.
        try {
            log.info("收到消息：消息类型: (控制类) topic:{},Qos:{},msg:{}", topic, mqttMessage.getQos(), new String(mqttMessage.getPayload()));
            byte[] payload = mqttMessage.getPayload();
            // Index 2 must hold the station serial number and index 0 the leading segment; a topic
            // with fewer than three segments throws into the catch block.
            String[] split = topic.split("/");
            // 重新设置topic
            String regex = "\\+";
            String temp = cloudControlRequest.replaceAll(regex, split[2]);
            // Example: with a template '+/x/+/y' and topic 'a/b/SN1/c', replaceAll gives
            // 'SN1/x/SN1/y' and replaceFirst turns the first SN1 into 'a', giving 'a/x/SN1/y'.
            topic = temp.replaceFirst(split[2], split[0]);
            Map<String, Object> map = JSON.parseObject(new String(payload, "UTF-8"), Map.class);
            // Any other dataType returns without a reply.
            if (!CommonConstant.MQTT_DATATYPE.HEARTBEAT_DETECTION.equals(map.get("dataType"))) {
                return;
            }
            Station station = stationService.selectBySn(split[2]);
            if (station == null) {
                log.error("设备SN 未配置 !");
                return;
            }
            Date updateTime = new Date();
            // 更新电站和设备心跳
            updateHeartbeatUtils.updateHeartbeat(split[2]);
            Integer stationId = station.getId();
            List<DeviceRespVO> deviceRespVOS = getFromCaffeine(stationId);
            for (DeviceRespVO deviceRespVO : deviceRespVOS) {
                // Key format is deviceType:stationId:srcId, e.g. type 3, station 12, srcId 7 gives
                // 3:12:7.
                String redisKey = deviceRespVO.getDeviceType() + ":" + stationId + ":" + deviceRespVO.getSrcId();
                // Only existing hashes are touched, so a heartbeat never creates a device entry
                // holding just updateTime.
                if (!redisService.hasKey(redisKey)) {
                    continue;
                }
                redisService.hset(redisKey, "updateTime", updateTime);
            }
            log.info("收到 边端心跳检测 ,start");
            // Reconnects with the mqtt1 credentials before publishing if the connection is down.
            if (!mqttClient.isConnect()) {
                mqttClient.connect(userName, passWord);
            }
            // The reply is the received map plus sendTime, the same instant written to Redis, with
            // milliseconds.
            map.put("sendTime", DateUtil.format(updateTime, "yyyy-MM-dd HH:mm:ss.SSS"));
            String jsonString = JSONObject.toJSONString(map);
            if (!skipLogin) {//不跳过
                log.info("心跳返回 : {},{}", topic, jsonString);
                mqttClient.publish(topic, jsonString);
            } else {
                log.info("跳过心跳返回,{} ", jsonString);
            }
        } catch (Exception e) {
            log.error("控制类 消息处理时出现错误：" + e.getMessage());
        }
    }

    /**
     * Loads the station's devices from DeviceService; the annotation declares a deviceRespVOS
     * cache keyed by stationId, with sync so concurrent misses load once.
     */
    @Cacheable(value = "deviceRespVOS", key = "#stationId", sync = true)
    public List<DeviceRespVO> getFromCaffeine(Integer stationId) {
        DeviceReqVO deviceReqVO = new DeviceReqVO();
        deviceReqVO.setStationId(stationId);
        return this.deviceService.getList(deviceReqVO);
    }

    /**
     * Delivery confirmations are not used.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
