/*
 * Receives edge report messages over MQTT, checks each one's sender and token, and turns the
 * device readings in it into one DataSetParam per device, which it hands to DCStrategy. The
 * station SN comes from the topic. The token must match one of three neighbouring five-minute time
 * buckets. A zipped payload is Base64-decoded and uncompressed before it is parsed. Timed (104)
 * and burst (105) reports run the same per-device pipeline: the Redis device cache, then the type
 * config, then the communication-status check, then the reissue check, then dispatch. Alarms
 * collected along the way go out as one batch at the end. Redis is shared state: one hash per
 * deviceType:stationId:srcId, a 104 snapshot that 105 merges into, and cached device and config
 * lookups.
 */
package com.ho.datacollect.config;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ho.business.entity.Device;
import com.ho.business.entity.DeviceTypeConfig;
import com.ho.business.entity.Station;
import com.ho.business.entity.VirtualDeviceRelation;
import com.ho.business.service.DeviceService;
import com.ho.business.service.DeviceTypeConfigService;
import com.ho.business.service.DeviceTypeService;
import com.ho.business.service.StationService;
import com.ho.business.service.VirtualDeviceRelationService;
import com.ho.business.vo.DeviceTransfer;
import com.ho.business.vo.req.DeviceReqVO;
import com.ho.business.vo.req.device.DeviceTypeQuery;
import com.ho.business.vo.resp.DeviceRespVO;
import com.ho.business.vo.resp.virtualDeviceRelation.VirtualDeviceRelationResp;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.service.RedisService;
import com.ho.common.tools.util.MqttUtil;
import com.ho.common.tools.util.RandomUtil;
import com.ho.common.tools.util.UpdateHeartbeatUtils;
import com.ho.common.tools.util.ZipUtil;
import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.api.vo.req.mqtt.MqttJson;
import com.ho.datacollect.component.DCStrategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import jodd.util.Base64;

import org.apache.commons.lang.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * mqtt 定时上送更实时数据 消费端
 * The bean is registered unless switch.reportPushConsumerDefaultLogic is set to a value other
 * than true. It parses timed (104) and burst (105) reports, and ignores event (106) messages.
 */
@Component
@ConditionalOnProperty(name = "switch.reportPushConsumerDefaultLogic", havingValue = "true", matchIfMissing = true)
public class AnotherReportPushConsumer implements MqttCallback {

    private static final Logger log = LoggerFactory.getLogger(AnotherReportPushConsumer.class);

    /**
     * Used only in connectionLost, to reconnect with this same callback and resubscribe to
     * edgeReportPush.
     */
    @Autowired
    AnotherSendMsgMqttClient mqttClient;
    @Autowired
    DCStrategy dcStrategy;
    @Autowired
    StationService stationService;
    @Autowired
    DeviceService deviceService;
    @Autowired
    DeviceTypeService deviceTypeService;
    @Autowired
    DeviceTypeConfigService deviceTypeConfigService;
    @Autowired
    RedisService redisService;
    @Autowired
    MqttUtil mqttTokenUtil;
    @Autowired
    VirtualDeviceRelationService relationService;
    @Autowired
    ZipUtil zipUtil;
    @Autowired
    UpdateHeartbeatUtils updateHeartbeatUtils;

    @Value("${mqtt1.userName}")
    String userName;
    @Value("${mqtt1.passWord}")
    String passWord;
    /**
     * Topic that connectionLost subscribes to again after a reconnect.
     */
    @Value("${topic.edgeReportPush}")
    String edgeReportPush;
    /**
     * Active Spring profile; handleVirtualDevice runs only when it equals one specific profile
     * name.
     */
    @Value("${spring.profiles.active}")
    String env;

    /**
     * 丢失客户端和broker 的连接
     *
     * @param throwable
     */
    @Override
    public void connectionLost(Throwable throwable) {
        // Logs the cause, then tries to reconnect once; if that throws, the failure is only logged
        // and this method makes no further attempt.
        log.error("connectionLost ReportPushConsumer : " + throwable.getMessage());
        try {
            mqttClient.reconnect(this, edgeReportPush);
        } catch (Exception e) {
            log.error("mqttClient.reconnect() Error," + e.getMessage());
        }
    }

