/*
 * Handles login requests from edge devices. The topic's serial number selects the station, whose
 * heartbeat is refreshed, and the edge's sendTime is compared with the cloud clock; drift beyond
 * thirty seconds gets a time-correction reply instead of a login. Otherwise two Redis keys per
 * serial number decide the outcome: login: marks a login accepted in the last two minutes, black:
 * blocks logins for fifteen seconds after a repeated one. An accepted login with a matching token
 * gets a login reply and then a read-all request. With skipLogin set, both callbacks return at
 * once.
 */
package com.ho.datacollect.config;

import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ho.business.entity.Station;
import com.ho.business.service.StationService;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.service.RedisService;
import com.ho.common.tools.util.MqttUtil;
import com.ho.common.tools.util.UpdateHeartbeatUtils;
import com.ho.datacollect.api.constant.DataCollectConstant;
import com.ho.datacollect.api.vo.req.mqtt.LoginResponse;
import com.ho.datacollect.api.vo.req.mqtt.MqttJson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
@ConditionalOnProperty(name = "switch.loginRequestConsumerDefaultLogic", havingValue = "true", matchIfMissing = true)
public class AnotherLoginRequestConsumer implements MqttCallback {
    private static final Logger log = LoggerFactory.getLogger(AnotherLoginRequestConsumer.class);

    @Autowired
    StationService stationService;
    @Autowired
    AnotherSendMsgMqttClient mqttClient;
    @Autowired
    RedisService redisService;
    /**
     * Login reply topic template; '+' placeholders are filled from the incoming topic.
     */
    @Value("${topic.cloudLoginResponse}")
    String cloudLoginResponse;
    @Value("${topic.cloudReadRequest}")
    String cloudReadRequest;
    @Value("${topic.cloudReportPush}")
    String cloudReportPush;
    /**
     * Sent to the edge as deviceSecret in every login and time-correction reply.
     */
    @Value("${secret.loginSecret}")
    String loginSecret;
    @Value("${mqtt1.userName}")
    String userName;
    @Value("${mqtt1.passWord}")
    String passWord;
    @Autowired
    MqttUtil mqttTokenUtil;
    @Value("${topic.edgeLoginRequest}")
    String edgeLoginRequest;
    @Autowired
    UpdateHeartbeatUtils updateHeartbeatUtils;

    @Value("${skipLogin}")
    boolean skipLogin;

