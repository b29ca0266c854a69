/*
 * Handles login requests that edge devices publish over MQTT, with the device serial number taken
 * from the topic's third segment. For a configured station it refreshes the heartbeat and compares
 * the device clock and token with the platform's. It then answers on topics built from configured
 * templates, sending through the shared SendMsgMqttClient. The Redis keys "login:<sn>" and
 * "black:<sn>" hold login state: a first login gets a reply plus a read-all request, and a repeat
 * within two minutes blacklists the device and pushes a disconnect. When skipLogin is true, both
 * callbacks return at once.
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

/**
 * 登入请求回调
 *
 * @Description: 登入请求回调
 */
@Component
@ConditionalOnProperty(
    name = "switch.loginRequestConsumerDefaultLogic",
    havingValue = "true",
    matchIfMissing = true)
public class LoginRequestConsumer implements MqttCallback {

  private static final Logger logger = LoggerFactory.getLogger(LoginRequestConsumer.class);

  @Autowired StationService stationService;

  @Autowired SendMsgMqttClient mqttClient;

  @Autowired RedisService redisService;

  @Value("${topic.cloudLoginResponse}")
  String cloudLoginResponse;

  @Value("${topic.cloudReadRequest}")
  String cloudReadRequest;

  @Value("${topic.cloudReportPush}")
  String cloudReportPush;

  @Value("${secret.loginSecret}")
  String loginSecret;

  @Value("${mqtt.userName}")
  String userName;

  @Value("${mqtt.passWord}")
  String passWord;

  @Autowired MqttUtil mqttTokenUtil;

  @Value("${topic.edgeLoginRequest}")
  String edgeLoginRequest;

  @Autowired UpdateHeartbeatUtils updateHeartbeatUtils;

  @Value("${skipLogin}")
  boolean skipLogin;

  @Override
  public void connectionLost(Throwable throwable) {
    // 跳过登录
    if (skipLogin) {
      logger.info("跳过登录请求connectionLost,{} ", skipLogin);
      return;
    }
    logger.error("connectionLost LoginRequestConsumer : " + throwable.getMessage());
    try {
      // Builds a new client subscribed to edgeLoginRequest with this object as its callback. The
      // returned client is not kept, and reconnect logs its own failures instead of throwing.
      mqttClient.reconnect(this, edgeLoginRequest);
    } catch (Exception e) {
      logger.error("mqttClient.reconnect() Error," + e.getMessage());
    }
  }