    /**
     * 当接收到MQTT 消息
     * 104 、105、106消息解析
     *
     * @param topic       订阅topic
     * @param mqttMessage 消息内容
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        try {
            // Payload bytes are decoded with the platform default charset.
            String msg = new String(mqttMessage.getPayload());
            log.info("收到消息：(消息类型：定时上送, 突发上送,告警) ,topic:{},Qos:{},msg:{}", topic, mqttMessage.getQos(), null);
            // 从topic 中获取sn
            String[] split = topic.split("/");
            // Topic is split on "/" and the SN is the third segment, e.g. "x/y/SN01/z" gives
            // "SN01"; a topic with fewer than three segments throws, and the outer catch only logs
            // it.
            String sn = split[2];
            // 判断此sn 是否配置
            Station station = stationService.selectBySn(sn);
            // Messages from an unregistered SN are dropped before the heartbeat is touched.
            if (station == null) {
                log.error("设备SN 未配置 !");
                return;
            }
            //更新时间戳到最近一次心跳
            updateHeartbeatUtils.updateHeartbeat(sn);
            // By this point the heartbeat for sn has been refreshed, even though the payload and
            // token have not been checked yet.
            log.info("sn:{},groupId:{},stationId:{}", sn, station.getGroupId(), station.getId());
            // 解析data Obj
            MqttJson json = JSON.parseObject(msg, MqttJson.class);
            Integer dataType = json.getDataType();
            log.info("dataType:" + dataType);
            // A message without data is dropped after the heartbeat update and does nothing else.
            if (json.getData() == null) {
                log.error("data is null");
                return;
            }
            String sendToken = json.getToken();
            // Integer division turns the clock into a bucket index; tokens are then built for that
            // bucket and both neighbours. For example, bucket 1000 accepts tokens for 999, 1000
            // and 1001, which tolerates clock skew of about one bucket either way.
            long time = System.currentTimeMillis() / CommonConstant.FIVE_MINUTE_MS;
            //当前时间节点-1 的token
            String beforeToken = mqttTokenUtil.getToken(time - 1);
            //当前时间节点的token
            String token = mqttTokenUtil.getToken(time);
            //当前时间节点+1 的token
            String endToken = mqttTokenUtil.getToken(time + 1);
            log.info("本期请求token:{},{},{}", beforeToken, token, endToken);
            //三个时间节点的都进行判断，token可能是上个或者这个或者下个时间节点传送过来的
            if (!beforeToken.equals(sendToken) && !token.equals(sendToken) && !endToken.equals(sendToken)) {
                // A missing token also lands here, because equals(null) is false for all three
                // candidates.
                log.error("上送的token无效,上送token{}", sendToken);
                return;
            }
            String data = json.getData();
            JSONObject dataJsonObject = new JSONObject();
            // When isZip equals ONE, data is Base64 text of a compressed JSON document; otherwise
            // data is the JSON text itself.
            if (CommonConstant.ONE.equals(json.getIsZip())) {
                byte[] decode = Base64.decode(data);
                byte[] bytes = zipUtil.unCompress(decode);
                // Decompressed bytes are turned into a String with the default charset before
                // parsing.
                dataJsonObject = JSONObject.parseObject(new String(bytes));
                log.info("压缩消息解压缩后结果:{}", "");
            } else {
                dataJsonObject = JSONObject.parseObject(data);
            }
            //上传时间
            String freezeTime = (String) dataJsonObject.get("freezeTime");
            // freezeTime is cast straight to String; a non-string value throws and ends the
            // message in the outer catch.
            log.info("ReportPushConsumer收到消息结果:topic:{},dataType:{},freezeTime:{},dataJsonObject:{}", topic, dataType, freezeTime, dataJsonObject);
            // 异常数据列表
            Map<String, List<DataSetParam>> eventMapData = new HashMap<>();
            //定时上送
            if (CommonConstant.MQTT_DATATYPE.PUSH_TIMING.equals(dataType)) {
                // A 104 message with no device object produces no device data and no virtual-point
                // pass.
                if (dataJsonObject.get("device") != null) {
                    log.info("DEVICE=============");
                    JSONObject deviceJson = (JSONObject) dataJsonObject.get("device");
                    if (deviceJson.containsKey("list")) {
                        //104数据forwardData入reids
                        String redisKey = "forwardData:" + CommonConstant.MQTT_DATATYPE.PUSH_TIMING + ":" + "data" + ":" + station.getId();
                        // Stores the whole parsed payload as a hash under
                        // forwardData:<PUSH_TIMING>:data:<stationId> and resets it to a three-day
                        // TTL; updateForwardData later merges 105 data into this snapshot.
                        redisService.hmset(redisKey, dataJsonObject);
                        redisService.expire(redisKey, CommonConstant.THREE, TimeUnit.DAYS);

                        JSONArray deviceJSONArray = (JSONArray) deviceJson.get("list");
                        // Copies the JSON array into a fixed-size list so each entry can be
                        // fetched by index below.
                        List deviceList = Arrays.asList(deviceJSONArray.stream().toArray());
                        log.info("104 deviceList.size:" + deviceList.size());
                        // 缓存该电站内所有正常设备
                        Map<Integer, DeviceRespVO> deviceMap = getDeviceMap(station);
                        // deviceMap keys are device srcIds, so each payload entry's "id" is looked
                        // up as a srcId; the map holds only non-virtual devices.
                        for (int i = 0; i < deviceList.size(); i++) {
                            DataSetParam dataSetParam = new DataSetParam();
                            dataSetParam.setGroupId(station.getGroupId());
                            dataSetParam.setStationId(station.getId());
                            dataSetParam.setFreezeTime(freezeTime);
                            // Every list entry must be a JSON object, or the cast throws and ends
                            // the whole message.
                            JSONObject deviceObject = (JSONObject) deviceList.get(i);
                            Integer deviceId = (Integer) deviceObject.get("id");
                            log.info("deviceId:" + deviceId);
                            // 获取 对应的 设备
                            Device deviceStorage = deviceMap.get(deviceId);
                            // Ids not in deviceMap, for example virtual or unregistered devices,
                            // are skipped without stopping the loop.
                            if (deviceStorage == null || deviceStorage.getDeviceType() == null) {
                                log.error("deviceType:{} Not Found !!");
                                continue;
                            }
                            String deviceType = deviceStorage.getDeviceType().trim();
                            log.info("deviceType:" + deviceType);
                            dataSetParam.setSrcId(deviceId);
                            dataSetParam.setDeviceType(deviceType);
                            //设备名称
                            dataSetParam.setDeviceName(deviceStorage.getDeviceName().trim());

                            //modelName
                            List<DeviceTypeConfig> deviceTypeConfigs = this.getDeviceTypeConfigs(station, deviceType);
                            // Without a type config there is no modelName, so the device is
                            // skipped. When there are several configs, only the first one is used.
                            if (deviceTypeConfigs.isEmpty()) {
                                log.error("未找到该设备配置类型");
                                continue;
                            }
                            DeviceTypeConfig deviceTypeConfig = deviceTypeConfigs.get(0);
                            if (StringUtils.isEmpty(deviceTypeConfig.getModelName())) {
                                log.error("未配置modelName 超级表类型");
                                continue;
                            }
                            dataSetParam.setDeviceTypeId(deviceTypeConfig.getId());
                            dataSetParam.setModelName(deviceTypeConfig.getModelName());
                            // An entry without a dataSet key is skipped silently, with no log.
                            if (deviceObject.containsKey("dataSet")) {
                                JSONObject dataSet = (JSONObject) deviceObject.get("dataSet");
                                // An empty dataSet is skipped before the communication-status
                                // check, so it neither updates the device hash nor raises an
                                // offline alarm.
                                if (dataSet.isEmpty()) {
                                    log.info("DATA_SET is Empty!");
                                    continue;
                                }
                                //===========告警逻辑======
                                Integer communicationStatus = (Integer) dataSet.get("communicationStatus");
                                log.info("104,stationId:{},srcId:{},communicationStatus:{}", station.getId(), deviceId, communicationStatus);
                                // 通信状态为 0 时只保留通信状态，产生离线告警
                                dataSet = checkCommunicationStatus(dataType, dataSetParam, communicationStatus, dataSet);
                                // null means either the data was dropped because the cached status
                                // is offline, or an offline alarm has already been dispatched; in
                                // both cases normal processing is skipped.
                                if (dataSet == null) {
                                    continue;
                                }
                                //======数据处理===========
                                dataSetParam.setDataSet(dataSet);
                                // THREE means freezeTime could not be parsed, and the return then
                                // ends the whole message. Later devices, the virtual-point pass
                                // and the batched alarms are all skipped. Otherwise the data is
                                // always dispatched, even when isReissue has flagged it as a
                                // backfill.
                                Integer reissue = this.isReissue(dataSetParam);
                                if (CommonConstant.THREE.equals(reissue)) {
                                    return;
                                } else {
                                    dcStrategy.strategy("device001DataCollectServiceImpl", dataSetParam);
                                }
                                // isReissue returns only ONE or THREE, and THREE has already
                                // returned, so the second check always holds here. In effect, a
                                // dataSet goes into the alarm batch only when it is not flagged
                                // reissue TWO.
                                if (!CommonConstant.TWO.equals(dataSetParam.getReissue()) && CommonConstant.ONE.equals(reissue)) {
                                    log.info("104一体机柜告警数据");
                                    this.addDataSetParam(eventMapData, "other", dataSetParam);
                                }
                            }
                        }
                        //处理虚拟点
                        handleVirtualDevice(station.getId(), freezeTime);
                    }
                }
            } else if (CommonConstant.MQTT_DATATYPE.BURST.equals(dataType)) {//突发上送
                // The burst path reads "device" without the null check the 104 path has.
                log.info("Start 105");
                JSONObject deviceJson = (JSONObject) dataJsonObject.get("device");
                if (deviceJson.containsKey("list")) {
                    //数据整合并存入redis
                    this.updateForwardData(station.getId(), dataJsonObject);
                    // updateForwardData has already merged this burst into the stored 104 snapshot
                    // before any device is processed.
                    JSONArray deviceJSONArray = (JSONArray) deviceJson.get("list");
                    List deviceList = Arrays.asList(deviceJSONArray.stream().toArray());
                    log.info("deviceList.size_105:" + deviceList.size());
                    // 缓存该电站内所有正常设备
                    Map<Integer, DeviceRespVO> deviceMap = getDeviceMap(station);
                    // Same per-device pipeline as 104, run against the same srcId-keyed deviceMap.
                    for (int i = 0; i < deviceList.size(); i++) {
                        DataSetParam dataSetParam = new DataSetParam();
                        dataSetParam.setGroupId(station.getGroupId());
                        dataSetParam.setStationId(station.getId());
                        dataSetParam.setFreezeTime(freezeTime);
                        JSONObject deviceObject = (JSONObject) deviceList.get(i);
                        Integer deviceId = (Integer) deviceObject.get("id");
                        log.info("deviceId:" + deviceId);
                        // 获取 对应的 设备
                        Device deviceStorage = deviceMap.get(deviceId);
                        // This check also rejects an empty type string, which the 104 path does
                        // not.
                        if (deviceStorage == null || StringUtils.isEmpty(deviceStorage.getDeviceType())) {
                            log.error("DeviceStorage not Found !!");
                            continue;
                        }
                        String deviceType = deviceStorage.getDeviceType().trim();
                        log.info("deviceType:" + deviceType);
                        dataSetParam.setSrcId(deviceId);
                        dataSetParam.setDeviceType(deviceType);
                        //设备名称
                        dataSetParam.setDeviceName(deviceStorage.getDeviceName().trim());

                        //modelName
                        List<DeviceTypeConfig> deviceTypeConfigs = this.getDeviceTypeConfigs(station, deviceType);
                        if (deviceTypeConfigs.isEmpty()) {
                            log.error("未找到该设备配置类型");
                            continue;
                        }
                        DeviceTypeConfig deviceTypeConfig = deviceTypeConfigs.get(0);
                        if (StringUtils.isEmpty(deviceTypeConfig.getModelName())) {
                            log.error("未配置modelName 超级表类型");
                            continue;
                        }
                        dataSetParam.setDeviceTypeId(deviceTypeConfig.getId());
                        dataSetParam.setModelName(deviceTypeConfig.getModelName());
                        if (deviceObject.containsKey("dataSet")) {
                            JSONObject dataSet = (JSONObject) deviceObject.get("dataSet");
                            // An empty dataSet is skipped here without logging.
                            if (dataSet.isEmpty()) continue;
                            //===========告警逻辑======
                            Integer communicationStatus = (Integer) dataSet.get("communicationStatus");
                            log.info("105,stationId:{},srcId:{},communicationStatus:{}", station.getId(), deviceId, communicationStatus);
                            // 通信状态为 0 时只保留通信状态，产生离线告警
                            dataSet = checkCommunicationStatus(dataType, dataSetParam, communicationStatus, dataSet);
                            if (dataSet == null) {
                                continue;
                            }
                            //======数据处理===========
                            dataSetParam.setDataSet(dataSet);
                            Integer reissue = this.isReissue(dataSetParam);
                            // A freezeTime parse failure ends the whole message here too.
                            if (CommonConstant.THREE.equals(reissue)) {
                                return;
                            } else {
                                dcStrategy.strategy("device001DataCollectServiceImpl", dataSetParam);
                            }
                            // Burst readings that are not backfills join the same "other" alarm
                            // batch as timed ones.
                            if (!CommonConstant.TWO.equals(dataSetParam.getReissue()) && CommonConstant.ONE.equals(reissue)) {
                                log.info("105一体机柜告警数据");
                                this.addDataSetParam(eventMapData, "other", dataSetParam);
                            }
                        }
                    }

                    //处理虚拟点
                    handleVirtualDevice(station.getId(), freezeTime);
                }
            } else if (CommonConstant.MQTT_DATATYPE.EVENT_PUSH.equals(dataType)) {//告警
                //不予处理
                log.info("106 告警 ,不予处理");
            }
            // 异常点上送
            log.info("一次上送产生的告警一次性传递给flow模块,eventMapData.size:{}", eventMapData.size());
            // Only the "other" key is filled in this class, so at most one batch call is made. All
            // alarm candidates from the message travel together as dataSetParamList on a fresh
            // DataSetParam.
            for (Map.Entry<String, List<DataSetParam>> m : eventMapData.entrySet()) {
                DataSetParam dataSetParam = new DataSetParam();
                if ("other".equals(m.getKey())) {
                    dataSetParam.setDataSetParamList(m.getValue());
                    dcStrategy.strategy("eventDataListCollectService", dataSetParam);
                }
            }

        } catch (Exception e) {
            // Every failure is caught here, including cast, parse and index errors, so no
            // exception propagates back into the MQTT client. Only the exception message is
            // logged.
            log.error("ReportPushConsumer 监听处理发生错误: " + e.getMessage());
        }
    }

    /**
     * 根据电站组id、设备类型查询设备类型配置
     *
     * @param station
     * @param deviceType
     * @return
     */
    private List<DeviceTypeConfig> getDeviceTypeConfigs(Station station, String deviceType) {
        //modelName
        String key = "deviceTypeConfig:" + station.getGroupId() + ":" + station.getId() + ":" + deviceType;
        // The cache key includes stationId, but the database query filters only by groupId and
        // deviceType, so stations in one group cache identical lists separately.
        List<DeviceTypeConfig> list = null;
        if (redisService.hasKey(key)) {
            list = (List<DeviceTypeConfig>) redisService.get(key);
        } else {
            DeviceTypeQuery deviceTypeQuery = new DeviceTypeQuery();
            deviceTypeQuery.setGroupId(station.getGroupId());
            deviceTypeQuery.setDeviceType(deviceType);
            list = deviceTypeConfigService.queryListByCondition(deviceTypeQuery);
            // Empty results are cached too, so a type without a config stays skipped until the key
            // expires.
            redisService.set(key, list);
            // The TTL is a random number of minutes, which spreads out expiry across cached keys.
            redisService.expire(key, RandomUtil.getRandomInt(), TimeUnit.MINUTES);
        }
        return list;
    }

