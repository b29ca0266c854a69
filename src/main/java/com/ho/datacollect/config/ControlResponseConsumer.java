/*
 * Answers edge heartbeat messages on the control channel. Each HEARTBEAT_DETECTION message from a
 * known station refreshes that station's heartbeat and stamps updateTime on the Redis hashes that
 * already exist for its devices. The message is then echoed back with an added sendTime on a reply
 * topic built from cloudControlRequest. Other data types are ignored, and skipLogin suppresses
 * only the reply. A lost connection is re-established through SendMsgMqttClient.reconnect with
 * this object as the callback.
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

/**
 * 控制消息-单元（控制消息回复）
 * Answers edge heartbeats on the control channel by echoing the message back with a sendTime.
 */

@ConditionalOnProperty(name = "switch.controlResponseConsumerDefaultLogic", havingValue = "true", matchIfMissing = true)
@Component
public class ControlResponseConsumer implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(ControlResponseConsumer.class);
    @Autowired
    SendMsgMqttClient mqttClient;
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

    @Value("${topic.cloudControlRequest}")
    String cloudControlRequest;
    @Value("${mqtt.userName}")
    String userName;
    @Value("${mqtt.passWord}")
    String passWord;
    @Value("${topic.edgeControlResponse}")
    String edgeControlResponse;
    @Value("${skipLogin}")
    boolean skipLogin;

    @Override
    public void connectionLost(Throwable throwable) {
        log.error("connectionLost ControlResponseConsumer : " + throwable.getMessage());
        try {
            mqttClient.reconnect(this, edgeControlResponse);
        } catch (Exception e) {
            log.error("mqttClient.reconnect() Error," + e.getMessage());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        try {

            log.info("收到消息：消息类型: (控制类) topic:{},Qos:{},msg:{}", topic, mqttMessage.getQos(), new String(mqttMessage.getPayload()));
            byte[] payload = mqttMessage.getPayload();

            // Builds the reply topic from the pattern: every + becomes the SN, then the first
            // occurrence of the SN becomes the incoming first segment. For example, incoming
            // E1/x/SN1 with pattern +/y/+ gives SN1/y/SN1 and then E1/y/SN1.
            String[] split = topic.split("/");
            String temp = cloudControlRequest.replaceAll("\\+", split[2]);
            topic = temp.replaceFirst(split[2], split[0]);

            // Parsed as UTF-8 into a plain map, so the reply echoes every incoming field unchanged
            // with only sendTime added.
            Map<String, Object> map = JSON.parseObject(new String(payload, "UTF-8"), Map.class);

            // 只处理心跳检测消息
            if (!CommonConstant.MQTT_DATATYPE.HEARTBEAT_DETECTION.equals(map.get("dataType"))) {
                return;
            }
            Station station = stationService.selectBySn(split[2]);
            if (station == null) {
                log.error("设备SN 未配置 !");
                return;
            }
            // One timestamp serves both the Redis updateTime fields and the reply's sendTime, so
            // the two match.
            Date updateTime = new Date();
            updateHeartbeatUtils.updateHeartbeat(split[2]);
            Integer stationId = station.getId();

            List<DeviceRespVO> deviceRespVOS = getFromCaffeine(stationId);
            for (DeviceRespVO deviceRespVO : deviceRespVOS) {
                String redisKey = deviceRespVO.getDeviceType() + ":" + stationId + ":" + deviceRespVO.getSrcId();

                // Only hashes that already exist get updateTime, so devices without stored data
                // get no new key. Example key: type T, station 12, source 3 give T:12:3.
                if (!redisService.hasKey(redisKey)) continue;
                redisService.hset(redisKey, "updateTime", updateTime);
            }

            log.info("收到 边端心跳检测 ,start");

            // The client is connected with the mqtt credentials before the reply, even when
            // skipLogin will then skip the publish.
            if (!mqttClient.isConnect()) mqttClient.connect(userName, passWord);
            map.put("sendTime", DateUtil.format(updateTime, "yyyy-MM-dd HH:mm:ss.SSS"));
            String jsonString = JSONObject.toJSONString(map);

            if (!skipLogin) {
                //发送
                log.info("心跳返回 : {},{}", topic, jsonString);
                mqttClient.publish(topic, jsonString);
            } else {
                log.info("跳过心跳返回,{} ", jsonString);
            }

        } catch (Exception e) {
            log.error("控制类 消息处理时出现错误：" + e.getMessage());
        }
    }

    // 按电站缓存设备列表
    @Cacheable(value = "deviceRespVOS", key = "#stationId", sync = true)
    public List<DeviceRespVO> getFromCaffeine(Integer stationId) {
        DeviceReqVO deviceReqVO = new DeviceReqVO();
        deviceReqVO.setStationId(stationId);
        return deviceService.getList(deviceReqVO);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