  @Override
  public void messageArrived(String topic, MqttMessage mqttMessage) {
    // 跳过登录
    if (skipLogin) {
      logger.info("跳过登录请求messageArrived,{} ", skipLogin);
      return;
    }
    try {
      String msg = new String(mqttMessage.getPayload());
      logger.info(
          "收到消息：消息类型(LoginRequestConsumer) topic:{},Qos:{},msg:{}",
          topic,
          mqttMessage.getQos(),
          msg);
      byte[] payload = mqttMessage.getPayload();
      // The payload is decoded as UTF-8 into LoginResponse, the same type used for replies, so
      // only its token and sendTime are read here.
      LoginResponse loginRequest = JSON.parseObject(new String(payload, "UTF-8"), LoginResponse.class);
      // The topic needs at least three slash-separated segments. A shorter topic throws at
      // split[2] and ends in the catch at the bottom, so nothing is sent.
      String[] split = topic.split("/");
      String sn = split[2];
      Station station = stationService.selectBySn(sn);
      if (station == null) {
        logger.error("设备SN 未配置 !");
        return;
      }
      // The heartbeat is refreshed before any token or time check, so even a rejected login from a
      // configured station counts as activity.
      updateHeartbeatUtils.updateHeartbeat(sn);
      String frontToken = loginRequest.getToken();
      logger.info("边端传的 frontToken:{}", frontToken);
      String token = mqttTokenUtil.getToken();
      logger.info("平台产生token: {}", token);
      // Every '+' in the template becomes the SN, then the first occurrence of the SN is swapped
      // for the topic's first segment. For example, template "x/+/+/resp" with topic "p/q/SN1"
      // gives "x/SN1/SN1/resp", then "x/p/SN1/resp". From here on, topic holds the reply topic.
      String temp = cloudLoginResponse.replaceAll("\\+", split[2]);
      topic = temp.replaceFirst(split[2], split[0]);
      String sendTime = loginRequest.getSendTime();
      // sendTime must parse as a date, or the call throws into the catch below. The clock check
      // runs before the Redis checks. So a skewed device with a matching token gets a
      // time-correction reply even while blacklisted, and no login key is written.
      long diffTime = DateUtil.between(DateUtil.parse(sendTime), new Date(), DateUnit.SECOND);
      if (diffTime > DataCollectConstant.THIRTY) {
        if (!token.equals(frontToken)) {
          logger.info("边端token不一致,不发送校正时间响应:sn:{}", sn);
          return;
        }
        logger.info("边端与云端相差时间超过30秒,给边端发响应校正时间");
        Date now = new Date();
        final LoginResponse checkLoginResponse = new LoginResponse();
        checkLoginResponse.setToken(token);
        checkLoginResponse.setSendTime(DateUtil.format(now, "yyyy-MM-dd HH:mm:ss.SSS"));
        checkLoginResponse.setDeviceSecret(loginSecret);
        // isTimeConsistency ZERO and checkTime, taken from the same instant as sendTime, tell the
        // device to correct its clock. The normal login reply leaves both unset.
        checkLoginResponse.setIsTimeConsistency(CommonConstant.ZERO);
        checkLoginResponse.setCheckTime(DateUtil.format(now, "yyyyMMdd HH:mm:ss"));
        String checkString = JSONObject.toJSONString(checkLoginResponse);
        logger.info("发送校正时间消息开始:topic:{}", topic);
        mqttClient.publish(topic, checkString);
        logger.info("发送校正时间消息成功:topic:{}", topic);
      } else if (!redisService.hasKey("black:" + split[2])) {
        // With no login key, this is the first login in the last two minutes. If the token does
        // not match, the request is dropped with no reply and no Redis change.
        if (!redisService.hasKey("login:" + split[2])) {
          if (token.equals(frontToken)) {
            final LoginResponse loginResponse = new LoginResponse();
            loginResponse.setToken(token);
            loginResponse.setSendTime(DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
            loginResponse.setDeviceSecret(loginSecret);
            final String jsonString = JSONObject.toJSONString(loginResponse);
            logger.info("发送消息开始:topic{}", topic);
            mqttClient.publish(topic, jsonString);
            logger.info("发送消息成功:topic{}", topic);

            // 登录成功后发送总召请求
            MqttJson mqttJson = new MqttJson();
            mqttJson.setToken(token);
            mqttJson.setIsZip(CommonConstant.MQTT_ISZIP.NOT_IS);
            mqttJson.setDataType(CommonConstant.MQTT_DATATYPE.READ_ALL_REQUEST);

            Map<String, Object> map = new HashMap<>();
            String cmdId = mqttTokenUtil.getCmdId();
            // The "all" suffix on cmdId is what ReadResponseConsumer checks to treat the answer as
            // a read-all response.
            map.put("cmdId", cmdId + "all");
            String data = JSONObject.toJSONString(map);
            mqttJson.setData(data);
            String readAll = JSONObject.toJSONString(mqttJson);

            String readTemp = cloudReadRequest.replaceAll("\\+", split[2]);
            String readRequest = readTemp.replaceFirst(split[2], split[0]);
            logger.info("总召发送开始");
            logger.info("readRequest:" + readRequest);
            logger.info("readAll:" + readAll);
            mqttClient.publish(readRequest, readAll);
            logger.info("总召发送成功");

            // The login key is written only after both publishes and expires after two minutes.
            // Another login inside that window takes the blacklist branch below.
            redisService.set("login:" + split[2], split[2], 2, TimeUnit.MINUTES);
          }
        } else {
          logger.info("重复登陆, 加入黑名单");
          // The blacklist lasts 15 seconds, the same value sent to the device as intervalTime.
          // While the key exists, logins within the clock tolerance get no reply at all.
          redisService.set("black:" + split[2], split[2], 15, TimeUnit.SECONDS);
          String reportPush = cloudReportPush.replaceAll("\\+", split[2]);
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
      // Any failure from parsing, topic splitting, dates or Redis is only logged, so no exception
      // reaches the MQTT callback thread.
      logger.error("处理时出现异常:" + e.getMessage());
    }
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {}
}