    /**
     * 根据电站获取需要上送的设备
     *
     * @param station
     * @return
     */
    @NotNull
    private Map<Integer, DeviceRespVO> getDeviceMap(Station station) {
        // Cached per group and station; the value is the srcId-to-device map, not the raw list.
        String key = "devicePush:" + station.getGroupId() + ":" + station.getId();
        Map<Integer, DeviceRespVO> deviceMap = null;
        if (redisService.hasKey(key)) {
            deviceMap = (Map<Integer, DeviceRespVO>) redisService.get(key);
        } else {
            DeviceReqVO deviceReqVO = new DeviceReqVO();
            deviceReqVO.setStationId(station.getId());
            // Asks the device service only for devices that have a device type.
            deviceReqVO.setNeedDeviceTypeNotNull(CommonConstant.ONE);
            List<DeviceRespVO> list = deviceService.getList(deviceReqVO);
            //排除虚拟设备数据处理
            deviceMap = list.stream().filter(i -> (
                            (i.getVirtual() != null)
                                    && CommonConstant.ZERO.equals(i.getVirtual()))).
                    collect(Collectors.toMap(i -> i.getSrcId(), Function.identity(), (k1, k2) -> k1));
            // Only devices whose virtual flag is non-null and equals ZERO are kept. When two
            // devices share a srcId, the first one wins. The filtered map is what gets cached.
            redisService.set(key, deviceMap);
            redisService.expire(key, RandomUtil.getRandomInt(), TimeUnit.MINUTES);
        }
        return deviceMap;
    }