    @Override
    public void connectionLost(Throwable throwable) {
        // With skipLogin set, this callback does not restore a lost connection.
        if (skipLogin) {
            log.info("跳过登录请求connectionLost,{} ", skipLogin);
            return;
        }
        log.error("connectionLost LoginRequestConsumer : " + throwable.getMessage());
        // 尝试进行再连接
        try {
            mqttClient.reconnect(this, edgeLoginRequest);
        } catch (Exception e) {
            log.error("mqttClient.reconnect() Error," + e.getMessage());
        }
    }


    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        // skipLogin disables all login handling here.
        if (skipLogin) {
            log.info("跳过登录请求messageArrived,{} ", skipLogin);
            return;
        }
        try {
            String msg = new String(mqttMessage.getPayload());
            log.info("收到消息：消息类型(LoginRequestConsumer) topic:{},Qos:{},msg:{}", topic, mqttMessage.getQos(), msg);
            byte[] payload = mqttMessage.getPayload();
            // The request has the same fields as the reply, so it is parsed into LoginResponse to
            // read token and sendTime.
            LoginResponse loginRequest = JSON.parseObject(new String(payload, "UTF-8"), LoginResponse.class);
            String[] split = topic.split("/");
            String sn = split[2];
            Station station = stationService.selectBySn(sn);
            if (station == null) {
                log.error("设备SN 未配置 !");
                return;
            }
            // 更新电站和设备心跳
            updateHeartbeatUtils.updateHeartbeat(sn);

            // frontToken must equal the platform token from MqttUtil for the login to be accepted.
            String frontToken = loginRequest.getToken();
            log.info("边端传的 frontToken:{}", frontToken);
            String token = mqttTokenUtil.getToken();
            log.info("平台产生token: {}", token);
            // 重新设置topic
            String regex = "\\+";
            String temp = cloudLoginResponse.replaceAll(regex, split[2]);
            // Every '+' becomes the serial number, then the first serial number is replaced by
            // topic segment 0.
            topic = temp.replaceFirst(split[2], split[0]);
            String sendTime = loginRequest.getSendTime();
            // Hutool's between returns the absolute gap by default, so an edge clock ahead or
            // behind counts alike; e.g. sendTime 10:00:00 received at 10:00:45 gives 45 seconds,
            // past the limit. An unparsable sendTime throws into the catch block.
            long diffTime = DateUtil.between(DateUtil.parse(sendTime), new Date(), DateUnit.SECOND);
            if (diffTime > DataCollectConstant.THIRTY) {// 相差时间大于30s
                log.info("边端与云端相差时间超过30秒,给边端发响应校正时间");
                Date now = new Date();
                // 边端与云端相差时间超过30秒,给边端发响应（校正时间）
                LoginResponse checkLoginResponse = new LoginResponse();
                checkLoginResponse.setToken(token);
                checkLoginResponse.setSendTime(DateUtil.format(now, "yyyy-MM-dd HH:mm:ss.SSS"));
                checkLoginResponse.setDeviceSecret(loginSecret);
                // This branch checks neither token nor blacklist and sets no login mark, so a
                // later request still goes through the login checks.
                checkLoginResponse.setIsTimeConsistency(CommonConstant.ZERO);
                checkLoginResponse.setCheckTime(DateUtil.format(now, "yyyyMMdd HH:mm:ss"));
                String checkString = JSONObject.toJSONString(checkLoginResponse);
                log.info("发送校正时间消息开始:topic:{}", topic);
                mqttClient.publish(topic, checkString);
                log.info("发送校正时间消息成功:topic:{}", topic);
            } else if (!redisService.hasKey("black:" + split[2])) {
                // Example: a login at 0s sets the two-minute mark; another at 30s blacklists the
                // device until 45s and sends a disconnect; one at 40s is ignored; one at 50s still
                // meets the mark and is blacklisted again.
                if (!redisService.hasKey("login:" + split[2])) {
                    // A token mismatch sends nothing and sets no mark.
                    if (token.equals(frontToken)) {
                        LoginResponse loginResponse = new LoginResponse();
                        loginResponse.setToken(token);
                        loginResponse.setSendTime(DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
                        loginResponse.setDeviceSecret(loginSecret);
                        //应答,发送登录请求的响应
                        String jsonString = JSONObject.toJSONString(loginResponse);
                        log.info("发送消息开始:topic{}", topic);
                        mqttClient.publish(topic, jsonString);
                        log.info("发送消息成功:topic{}", topic);

                        //应答,下发总召
                        MqttJson mqttJson = new MqttJson();
                        mqttJson.setToken(token);
                        mqttJson.setIsZip(CommonConstant.MQTT_ISZIP.NOT_IS);
                        mqttJson.setDataType(CommonConstant.MQTT_DATATYPE.READ_ALL_REQUEST);
                        Map<String, Object> map = new HashMap<>();
                        String cmdId = mqttTokenUtil.getCmdId();
                        // AnotherReadResponseConsumer only processes read responses whose cmdId
                        // contains all, so this suffix is what gets the answer stored.
                        map.put("cmdId", cmdId + "all");
                        String data = JSONObject.toJSONString(map);
                        mqttJson.setData(data);
                        String readAll = JSONObject.toJSONString(mqttJson);

                        String readTemp = cloudReadRequest.replaceAll(regex, split[2]);
                        String readRequest = readTemp.replaceFirst(split[2], split[0]);
                        log.info("总召发送开始");
                        log.info("readRequest:" + readRequest);
                        log.info("readAll:" + readAll);
                        // The login: mark is set only after both publishes; if one throws, the
                        // catch block is reached and no mark is set.
                        mqttClient.publish(readRequest, readAll);
                        log.info("总召发送成功");
                        //登陆之后，2分钟内不再响应登录消息
                        redisService.set("login:" + split[2], split[2], 2L, TimeUnit.MINUTES);
                    }
                } else {
                    // Reached when a login: key is still live, i.e. a second login within two
                    // minutes of an accepted one.
                    log.info("重复登陆, 加入黑名单");
                    // 同一台边端设备在登录标记有效期内再次登陆,加入黑名单15秒
                    redisService.set("black:" + split[2], split[2], 15L, TimeUnit.SECONDS);
                    // 给边端发送指令,让它下线
                    String reportPush = cloudReportPush.replaceAll(regex, split[2]);
                    // The disconnect goes to the report-push topic with intervalTime 15, the same
                    // length as the blacklist.
                    String reportPushTopic = reportPush.replaceFirst(split[2], split[0]);
                    MqttJson json = new MqttJson();
                    json.setToken(new MqttUtil().getToken());
                    json.setDataType(CommonConstant.MQTT_DATATYPE.DISCONNECT);
                    json.setIsZip(CommonConstant.MQTT_ISZIP.NOT_IS);
                    Map<String, Object> map = new HashMap<>();
                    map.put("sendTime", new Date());
                    map.put("intervalTime", 15);
                    String data = JSONObject.toJSONString(map);
                    json.setData(data);
                    String jsonString = JSONObject.toJSONString(json);
                    mqttClient.publish(reportPushTopic, jsonString);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a short topic or a null token, is only logged.
            log.error("处理时出现异常:" + e.getMessage());
        }
    }

    /**
     * Delivery confirmations are not used.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
