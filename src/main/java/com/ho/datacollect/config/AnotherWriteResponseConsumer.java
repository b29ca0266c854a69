/*
 * Handles write-response messages from edge gateways. It reads the station SN from the topic,
 * refreshes that station's heartbeat, and checks the message token against the current one from
 * MqttUtil. For write responses it then walks the reported devices: it resolves each device's
 * stored type and type config, and records in the Redis hash stationId:srcId whether the edge
 * confirmed each point. It also releases the station's order_using key and passes non-empty data
 * sets to DCStrategy. Lost connections are re-established through
 * AnotherSendMsgMqttClient.reconnect with this object as the callback.
 */
package com.ho.datacollect.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ho.business.entity.Device;
import com.ho.business.entity.DeviceTypeConfig;
import com.ho.business.entity.Station;
import com.ho.business.service.DeviceService;
import com.ho.business.service.DeviceTypeConfigService;
import com.ho.business.service.StationService;
import com.ho.business.vo.req.device.DeviceTypeQuery;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.service.RedisService;
import com.ho.common.tools.util.MqttUtil;
import com.ho.common.tools.util.UpdateHeartbeatUtils;
import com.ho.common.tools.util.ZipUtil;
import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.api.vo.req.mqtt.MqttJson;
import com.ho.datacollect.component.DCStrategy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 控制回复
 * Consumes edge write responses. It is active unless switch.writeResponseConsumerDefaultLogic
 * is set to something other than true.
 */