    /**
     * 告警列表
     *
     * @param eventMapData
     * @param type
     * @param dataSetParam
     */
    private void addDataSetParam(Map<String, List<DataSetParam>> eventMapData, String type, DataSetParam dataSetParam) {
        // Creates the list on first use for a type; the later put is needed only in that case,
        // because an existing list is changed in place.
        List<DataSetParam> dataSetParams = eventMapData.get(type);
        if (null == dataSetParams) {
            dataSetParams = new ArrayList<>();
        }
        dataSetParams.add(dataSetParam);
        eventMapData.put(type, dataSetParams);
    }

    /**
     * 检查逆变器通信状态，判断真实通信置为0 还是无数据视为0
     *
     * @param dataType
     * @param dataSetParam
     * @param communicationStatus
     * @param dataSet
     * @return
     */
    private JSONObject checkCommunicationStatus(Integer dataType, DataSetParam dataSetParam, Integer communicationStatus, JSONObject dataSet) {
        //缓存设备redisKey：deviceType+stationId+srcId
        String redisKey = dataSetParam.getDeviceType() + ":" + dataSetParam.getStationId() + ":" + dataSetParam.getSrcId();
        //最近一次更新时间
        redisService.hset(redisKey, "updateTime", new Date());
        //当设备communicationStatus为空（初始化）且缓存中的communicationStatus值为0时，抛弃数据（此处返回空）
        if (null == communicationStatus) {
            // updateTime was just written to this hash, so the hash exists from here on. When the
            // payload has no status, the cached one is used. If the cached status is 0, the data
            // is dropped. If it is absent or non-zero, status stays null and the dataSet is
            // returned unchanged below.
            Map inverterMap = redisService.hgetall(redisKey);
            communicationStatus = (Integer) inverterMap.get("communicationStatus");
            if (CommonConstant.ZERO.equals(communicationStatus)) {
                log.info("{}逆变器通信状态异常,缓存中redisKey:{}", dataType, redisKey);
                return null;
            }
        }
        // 通信状态为 0 时只保留通信状态，产生离线告警
        if (CommonConstant.ZERO.equals(communicationStatus)) {
            // An offline device sends only {communicationStatus: 0} onward, and all its other
            // readings are dropped. This method writes communicationStatus to the hash only when
            // it is 0.
            Map<String, Object> map = new HashMap<>();
            // 设置： 通信设备 离线
            map.put("communicationStatus", communicationStatus);
            // 将 map 转换 为 jsonObject
            dataSet = new JSONObject(map);
            // Set on the param here, because the caller skips its own setDataSet when null comes
            // back.
            dataSetParam.setDataSet(dataSet);
            log.info("{}逆变器通信状态异常产生告警数据", dataType);
            //缓存设备communicationStatus
            redisService.hset(redisKey, "communicationStatus", communicationStatus);
            //置为0数据产生告警直接入库不走后续算法判断
            dcStrategy.strategy("eventDataCollectService", dataSetParam);
            return null;
        }
        return dataSet;
    }

