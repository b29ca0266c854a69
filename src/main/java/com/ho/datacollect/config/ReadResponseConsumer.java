/*
 * Consumes read responses from edge devices, with the serial number taken from the topic's third
 * segment. For a configured station it refreshes the heartbeat, and acts only on a READ_RESPONSE
 * whose cmdId contains "all", the marker LoginRequestConsumer adds to its read-all request. In
 * that case it converts data.station.topology.list into Topology objects and hands them, with the
 * station's group, id and serial number, to two DCStrategy handlers in turn. Other messages are
 * logged and ignored.
 */
package com.ho.datacollect.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ho.business.entity.Station;
import com.ho.business.entity.Topology;
import com.ho.business.service.DeviceService;
import com.ho.business.service.StationService;
import com.ho.business.service.TopologyService;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.util.UpdateHeartbeatUtils;
import com.ho.common.tools.util.ZipUtil;
import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.api.vo.req.mqtt.MqttJson;
import com.ho.datacollect.component.DCStrategy;

import java.util.ArrayList;
import java.util.List;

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
 * 总招应答
 */
@Component
@ConditionalOnProperty(
    name = "switch.readResponseConsumerDefaultLogic",
    havingValue = "true",
    matchIfMissing = true)
public class ReadResponseConsumer implements MqttCallback {

  private static final Logger logger = LoggerFactory.getLogger(ReadResponseConsumer.class);

  @Value("${mqtt.userName}")
  String userName;

  @Value("${mqtt.passWord}")
  String passWord;

  @Autowired SendMsgMqttClient mqttClient;

  @Autowired StationService stationService;

  @Autowired ZipUtil zipUtil;

  @Autowired DCStrategy dcStrategy;

  @Autowired TopologyService topologyService;

  @Autowired DeviceService deviceService;

  @Autowired UpdateHeartbeatUtils updateHeartbeatUtils;


  @Value("${topic.edgeReadResponse}")
  String edgeReadResponse;

  @Override
  public void connectionLost(Throwable throwable) {
    logger.error("connectionLost ReadResponseConsumer : " + throwable.getMessage());
    try {
      // Builds a new client subscribed to edgeReadResponse with this object as callback. Unlike
      // the login consumer, there is no switch that skips this.
      mqttClient.reconnect(this, edgeReadResponse);
    } catch (Exception e) {
      logger.error("mqttClient.reconnect() Error," + e.getMessage());
    }
  }

  @Override
  public void messageArrived(String topic, MqttMessage mqttMessage) {
    try {
      String msg = new String(mqttMessage.getPayload());
      logger.info(
          "收到消息：消息类型(ReadResponseConsumer) topic:{},Qos:{},msg:{}",
          topic,
          mqttMessage.getQos(),
          msg);
      // split[2] is the SN.
      String[] split = topic.split("/");
      String sn = split[2];
      Station station = stationService.selectBySn(sn);
      if (station == null) {
        logger.error("设备SN 未配置 !");
        return;
      }
      updateHeartbeatUtils.updateHeartbeat(sn);
      // The data field is a JSON string nested inside the outer JSON, so it is parsed a second
      // time below.
      MqttJson json = JSONObject.parseObject(msg, MqttJson.class);
      DataSetParam<Topology> dataSetParam = new DataSetParam<>();
      dataSetParam.setGroupId(station.getGroupId());
      dataSetParam.setStationId(station.getId());
      dataSetParam.setSerialNo(sn);
      Integer dataType = json.getDataType();
      logger.info("dataType : {}",dataType);
      String data = json.getData();
      JSONObject dataJsonObject = JSONObject.parseObject(data, JSONObject.class);
      if (CommonConstant.MQTT_DATATYPE.READ_RESPONSE.equals(dataType)) {
        logger.info("总召 start !");
        // String.valueOf turns a missing cmdId into "null", which fails the contains check instead
        // of throwing.
        String cmdId = String.valueOf(dataJsonObject.get("cmdId"));
        if (cmdId.contains("all")) {
          if (dataJsonObject.get("station") != null) {
            JSONObject stationJsonObject = (JSONObject) dataJsonObject.get("station");
            // topology and list are cast without null checks. A station object lacking them
            // throws, and the catch logs the error.
            JSONObject topologyMap = (JSONObject) stationJsonObject.get("topology");
            List list = (List) topologyMap.get("list");
            if (!list.isEmpty()) {
              List<Topology> topologies = new ArrayList<>();
              for (Object o : list) {
                // Each element is serialized and parsed again so that fastjson maps it field by
                // field onto Topology.
                Topology tp = JSON.parseObject(JSON.toJSONString(o), Topology.class);
                topologies.add(tp);
              }
              dataSetParam.setList(topologies);
              // 按策略名交给对应的数据采集服务处理
              dcStrategy.strategy("topologyDataCollectService", dataSetParam);
              dcStrategy.strategy("deviceDataCollectServiceImpl", dataSetParam);
            }
          }
        }
      }

    } catch (Exception e) {
      logger.error("总召解析失败:" + e.getMessage());
    }
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {}
}
