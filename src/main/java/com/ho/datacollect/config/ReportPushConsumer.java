/*
 * Receives station report pushes over MQTT, authenticates them, and turns each device's data set
 * into a DataSetParam that is handed to the collection strategy. messageArrived finds the station
 * from the topic and checks a rolling token. It may unzip the payload, then branches on dataType:
 * timing and burst reports walk the device list, a burst first merging into the timing snapshot
 * cached in Redis, and event pushes are only logged. For each device, cached device and
 * type-config lookups supply metadata, and checkCommunicationStatus and isReissue use the
 * per-device Redis hash keyed deviceType:stationId:srcId. Alarm candidates are gathered and sent
 * as one list at the end. After each timing or burst batch, handleVirtualDevice may build
 * aggregated values for virtual devices from that same per-device hash.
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
 * 定时上送、突发上送、告警三种上送的监听处理
 */
@Component
@ConditionalOnProperty(name = {"switch.reportPushConsumerDefaultLogic"}, havingValue = "true", matchIfMissing = true)
public class ReportPushConsumer implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(ReportPushConsumer.class);

    // Used only in connectionLost, which reconnects with this callback and the edgeReportPush
    // topic.
    @Autowired
    SendMsgMqttClient mqttClient;

    // Dispatches work by bean name: device001DataCollectServiceImpl for device data,
    // eventDataCollectService for a single communication alarm, and eventDataListCollectService
    // for the batched alarms of one message.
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
    // Holds the per-station device and type-config caches, the timing snapshot, and the per-device
    // hashes read by checkCommunicationStatus, isReissue and handleVirtualDevice.
    @Autowired
    RedisService redisService;

    // Produces the expected token for a numbered time window; messageArrived compares the sent
    // token against three adjacent windows.
    @Autowired
    MqttUtil mqttTokenUtil;

    @Autowired
    VirtualDeviceRelationService relationService;

    @Autowired
    ZipUtil zipUtil;

    @Autowired
    UpdateHeartbeatUtils updateHeartbeatUtils;

    @Value("${mqtt.userName}")
    String userName;
    @Value("${mqtt.passWord}")
    String passWord;
    // Topic handed back to reconnect; incoming topics are split on '/' and their third segment is
    // read as the station SN.
    @Value("${topic.edgeReportPush}")
    String edgeReportPush;

    // Active profile name; handleVirtualDevice does its work only when this equals one specific
    // profile.
    @Value("${spring.profiles.active}")
    String env;

    @Override
    public void connectionLost(Throwable throwable) {
        // 连接丢失后，一般在这里面进行重连
        log.error("connectionLost ReportPushConsumer : " + throwable.getMessage());
        try {
            // Errors from reconnect are only logged; no retry is made here.
            mqttClient.reconnect(this, edgeReportPush);
        } catch (Exception e) {
            log.error("mqttClient.reconnect() Error," + e.getMessage());
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        // Every exception inside is caught by the outer catch and only logged, including a short
        // topic, a payload that is not JSON, or a failed cast. The MQTT client therefore never
        // sees an exception from this method.
        try {
            String msg = new String(mqttMessage.getPayload());
            log.info("收到消息：(消息类型：定时上送, 突发上送,告警) ,topic:{},Qos:{},msg:{}", topic, mqttMessage.getQos(), null);
            // Segments are indexed from zero, so for a topic a/b/X/c the SN is X; a topic with
            // fewer than three segments throws and ends in the outer catch.
            String[] split = topic.split("/");
            String sn = split[2];
            // An unknown SN stops processing here, before the heartbeat, token or payload are
            // handled.
            Station station = stationService.selectBySn(sn);
            if (station == null) {
                log.error("设备SN 未配置 !");
                return;
            }

            // 更新心跳
            updateHeartbeatUtils.updateHeartbeat(sn);

            log.info("sn:{},groupId:{},stationId:{}", sn, station.getGroupId(), station.getId());

            // The heartbeat has already been updated at this point, so a message with a known SN
            // but a bad token or null data still counts as a heartbeat.
            MqttJson json = JSON.parseObject(msg, MqttJson.class);
            // 上送类型，取值见 CommonConstant.MQTT_DATATYPE
            Integer dataType = json.getDataType();
            log.info("dataType:" + dataType);
            if (json.getData() == null) {
                log.error("data is null");
                return;
            }
            String sendToken = json.getToken();
            // token认证，前后相邻时间段的token均视为有效
            long time = System.currentTimeMillis() / CommonConstant.FIVE_MINUTE_MS;
            // Time is cut into windows of CommonConstant.FIVE_MINUTE_MS. If the current window
            // number is n, the tokens for n-1, n and n+1 are computed, so a sender whose clock is
            // one window ahead or behind is still accepted.
            String beforeToken = mqttTokenUtil.getToken(time - 1);
            String token = mqttTokenUtil.getToken(time);
            String endToken = mqttTokenUtil.getToken(time + 1);
            log.info("本期请求token:{},{},{}", beforeToken,token,endToken);
            // A null or stale token fails all three equals calls and ends processing with nothing
            // stored.
            if (!(beforeToken.equals(sendToken) ||  token.equals(sendToken) || endToken.equals(sendToken))) {
                log.error("上送的token无效,上送token{}", sendToken);
                return;
            }

            String data = json.getData();
            JSONObject dataJsonObject = new JSONObject();
            // When isZip equals CommonConstant.ONE, the data string is Base64-decoded and
            // decompressed before parsing, and the bytes become text with the platform default
            // charset. Any other isZip value, including null, means data is already plain JSON
            // text.
            if (CommonConstant.ONE.equals(json.getIsZip())) {
                byte[] decode = Base64.decode(data);
                byte[] bytes = zipUtil.unCompress(decode);
                dataJsonObject = JSONObject.parseObject(new String(bytes));
                log.info("压缩消息解压缩后结果:{}", "");
            } else {
                dataJsonObject = JSONObject.parseObject(data);
            }

            // freezeTime is copied unchanged into every DataSetParam built from this message, and
            // it is the value isReissue parses.
            String freezeTime = (String) dataJsonObject.get("freezeTime");
            log.info("ReportPushConsumer收到消息结果:topic:{},dataType:{},freezeTime:{},dataJsonObject:{}", topic, dataType, freezeTime, dataJsonObject);
            // Alarm candidates are collected under the key "other", the only key ever used, so all
            // alarms from one message reach the event service in a single call.
            Map<String, List<DataSetParam>> eventMapData = new HashMap<>();
            if (CommonConstant.MQTT_DATATYPE.PUSH_TIMING.equals(dataType)) {
                if (dataJsonObject.get("device") != null) {
                    log.info("DEVICE=============");
                    JSONObject deviceJson = (JSONObject) dataJsonObject.get("device");
                    // A timing message without device.list is neither cached nor processed, and
                    // the virtual-device step is not run for it.
                    if (deviceJson.containsKey("list")) {
                        // The full timing snapshot is kept for three days under this key. Burst
                        // messages merge into the same key in updateForwardData while it is
                        // present.
                        String key = "forwardData:" + CommonConstant.MQTT_DATATYPE.PUSH_TIMING + ":" + "data" + ":" + station.getId();
                        // hmset stores the whole parsed message, including freezeTime and the
                        // device object, as hash fields.
                        redisService.hmset(key, dataJsonObject);
                        redisService.expire(key, CommonConstant.THREE, TimeUnit.DAYS);
                        JSONArray deviceJSONArray = (JSONArray) deviceJson.get("list");
                        // The JSON array is copied into a fixed-size list whose elements are cast
                        // to JSONObject one at a time below.
                        List deviceList = Arrays.asList(deviceJSONArray.stream().toArray());
                        log.info("104 deviceList.size:" + deviceList.size());
                        // Payload ids are cast to Integer and used as srcId keys into this map; an
                        // id with no matching non-virtual device is skipped.
                        Map<Integer, DeviceRespVO> deviceMap = getDeviceMap(station);
                        for (int i = 0; i < deviceList.size(); i++) {
                            DataSetParam dataSetParam = new DataSetParam();
                            dataSetParam.setGroupId(station.getGroupId());
                            dataSetParam.setStationId(station.getId());
                            dataSetParam.setFreezeTime(freezeTime);
                            JSONObject deviceObject = (JSONObject) deviceList.get(i);
                            Integer deviceId = (Integer) deviceObject.get("id");
                            log.info("deviceId:" + deviceId);
                            Device deviceStorage = deviceMap.get(deviceId);
                            // Devices without a stored type are skipped before any config lookup
                            // or Redis write happens for them.
                            if (deviceStorage == null || deviceStorage.getDeviceType() == null) {
                                log.error("deviceType:{} Not Found !!");
                                continue;
                            }
                            String deviceType = deviceStorage.getDeviceType().trim();
                            log.info("deviceType:" + deviceType);
                            dataSetParam.setSrcId(deviceId);
                            dataSetParam.setDeviceType(deviceType);
                            dataSetParam.setDeviceName(deviceStorage.getDeviceName().trim());
                            List<DeviceTypeConfig> deviceTypeConfigs = getDeviceTypeConfigs(station, deviceType);
                            if (deviceTypeConfigs.isEmpty()) {
                                log.error("未找到该设备配置类型");
                                continue;
                            }
                            // Only the first matching type config is used, and its modelName must
                            // be set because it names the super table that storage targets.
                            DeviceTypeConfig deviceTypeConfig = deviceTypeConfigs.get(0);
                            if (StringUtils.isEmpty(deviceTypeConfig.getModelName())) {
                                log.error("未配置modelName 超级表类型");
                                continue;
                            }
                            dataSetParam.setDeviceTypeId(deviceTypeConfig.getId());
                            dataSetParam.setModelName(deviceTypeConfig.getModelName());
                            // A device entry without dataSet gets no status check, storage or
                            // alarm; an empty dataSet is skipped the same way.
                            if (deviceObject.containsKey("dataSet")) {
                                JSONObject dataSet = (JSONObject) deviceObject.get("dataSet");
                                if (dataSet.isEmpty()) {
                                    log.info("DATA_SET is Empty!");
                                    continue;
                                }
                                Integer communicationStatus = (Integer) dataSet.get("communicationStatus");
                                log.info("104,stationId:{},srcId:{},communicationStatus:{}", station.getId(), deviceId, communicationStatus);
                                // A null return means the device is either still known to be
                                // offline or has just raised a communication alarm; in both cases
                                // normal storage is skipped.
                                dataSet = checkCommunicationStatus(dataType, dataSetParam, communicationStatus, dataSet);
                                if (dataSet == null) {
                                    continue;
                                }
                                dataSetParam.setDataSet(dataSet);
                                // isReissue returns THREE only when freezeTime or the stored ts
                                // cannot be parsed for a device that already has a hash. That
                                // return leaves messageArrived at once, so later devices, the
                                // virtual-device step and the batched alarm dispatch are all
                                // skipped for this message.
                                Integer reissue = isReissue(dataSetParam);
                                if (CommonConstant.THREE.equals(reissue)) {
                                    return;
                                }
                                // Storage runs for reissued data too; only the alarm collection
                                // below depends on the reissue flag.
                                dcStrategy.strategy("device001DataCollectServiceImpl", dataSetParam);
                                // 补发数据不计入告警
                                if (!CommonConstant.TWO.equals(dataSetParam.getReissue())
                                        && CommonConstant.ONE.equals(reissue)) {
                                    log.info("104一体机柜告警数据");
                                    // isReissue returns ONE whenever it does not return THREE, so
                                    // every stored device not flagged TWO is added here.
                                    addDataSetParam(eventMapData, "other", dataSetParam);
                                }
                            }
                        }
                        // Runs once per timing message after every device has been dispatched, so
                        // virtual values are read from Redis after the whole batch.
                        handleVirtualDevice(station.getId(), freezeTime);
                    }
                }
            } else if (CommonConstant.MQTT_DATATYPE.BURST.equals(dataType)) {
                log.info("Start 105");
                JSONObject deviceJson = (JSONObject) dataJsonObject.get("device");
                // A burst message is not cached as a snapshot of its own; it only updates an
                // existing timing snapshot.
                if (deviceJson.containsKey("list")) {
                    // The timing snapshot is merged before the devices are processed.
                    updateForwardData(station.getId(), dataJsonObject);
                    JSONArray deviceJSONArray = (JSONArray) deviceJson.get("list");
                    List deviceList = Arrays.asList(deviceJSONArray.stream().toArray());
                    log.info("deviceList.size_105:" + deviceList.size());
                    Map<Integer, DeviceRespVO> deviceMap = getDeviceMap(station);
                    for (int i = 0; i < deviceList.size(); i++) {
                        DataSetParam dataSetParam = new DataSetParam();
                        dataSetParam.setGroupId(station.getGroupId());
                        dataSetParam.setStationId(station.getId());
                        dataSetParam.setFreezeTime(freezeTime);
                        JSONObject deviceObject = (JSONObject) deviceList.get(i);
                        Integer deviceId = (Integer) deviceObject.get("id");
                        log.info("deviceId:" + deviceId);
                        Device deviceStorage = deviceMap.get(deviceId);
                        // This branch also rejects an empty type string, where the timing branch
                        // rejects only a null type.
                        if (deviceStorage == null || StringUtils.isEmpty(deviceStorage.getDeviceType())) {
                            log.error("DeviceStorage not Found !!");
                            continue;
                        }
                        String deviceType = deviceStorage.getDeviceType().trim();
                        log.info("deviceType:" + deviceType);
                        dataSetParam.setSrcId(deviceId);
                        dataSetParam.setDeviceType(deviceType);
                        dataSetParam.setDeviceName(deviceStorage.getDeviceName().trim());
                        List<DeviceTypeConfig> deviceTypeConfigs = getDeviceTypeConfigs(station, deviceType);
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
                            if (dataSet.isEmpty()) {
                                continue;
                            }
                            Integer communicationStatus = (Integer) dataSet.get("communicationStatus");
                            log.info("105,stationId:{},srcId:{},communicationStatus:{}", station.getId(), deviceId, communicationStatus);
                            dataSet = checkCommunicationStatus(dataType, dataSetParam, communicationStatus, dataSet);
                            if (dataSet == null) {
                                continue;
                            }
                            dataSetParam.setDataSet(dataSet);
                            // Same reissue handling as the timing branch: THREE ends the whole
                            // message.
                            Integer reissue = isReissue(dataSetParam);
                            if (CommonConstant.THREE.equals(reissue)) {
                                return;
                            }
                            dcStrategy.strategy("device001DataCollectServiceImpl", dataSetParam);
                            if (!CommonConstant.TWO.equals(dataSetParam.getReissue())
                                    && CommonConstant.ONE.equals(reissue)) {
                                log.info("105一体机柜告警数据");
                                addDataSetParam(eventMapData, "other", dataSetParam);
                            }
                        }
                    }

                    handleVirtualDevice(station.getId(), freezeTime);
                }
            } else if (CommonConstant.MQTT_DATATYPE.EVENT_PUSH.equals(dataType)) {
                // Event pushes pass the token check but build no params, so the alarm dispatch
                // below has nothing to send for them.
                log.info("106 告警 ,不予处理");
            }

            log.info("一次上送产生的告警一次性传递给flow模块,eventMapData.size:{}", eventMapData.size());
            for (Map.Entry<String, List<DataSetParam>> m : eventMapData.entrySet()) {
                // Each entry becomes one wrapper DataSetParam that carries only the list; the
                // params in it have already gone through device storage.
                DataSetParam dataSetParam = new DataSetParam();
                if ("other".equals(m.getKey())) {
                    dataSetParam.setDataSetParamList(m.getValue());
                    dcStrategy.strategy("eventDataListCollectService", dataSetParam);
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            log.error("ReportPushConsumer 监听处理发生错误: " + e.getMessage());
        }
    }

    // Cache-aside lookup of type configs. The query filters by group and type only, but the key
    // also includes the station, so each station keeps its own copy. Expiry is a random number of
    // minutes from RandomUtil, which spreads reloads of different keys over time.
    private List<DeviceTypeConfig> getDeviceTypeConfigs(Station station, String deviceType) {
        String key = "deviceTypeConfig:" + station.getGroupId() + ":" + station.getId() + ":" + deviceType;
        List<DeviceTypeConfig> deviceTypeConfigs = null;
        if (redisService.hasKey(key)) {
            deviceTypeConfigs = (List<DeviceTypeConfig>) redisService.get(key);
        } else {
            DeviceTypeQuery deviceTypeQuery = new DeviceTypeQuery();
            deviceTypeQuery.setGroupId(station.getGroupId());
            deviceTypeQuery.setDeviceType(deviceType);
            deviceTypeConfigs = deviceTypeConfigService.queryListByCondition(deviceTypeQuery);
            redisService.set(key, deviceTypeConfigs);
            redisService.expire(key, RandomUtil.getRandomInt(), TimeUnit.MINUTES);
        }
        return deviceTypeConfigs;
    }

    @NotNull
    private Map<Integer, DeviceRespVO> getDeviceMap(Station station) {
        String key = "devicePush:" + station.getGroupId() + ":" + station.getId();
        Map<Integer, DeviceRespVO> deviceMap = null;
        if (redisService.hasKey(key)) {
            deviceMap = (Map<Integer, DeviceRespVO>) redisService.get(key);
        } else {
            DeviceReqVO deviceReqVO = new DeviceReqVO();
            deviceReqVO.setStationId(station.getId());
            deviceReqVO.setNeedDeviceTypeNotNull(CommonConstant.ONE);
            List<DeviceRespVO> list = deviceService.getList(deviceReqVO);
            // 排除虚拟点数据入库
            deviceMap = list.stream()
                .filter(i -> i.getVirtual() != null && CommonConstant.ZERO.equals(i.getVirtual()))
                .collect(Collectors.toMap(i -> i.getSrcId(), Function.identity(), (k1, k2) -> k1));
            redisService.set(key, deviceMap);
            redisService.expire(key, RandomUtil.getRandomInt(), TimeUnit.MINUTES);
        }
        return deviceMap;
    }

    // Appends to the list for type and creates it on first use. Putting the list back after the
    // add keeps the map entry correct whether or not the list was new.
    private void addDataSetParam(Map<String, List<DataSetParam>> eventMapData, String type, DataSetParam dataSetParam) {
        List<DataSetParam> dataSetParams = eventMapData.get(type);
        if (null == dataSetParams) {
            dataSetParams = new ArrayList<>();
        }
        dataSetParams.add(dataSetParam);
        eventMapData.put(type, dataSetParams);
    }


    // Returns the data set to store, or null when the caller must skip the device. The hash key is
    // shared with isReissue and with the reads in handleVirtualDevice, and its updateTime field is
    // refreshed on every call, even when the result is null.
    private JSONObject checkCommunicationStatus(Integer dataType, DataSetParam dataSetParam, Integer communicationStatus, JSONObject dataSet) {
        String redisKey = dataSetParam.getDeviceType() + ":" + dataSetParam.getStationId() + ":" + dataSetParam.getSrcId();
        // 更新时间
        redisService.hset(redisKey, "updateTime", new Date());

        // A data set without communicationStatus falls back to the last cached status. A cached
        // ZERO keeps the device treated as offline and skips it; any other cached value lets the
        // data through unchanged.
        if (null == communicationStatus) {
            Map<Object, Object> inverterMap = redisService.hgetall(redisKey);
            communicationStatus = (Integer) inverterMap.get("communicationStatus");
            if (CommonConstant.ZERO.equals(communicationStatus)) {
                log.info("{}逆变器通信状态异常,缓存中redisKey:{}", dataType, redisKey);
                return null;
            }
        }

        // A reported ZERO replaces the data set with just the status and records ZERO in the hash,
        // so later status-less reports are skipped. It also sends a single alarm through
        // eventDataCollectService instead of normal storage.
        if (CommonConstant.ZERO.equals(communicationStatus)) {
            Map<String, Object> map = new HashMap<>();
            map.put("communicationStatus", communicationStatus);
            dataSet = new JSONObject(map);
            dataSetParam.setDataSet(dataSet);
            log.info("{}逆变器通信状态异常产生告警数据", dataType);
            redisService.hset(redisKey, "communicationStatus", communicationStatus);
            dcStrategy.strategy("eventDataCollectService", dataSetParam);
            return null;
        }
        return dataSet;
    }


    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    /**
     * 虚拟点入库
     *
     * @param stationId
     * @param freezeTime
     */
    private void handleVirtualDevice(Integer stationId, String freezeTime) {
        // Any other active profile returns at once, so no virtual values are built.
        if (!env.equals("jingkeprod")) {
            return;
        }

        // Virtual devices are looked up by exact type first, then by a fuzzy type match when the
        // exact search finds none.
        List<DeviceRespVO> deviceRespVOList = deviceService.getListByDeviceType(stationId, "virtualDevice");
        if (deviceRespVOList.isEmpty()) {
            deviceRespVOList = deviceService.getListByFuzzyDeviceType(stationId, "virtualDevice");
        }
        log.info("进入虚拟点入库操作，{}，{}", stationId, freezeTime);
        if (deviceRespVOList.isEmpty()) {
            log.info("没有合并点设备");
            return;
        }
        VirtualDeviceRelation vo = new VirtualDeviceRelation();
        vo.setStationId(stationId);
        // All relations of the station are loaded once and grouped by deviceId, which is matched
        // against each virtual device's srcId.
        List<VirtualDeviceRelationResp> list = relationService.selectByParam(vo);
        if (list.isEmpty()) {
            log.info("合并点设备未配置关联点");
            return;
        }

        Map<Integer, List<VirtualDeviceRelationResp>> deviceMap = list.stream().collect(Collectors.groupingBy(VirtualDeviceRelation::getDeviceId));
        List<VirtualDeviceRelationResp> relationList = null;
        DeviceTransfer deviceTransfer = null;
        JSONObject dataSet = null;
        Integer countMethod = null;
        for (DeviceRespVO device : deviceRespVOList) {
            relationList = deviceMap.get(device.getSrcId());
            if (relationList == null) {
                continue;
            }

            // Type configs are queried directly here, without the Redis cache used by
            // messageArrived.
            DeviceTypeQuery deviceTypeQuery = new DeviceTypeQuery();
            deviceTypeQuery.setGroupId(device.getGroupId());
            deviceTypeQuery.setDeviceType(device.getDeviceType());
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

            // 按列聚合关联点的值：countMethod 为2时相减，其余相加，为5时取平均
            Map<String, List<VirtualDeviceRelationResp>> colMap = relationList.stream().collect(Collectors.groupingBy(VirtualDeviceRelation::getCol));

            dataSet = new JSONObject();
            // 处理虚拟点循环
            for (Map.Entry<String, List<VirtualDeviceRelationResp>> m : colMap.entrySet()) {
                // Each column starts from zero, so a column with no cached values is stored as 0,
                // or as 0.00 when averaged because the divisor falls back to 1.
                BigDecimal decimal = new BigDecimal(CommonConstant.ZERO);
                int read = 0;
                for (VirtualDeviceRelationResp r : m.getValue()) {
                    countMethod = r.getCountMethod();

                    // Each related point is read from the related device's hash under relationCol
                    // and is cast to DeviceTransfer. A missing entry adds nothing and does not
                    // count toward read.
                    deviceTransfer = (DeviceTransfer) redisService.hget(r.getRelationDeviceType() + ":" + stationId + ":" + r.getRelationDeviceId(), r.getRelationCol());
                    if (deviceTransfer == null) {
                        continue;
                    }
                    read++;

                    switch (countMethod) {
                        case 2: {
                            decimal = decimal.subtract(deviceTransfer.getValue());
                            break;
                        }
                        default: {
                            decimal = decimal.add(deviceTransfer.getValue());
                            break;

                        }
                    }
                }

                // The averaging divisor counts the relations whose cached value was read. For
                // example, cached values 10 and 20 plus one missing entry give 30 / 2 = 15.00,
                // rounded half-up to two places. countMethod is whichever value the last relation
                // in the column carried.
                dataSet.put(m.getKey(), countMethod == 5 ? decimal.divide(BigDecimal.valueOf(Math.max(read, 1)), 2, RoundingMode.HALF_UP) : decimal);
            }

            // The virtual result is stored through the same device strategy as real devices, using
            // the message's freezeTime; no reissue or communication check is applied to it.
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

    // Returns THREE only when the device hash exists and a time cannot be parsed. Otherwise it
    // returns ONE and, when freezeTime is earlier than the hash field ts, marks the param with
    // reissue TWO. A device with no hash yet is never treated as reissued.
    private Integer isReissue(DataSetParam dataSetParam) {
        Integer stationId = dataSetParam.getStationId();
        Integer srcId = dataSetParam.getSrcId();
        String deviceType = dataSetParam.getDeviceType();
        String key = deviceType + ":" + stationId + ":" + srcId;

        if (redisService.hasKey(key)) {
            String freezeTime = dataSetParam.getFreezeTime();
            String ts = null;
            try {
                // A ts stored as something other than a String throws ClassCastException, which is
                // logged; ts then stays null and the comparison is skipped.
                ts = (String) redisService.hget(key, "ts");
            } catch (ClassCastException e) {
                log.error("redis中ts是老的时间类型，不做处理,电站：{},设备类型：{},freezeTime:{},", stationId, deviceType, freezeTime);
            }

            try {
                // Both times must match yyyy-MM-dd HH:mm:ss.SSS. freezeTime is parsed even when ts
                // is null, so a malformed freezeTime returns THREE whether or not ts exists.
                DateTime date = DateUtil.parse(freezeTime, "yyyy-MM-dd HH:mm:ss.SSS");
                if (ts != null) {
                    DateTime oldDate = DateUtil.parse(ts, "yyyy-MM-dd HH:mm:ss.SSS");

                    // 当前时间小于redis已记录时间，说明是补发数据
                    if (date.before(oldDate)) {
                        log.info("补发数据，不计入告警,电站：{},设备类型：{},freezeTime:{},", stationId, deviceType, freezeTime);
                        dataSetParam.setReissue(CommonConstant.TWO);
                    }
                }
            } catch (Exception e) {
                // 匹配入库时freezeTime格式转换时出错
                log.error("匹配入库时freezeTime格式转换时出错,电站：{},设备类型：{},freezeTime:{},", stationId, deviceType, freezeTime);
                return CommonConstant.THREE;
            }
        }
        return CommonConstant.ONE;
    }

    // Copies burst values into the cached timing snapshot for devices with the same id. Burst
    // values overwrite timing values for the same field. Devices that appear only in the burst are
    // not added, and with no snapshot nothing is merged.
    private void updateForwardData(Integer stationId, JSONObject dataJsonObject) {
        // Same key that the timing branch writes; the cast requires the stored device field to
        // come back from hgetall as a JSONObject.
        String key = "forwardData:" + CommonConstant.MQTT_DATATYPE.PUSH_TIMING + ":" + "data" + ":" + stationId;
        Map<Object, Object> pushAll = redisService.hgetall(key);
        JSONObject pushDevice = (JSONObject) pushAll.get("device");
        if (pushDevice == null) {
            return;
        }
        String freezeTime = (String) dataJsonObject.get("freezeTime");

        JSONObject burstDevice = (JSONObject) dataJsonObject.get("device");

        JSONArray pushList = (JSONArray) pushDevice.get("list");

        JSONArray burstList = (JSONArray) burstDevice.get("list");

        List pushDeviceList = Arrays.asList(pushList.stream().toArray());

        List burstDeviceList = Arrays.asList(burstList.stream().toArray());

        // Each snapshot device is compared with every burst device, so the work grows as snapshot
        // size times burst size. Ids are compared as strings, so 7 and "7" match.
        for (int i = 0; i < pushDeviceList.size(); i++) {
            JSONObject deviceObject = (JSONObject) pushDeviceList.get(i);
            JSONObject dataSet = (JSONObject) deviceObject.get("dataSet");
            String pushId = deviceObject.get("id").toString();
            for (int j = 0; j < burstDeviceList.size(); j++) {
                JSONObject burstDeviceObject = (JSONObject) burstDeviceList.get(j);
                JSONObject burstDataSet = (JSONObject) burstDeviceObject.get("dataSet");
                String id = burstDeviceObject.get("id").toString();
                if (id.equals(pushId)) {
                    // A snapshot device without a data set gets a new one attached before merging,
                    // so the merged values are kept in the snapshot.
                    if (dataSet == null) {
                        dataSet = new JSONObject();
                        deviceObject.put("dataSet", dataSet);
                    }
                    dataSet.putAll(burstDataSet);//两个数据集合并
                }
            }
        }
        // The snapshot takes the burst's freezeTime. Writing it back also refreshes the three-day
        // expiry, so regular bursts keep the snapshot alive even without new timing messages.
        pushAll.put("freezeTime", freezeTime);
        redisService.hmsetObj(key, pushAll);
        redisService.expire(key, CommonConstant.THREE, TimeUnit.DAYS);
    }
}