    /**
     * 消息发送完成
     *
     * @param iMqttDeliveryToken
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    /**
     * 处理虚拟点
     *
     * @param stationId
     * @param freezeTime
     */
    private void handleVirtualDevice(Integer stationId, String freezeTime) {
        // 仅特定生产环境处理
        if (!env.equals("jingkeprod")) {
            // The whole virtual-point pass is skipped under every other profile.
            return;
        }
        // 按设备类型精确查询
        List<DeviceRespVO> deviceRespVOList = deviceService.getListByDeviceType(stationId, "virtualDevice");
        // 未查到则按设备类型模糊查询
        if (deviceRespVOList.isEmpty()) {
            // Exact type match first; the fuzzy lookup runs only when the exact match finds
            // nothing.
            deviceRespVOList = deviceService.getListByFuzzyDeviceType(stationId, "virtualDevice");
        }
        log.info("进入虚拟点入库操作，{}，{}", stationId, freezeTime);
        if (deviceRespVOList.isEmpty()) {
            log.info("没有合并点设备");
            return;
        }
        VirtualDeviceRelation vo = new VirtualDeviceRelation();
        vo.setStationId(stationId);
        // Loads every virtual relation of the station; without any, nothing is computed.
        List<VirtualDeviceRelationResp> list = relationService.selectByParam(vo);
        if (list.isEmpty()) {
            log.info("合并点设备未配置关联点");
            return;
        }
        //按虚拟设备进行分组
        Map<Integer, List<VirtualDeviceRelationResp>> deviceMap = list.stream().collect(Collectors.groupingBy(VirtualDeviceRelation::getDeviceId));
        List<VirtualDeviceRelationResp> relationList = null;
        DeviceTransfer deviceTransfer = null;
        JSONObject dataSet = null;
        Integer countMethod = null;
        for (DeviceRespVO device : deviceRespVOList) {
            relationList = deviceMap.get(device.getSrcId());
            if (relationList != null) {
                DeviceTypeQuery deviceTypeQuery = new DeviceTypeQuery();
                deviceTypeQuery.setGroupId(device.getGroupId());
                deviceTypeQuery.setDeviceType(device.getDeviceType());
                // Unlike the cached lookup in getDeviceTypeConfigs, this queries the config
                // service on every call for every virtual device that has relations.
                List<DeviceTypeConfig> deviceTypeConfigs = deviceTypeConfigService.queryListByCondition(deviceTypeQuery);
                if (deviceTypeConfigs.isEmpty()) {
                    log.info("未找到该设备配置类型");
                    continue;
                }
                DeviceTypeConfig deviceTypeConfig = deviceTypeConfigs.get(0);
                if (StringUtils.isEmpty(deviceTypeConfig.getModelName())) {
                    log.info("未配置modelName 超级表类型");
                    continue;
                }
                // Each distinct target column becomes one field of the virtual dataSet, computed
                // from all relations that feed it.
                Map<String, List<VirtualDeviceRelationResp>> colMap = relationList.stream().collect(Collectors.groupingBy(VirtualDeviceRelation::getCol));
                dataSet = new JSONObject();
                for (Map.Entry<String, List<VirtualDeviceRelationResp>> m : colMap.entrySet()) {
                    //为保留小数所以使用Big
                    BigDecimal decimal = new BigDecimal(CommonConstant.ZERO);
                    int read = 0;
                    for (VirtualDeviceRelationResp r : m.getValue()) {
                        countMethod = r.getCountMethod();
                        // Source values are read from field relationCol of the hash
                        // relationDeviceType:stationId:relationDeviceId. This uses the same key
                        // shape as the per-device hash written in checkCommunicationStatus.
                        // Relations with no cached value are left out of both the sum and read.
                        deviceTransfer = (DeviceTransfer) redisService.hget(r.getRelationDeviceType() + ":" + stationId + ":" + r.getRelationDeviceId(), r.getRelationCol());
                        if (deviceTransfer != null) {
                            read++;
                            // countMethod 2 subtracts and every other value adds. For example,
                            // methods 1, 2, 1 with values 5, 3, 4 give 5 - 3 + 4 = 6.
                            switch (countMethod) {
                                case 2:
                                    decimal = decimal.subtract(deviceTransfer.getValue());
                                    break;
                                default:
                                    decimal = decimal.add(deviceTransfer.getValue());
                                    break;
                            }
                        }
                    }
                    // The countMethod left over from the column's last relation decides averaging:
                    // 5 divides by the number of relations in the column that had a cached value,
                    // to 2 places HALF_UP. For example, 10 + 20 + 30.5 = 60.5 over 3 gives 20.17.
                    dataSet.put(m.getKey(), countMethod == 5 ? decimal.divide(BigDecimal.valueOf(Math.max(read, 1)), 2, RoundingMode.HALF_UP) : decimal);
                }
                // One param per virtual device, dispatched through the same strategy as real
                // devices. No device name is set, and the param never joins the alarm batch.
                DataSetParam dataSetParam = new DataSetParam();
                dataSetParam.setGroupId(device.getGroupId());
                dataSetParam.setStationId(stationId);
                dataSetParam.setFreezeTime(freezeTime);
                dataSetParam.setSrcId(device.getSrcId());
                dataSetParam.setDeviceType(device.getDeviceType());
                dataSetParam.setDeviceTypeId(deviceTypeConfig.getId());
                dataSetParam.setModelName(deviceTypeConfig.getModelName());
                dataSetParam.setDataSet(dataSet);
                dcStrategy.strategy("device001DataCollectServiceImpl", dataSetParam);
            }
        }
    }

