/*
 * Receives edge read responses and turns the station topology in full-read answers into records
 * for storage. The topic's serial number selects the station, whose heartbeat is refreshed, and
 * fills the group, station id and serial number of a DataSetParam. The message's data field is
 * itself a JSON string and is parsed a second time. When dataType is READ_RESPONSE and cmdId
 * contains all, each entry of station.topology.list becomes a Topology, and the list goes to
 * DCStrategy twice, once for topology and once for device collection.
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

@Component
@ConditionalOnProperty(name = "switch.readResponseConsumerDefaultLogic", havingValue = "true", matchIfMissing = true)
public class AnotherReadResponseConsumer implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(AnotherReadResponseConsumer.class);

    @Value("${mqtt1.userName}")
    String userName;
    @Value("${mqtt1.passWord}")
    String passWord;
    @Autowired
    AnotherSendMsgMqttClient mqttClient;
    @Autowired
    StationService stationService;
    @Autowired
    ZipUtil zipUtil;
    @Autowired
    DCStrategy dcStrategy;
    @Autowired
    TopologyService topologyService;
    @Autowired
    DeviceService deviceService;
    @Autowired
    UpdateHeartbeatUtils updateHeartbeatUtils;

    /**
     * Edge topic passed with this callback to the client's reconnect.
     */
    @Value("${topic.edgeReadResponse}")
    String edgeReadResponse;

    /**
     * 与服务器断开的回调
     *
     * @param throwable
     */
    @Override
    public void connectionLost(Throwable throwable) {
        log.error("connectionLost ReadResponseConsumer : " + throwable.getMessage());
        // 尝试进行再连接
        try {
            mqttClient.reconnect(this, edgeReadResponse);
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
        // All exceptions are caught and logged, e.g. a missing topology object or a list field
        // that is not a list, so one bad message does not disconnect the Paho client.
        try {
            String msg = new String(mqttMessage.getPayload());
            log.info("收到消息：消息类型(ReadResponseConsumer) topic:{},Qos:{},msg:{}", topic, mqttMessage.getQos(), msg);
            String[] split = topic.split("/");
            String sn = split[2];
            Station station = stationService.selectBySn(sn);
            if (station == null) {
                log.error("设备SN 未配置 !");
                return;
            }
            // 更新电站和设备心跳
            updateHeartbeatUtils.updateHeartbeat(sn);
            MqttJson json = JSONObject.parseObject(msg, MqttJson.class);
            // Both collection services receive these same station identifiers.
            DataSetParam<Topology> dataSetParam = new DataSetParam<>();
            dataSetParam.setGroupId(station.getGroupId());
            dataSetParam.setStationId(station.getId());
            dataSetParam.setSerialNo(sn);
            Integer dataType = json.getDataType();
            log.info("dataType : {}", dataType);
            String data = json.getData();
            JSONObject dataJsonObject = JSONObject.parseObject(data, JSONObject.class);

            if (CommonConstant.MQTT_DATATYPE.READ_RESPONSE.equals(dataType)) {
                log.info("总召 start !");
                String cmdId = String.valueOf(dataJsonObject.get("cmdId"));
                // AnotherLoginRequestConsumer adds the all suffix when it sends the read-all
                // request; other cmdIds are ignored, and a missing cmdId becomes the string null
                // and is ignored too.
                if (cmdId.contains("all")) {// 只处理cmdId带all的总召响应
                    if (dataJsonObject.get("station") == null) {
                        return;
                    }
                    JSONObject stationJsonObject = (JSONObject) dataJsonObject.get("station");
                    JSONObject topologyMap = (JSONObject) stationJsonObject.get("topology");
                    List topologyList = (List) topologyMap.get("list");
                    // An empty list stores nothing; a missing topology throws and is logged.
                    if (topologyList.isEmpty()) {
                        return;
                    }
                    List<Topology> topologies = new ArrayList<>();
                    for (Object o : topologyList) {
                        // Each element is serialized and parsed back so fastjson maps its fields
                        // onto Topology.
                        Topology tp = JSON.parseObject(JSON.toJSONString(o), Topology.class);
                        topologies.add(tp);
                    }
                    dataSetParam.setList(topologies);
                    // Both calls pass the same DataSetParam, and because strategy is asynchronous
                    // the two services may run concurrently on the collection pool.
                    this.dcStrategy.strategy("topologyDataCollectService", dataSetParam);
                    this.dcStrategy.strategy("deviceDataCollectServiceImpl", dataSetParam);
                }
            }

        } catch (Exception e) {
            log.error("总召解析失败:" + e.getMessage());
        }
    }

    /**
     * Delivery confirmations are not used.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