@ConditionalOnProperty(name = "switch.writeResponseConsumerDefaultLogic", havingValue = "true", matchIfMissing = true)
@Component
public class AnotherWriteResponseConsumer implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(AnotherWriteResponseConsumer.class);

    @Autowired
    AnotherSendMsgMqttClient mqttClient;
    @Value("${topic.cloudWriteRequest}")
    String cloudWriteRequest;
    @Value("${mqtt1.userName}")
    String userName;
    @Value("${mqtt1.passWord}")
    String passWord;
    @Autowired
    ZipUtil zipUtil;
    @Autowired
    StationService stationService;
    @Autowired
    MqttUtil mqttTokenUtil;
    @Autowired
    DCStrategy dcStrategy;
    @Autowired
    DeviceService deviceService;
    @Autowired
    DeviceTypeConfigService deviceTypeConfigService;
    @Autowired
    RedisService redisService;
    @Autowired
    UpdateHeartbeatUtils updateHeartbeatUtils;
    @Value("${topic.edgeWriteResponse}")
    String edgeWriteResponse;

    @Override
    public void connectionLost(Throwable throwable) {
        log.error("connectionLost WriteResponseConsumer : " + throwable.getMessage());
        try {
            // The returned client is not stored here. It keeps delivering to this object because
            // reconnect registers it as the callback before subscribing edgeWriteResponse.
            mqttClient.reconnect(this, edgeWriteResponse);
        } catch (Exception e) {
            log.error("mqttClient.reconnect() Error," + e.getMessage());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        // All processing sits in one try, so a short topic, malformed JSON or a failed cast below
        // is logged and the message dropped. Paho shuts the client down when messageArrived
        // throws.
        try {
            String msg = new String(mqttMessage.getPayload());
            log.info("收到消息：消息类型(WriteResponseConsumer) topic:{},Qos:{},msg:{}", topic, mqttMessage.getQos(), new String(mqttMessage.getPayload()));
            // The SN is the third path segment. For example, topic a/b/SN01/c splits into [a, b,
            // SN01, c] and gives SN01; a topic with fewer than three segments throws and ends in
            // the catch.
            String[] split = topic.split("/");
            String sn = split[2];
            Station station = stationService.selectBySn(sn);
            if (station == null) {
                log.error("设备SN 未配置 !");
                return;
            }
            // The heartbeat is refreshed as soon as the station is known, before the data and
            // token checks, so even a rejected response counts as a sign of life.
            updateHeartbeatUtils.updateHeartbeat(sn);
            log.info("sn:{},groupId:{},stationId:{}", sn, station.getGroupId(), station.getId());
            MqttJson json = JSON.parseObject(msg, MqttJson.class);
            Integer dataType = json.getDataType();
            log.info("dataType:" + dataType);
            if (json.getData() == null) {
                log.error("data is null");
                return;
            }
            String sendToken = json.getToken();
            String token = mqttTokenUtil.getToken();
            log.info("本期请求token:{}",token);
            // Only responses carrying the token MqttUtil currently returns go on. A different
            // token is rejected, and so is a missing one, since equals(null) is false.
            if (!token.equals(sendToken)) {
                log.error("上送的token无效");
                return;
            }
            String data = json.getData();

            JSONObject dataJsonObject = JSONObject.parseObject(data);
            // Read once and copied into every device's DataSetParam. A non-string value fails the
            // cast and ends in the catch.
            String freezeTime = (String) dataJsonObject.get("freezeTime");

            // Other data types, or a message with no device object, stop here after only the
            // heartbeat update.
            if (CommonConstant.MQTT_DATATYPE.WRITE_RESPONSE.equals(dataType) && dataJsonObject.get("device") != null) {
                log.info("DEVICE=============");
                JSONObject deviceJson = (JSONObject) dataJsonObject.get("device");
                if (deviceJson.containsKey("list")) {
                    JSONArray deviceJSONArray = (JSONArray) deviceJson.get("list");
                    List deviceList = Arrays.asList(deviceJSONArray.stream().toArray());
                    for (int i = 0; i < deviceList.size(); i++) {
                        DataSetParam dataSetParam = new DataSetParam();
                        dataSetParam.setGroupId(station.getGroupId());
                        dataSetParam.setStationId(station.getId());
                        dataSetParam.setFreezeTime(freezeTime);
                        JSONObject deviceObject = (JSONObject) deviceList.get(i);
                        // fastjson parses ordinary whole numbers as Integer, so this cast holds
                        // for normal ids. The id is looked up as the device's source id within the
                        // station.
                        Integer deviceId = (Integer) deviceObject.get("id");
                        log.info("deviceId:" + deviceId);
                        // 获取设备类型
                        Device deviceStorage = deviceService.selectByStationIdAndSrcId(dataSetParam.getStationId(), deviceId);
                        // Each check from here skips only this device with continue, so one
                        // unknown or unconfigured device does not stop the rest of the list.
                        if (deviceStorage == null || deviceStorage.getDeviceType() == null) {
                            log.error("deviceType:{} Not Found !!");
                            continue;
                        }
                        String deviceType = deviceStorage.getDeviceType();
                        log.info("deviceType:" + deviceType);
                        dataSetParam.setSrcId(deviceId);
                        dataSetParam.setDeviceType(deviceType);
                        DeviceTypeQuery deviceTypeQuery = new DeviceTypeQuery();
                        deviceTypeQuery.setGroupId(station.getGroupId());
                        deviceTypeQuery.setDeviceType(deviceType);
                        List<DeviceTypeConfig> deviceTypeConfigs = deviceTypeConfigService.queryListByCondition(deviceTypeQuery);
                        if (deviceTypeConfigs.isEmpty()) {
                            log.error("未找到该设备配置类型");
                            continue;
                        }
                        // If several configs match the group and type, only the first one is used.
                        DeviceTypeConfig deviceTypeConfig = deviceTypeConfigs.get(0);
                        if (StringUtils.isEmpty(deviceTypeConfig.getModelName())) {
                            log.error("未配置modelName 超级表类型");
                            continue;
                        }
                        dataSetParam.setDeviceTypeId(deviceTypeConfig.getId());
                        dataSetParam.setModelName(deviceTypeConfig.getModelName());

                        if (deviceObject.containsKey("dataSet")) {
                            JSONObject dataSet = (JSONObject) deviceObject.get("dataSet");
                            // Example: stationId 12 and srcId 3 give the key 12:3.
                            String redisKey = dataSetParam.getStationId() + ":" + dataSetParam.getSrcId();
                            if (redisService.hasKey(redisKey)) {
                                Map<Object, Object> dataMap = redisService.hgetall(redisKey);
                                JSONObject dataObject = new JSONObject();
                                // Every field already in the hash is rewritten: fields the edge
                                // echoed back in dataSet get the success text, and all others get
                                // the no-response text. For example, hash fields p1 and p2 with a
                                // dataSet holding only p1 give p1 success and p2 no-response. Then
                                // is_end is set to CommonConstant.ONE and hmset writes everything
                                // back.
                                for (Map.Entry<Object, Object> keyMap : dataMap.entrySet()) {
                                    if (dataSet.containsKey(keyMap.getKey())){
                                        dataObject.put(String.valueOf(keyMap.getKey()),"下发成功");
                                    }else {
                                        dataObject.put(String.valueOf(keyMap.getKey()),"边端向设备下发消息后没有得到设备的回应");
                                    }
                                }
                                dataObject.put("is_end", CommonConstant.ONE);
                                redisService.hmset(redisKey,dataObject);
                            }
                            log.info("收到边端响应，删除占用发送占用状态key：{}", dataSetParam.getStationId() + ":" + "order_using");
                            // The station-wide order_using key is deleted for every device that
                            // reports a dataSet. This happens whether or not the per-device hash
                            // existed and before the empty check, so even an empty dataSet
                            // releases it.
                            redisService.delete(dataSetParam.getStationId() + ":" + "order_using");

                            // Only non-empty data sets are forwarded, and every device type goes
                            // to the same named strategy.
                            if (dataSet.isEmpty()) {
                                log.info("DATA_SET is Empty!");
                                continue;
                            } else {
                                dataSetParam.setDataSet(dataSet);
                                log.info("{} : dataSetParam {}", deviceType, dataSetParam);
                                dcStrategy.strategy("device001DataCollectServiceImpl", dataSetParam);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("WriteResponseConsumer 处理出现异常:" + e.getMessage());
        }

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    public static void main(String[] args) {
        JSONObject jsonObject = new JSONObject();
        System.out.println(jsonObject.isEmpty());
        System.out.println(jsonObject.containsKey("YC0001"));
        System.out.println(jsonObject.containsKey("asad"));
    }
}