    /**
     * 判断是否补发
     *
     * @param dataSetParam 设备数据，缓存key为 deviceType:stationId:srcId
     * @return
     */
    private Integer isReissue(DataSetParam dataSetParam) {
        Integer stationId = dataSetParam.getStationId();
        Integer srcId = dataSetParam.getSrcId();
        String deviceType = dataSetParam.getDeviceType();

        String redisKey = deviceType + ":" + stationId + ":" + srcId;
        // checkCommunicationStatus writes updateTime to this same hash before this runs, so in the
        // message flow the key normally exists and freezeTime is always parsed here.
        if (redisService.hasKey(redisKey)) {
            String freezeTime = dataSetParam.getFreezeTime();
            String oldTs = null;
            try {
                // A ts stored as a non-string type throws ClassCastException; it is logged and
                // oldTs stays null, so no backfill comparison is made.
                oldTs = (String) redisService.hget(redisKey, "ts");
            } catch (ClassCastException e) {
                log.error("redis中ts是老的时间类型，不做处理,电站：{},设备类型：{},freezeTime:{},", stationId, deviceType, freezeTime);
            }
            try {
                // freezeTime must carry milliseconds in this exact pattern. Any parse failure
                // returns THREE, which makes messageArrived stop the whole message.
                DateTime ts = DateUtil.parse(freezeTime, "yyyy-MM-dd HH:mm:ss.SSS");
                if (oldTs != null) {
                    DateTime oldDate = DateUtil.parse(oldTs, "yyyy-MM-dd HH:mm:ss.SSS");
                    // Only a freezeTime strictly earlier than the cached ts counts as a backfill;
                    // an equal time does not.
                    if (ts.before(oldDate)) {
                        log.info("补发数据，不计入告警,电站：{},设备类型：{},freezeTime:{},", stationId, deviceType, freezeTime);
                        dataSetParam.setReissue(CommonConstant.TWO);
                    }
                }
            } catch (Exception e) {
                log.error("匹配入库时freezeTime格式转换时出错,电站：{},设备类型：{},freezeTime:{},", stationId, deviceType, freezeTime);
                return CommonConstant.THREE;
            }
        }
        // ONE is returned whether or not the key existed; a backfill is reported only through the
        // reissue flag set on dataSetParam.
        return CommonConstant.ONE;
    }

    /**
     * 更新104数据的时间以及数据
     *
     * @param stationId     电站Id
     * @param dataJsonObject 分发的数据
     */
    private void updateForwardData(Integer stationId, JSONObject dataJsonObject) {

        // forwardData:104
        String pushKey = "forwardData:" + CommonConstant.MQTT_DATATYPE.PUSH_TIMING + ":" + "data" + ":" + stationId;
        // Reads the snapshot that the 104 path stored as a hash.
        Map<Object, Object> pushAll = redisService.hgetall(pushKey);
        JSONObject pushDevice = (JSONObject) pushAll.get("device");
        // 没有104快照时不合并
        if (pushDevice == null) {
            // With no stored 104 snapshot, the burst is not merged and nothing is written back.
            return;
        }
        // 更新时间
        String freezeTime = (String) dataJsonObject.get("freezeTime");
        JSONObject burstDevice = (JSONObject) dataJsonObject.get("device");
        // Both the snapshot and the burst are expected to have a device.list array of entries with
        // id and dataSet.
        JSONArray pushList = (JSONArray) pushDevice.get("list");
        JSONArray burstList = (JSONArray) burstDevice.get("list");
        List pushDeviceList = Arrays.asList(pushList.stream().toArray());
        List burstDeviceList = Arrays.asList(burstList.stream().toArray());
        // 更新数据
        for (int i = 0; i < pushDeviceList.size(); i++) {
            // Every snapshot entry is compared with every burst entry, and ids are compared as
            // strings. Each matching burst dataSet overwrites or adds keys in the snapshot entry's
            // dataSet. For example, {a:1,b:2} merged with {b:5} gives {a:1,b:5}.
            JSONObject deviceObject = (JSONObject) pushDeviceList.get(i);
            JSONObject dataSet = (JSONObject) deviceObject.get("dataSet");
            // A snapshot entry without an id throws here and ends the whole message.
            String pushId = deviceObject.get("id").toString();
            for (int j = 0; j < burstDeviceList.size(); j++) {
                JSONObject burstDeviceObject = (JSONObject) burstDeviceList.get(j);
                JSONObject burstDataSet = (JSONObject) burstDeviceObject.get("dataSet");
                String id = burstDeviceObject.get("id").toString();
                // 判断是否相等
                if (id.equals(pushId)) {
                    if (dataSet == null) {
                        dataSet = new JSONObject();
                        deviceObject.put("dataSet", dataSet);
                    }
                    // The snapshot's dataSet object is changed in place, so pushAll picks up the
                    // merge without being reassigned. Burst devices with no matching snapshot
                    // entry are never added.
                    dataSet.putAll(burstDataSet);
                }
            }
        }
        // 设置更新时间
        pushAll.put("freezeTime", freezeTime);
        // 设置更新的数据
        redisService.hmsetObj(pushKey, pushAll);
        // Each merge resets the snapshot's expiry to three days, as the 104 path does.
        redisService.expire(pushKey, CommonConstant.THREE, TimeUnit.DAYS);
    }
}
