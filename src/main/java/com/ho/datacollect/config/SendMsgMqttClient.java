/*
 * Wraps Paho MQTT clients for the data-collect consumers. init builds the shared client at startup
 * without connecting it. publish connects that client lazily with the configured credentials and
 * sends QoS 0, non-retained messages, while subscribe, unsubscribe, disConnect and reConnect act
 * on it directly. reconnect instead connects and subscribes a fresh client for a consumer whose
 * own connection dropped. Failures are logged rather than thrown, except in isConnect.
 */
package com.ho.datacollect.config;

import cn.hutool.core.util.IdUtil;

import javax.annotation.PostConstruct;

import lombok.Data;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * One shared client, iMqttClient, serves connect, publish, subscribe and disconnect. reconnect
 * builds separate clients that never replace it.
 */
@Component
@Data
public class SendMsgMqttClient {

  private static final Logger log = LoggerFactory.getLogger(SendMsgMqttClient.class);

  @Value("${mqtt.url}")
  String url;

  @Value("${mqtt.timeout}")
  Integer timeout;

  @Value("${mqtt.keepAlive}")
  Integer keepAlive;

  @Value("${mqtt.userName}")
  String userName;

  @Value("${mqtt.passWord}")
  String passWord;

  private IMqttClient iMqttClient;

  @PostConstruct
  public void init() {
    // host为主机名，clientid即连接MQTT的客户端ID，一般以客户端唯一标识符表示，MemoryPersistence设置clientid的保存形式，默认为以内存保存
    MqttClientPersistence mqttClientPersistence = new MemoryPersistence();
    try {
      // The random UUID client id keeps this client distinct from the per-consumer clients that
      // reconnect creates. An MQTT broker drops an existing session when another connects with the
      // same id.
      this.iMqttClient = new MqttClient(url, IdUtil.simpleUUID(), mqttClientPersistence);

    } catch (MqttException e) {
      log.error("初始化对象失败,errormsg={}", e.getMessage());
    }
  }

  public MqttClient reconnect(MqttCallback callback, String topic) {
    log.info("{},re connect !!", callback);
    // A fresh id on each call, so repeated reconnects never reuse an id.
    String clientId = IdUtil.simpleUUID();
    MqttClient client = null;
    try {
      client = new MqttClient(url, clientId, null);
      // MQTT 的连接设置
      MqttConnectOptions options = new MqttConnectOptions();
      // 设置连接的用户名
      options.setUserName(userName);
      // 设置连接的密码
      options.setPassword(passWord.toCharArray());
      // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
      options.setCleanSession(true);
      // 设置超时时间 单位为秒
      options.setConnectionTimeout(timeout);
      // 设置会话心跳时间 单位为秒 服务器会每隔(keepAlive*1.5)秒的时间向客户端发送个消息判断客户端是否在线，
      // 但这个方法并没有重连的机制
      options.setKeepAliveInterval(keepAlive);
      // 设置执行器服务关闭时的等待时间
      options.setExecutorServiceTimeout(0);

      client.setCallback(callback);
      // connectWithResult blocks until the connection succeeds or fails. A failure jumps to the
      // catch before subscribe, and the unconnected client is still returned.
      final IMqttToken iMqttToken = client.connectWithResult(options);
      boolean complete = iMqttToken.isComplete();
      log.info("{} 重新建立连接：{}", callback, complete);
      // Messages on this topic go to the given callback's messageArrived. These options do not
      // turn on automatic reconnect, so recovery depends on the callback's connectionLost calling
      // this method again.
      client.subscribe(topic, 0);
      log.info("已订阅topic：{}", topic);
    } catch (Exception e) {
      log.error("mqttClient.reconnect() Error," + e.getMessage());
    }
    // Null only when the MqttClient constructor throws.
    return client;
  }

  /** 客户端连接服务端 */
  public synchronized void connect(String userName, String passWord) {
    log.info("connect !!");
    // MQTT 的连接设置
    MqttConnectOptions options = new MqttConnectOptions();
    // 设置是否自动重连
    options.setAutomaticReconnect(true);
    // 设置连接的用户名
    options.setUserName(userName);
    // 设置连接的密码
    options.setPassword(passWord.toCharArray());
    // 设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
    options.setCleanSession(true);
    // 设置会话心跳时间 单位为秒 服务器会每隔(keepAlive*1.5)秒的时间向客户端发送个消息判断客户端是否在线，
    // 但这个方法并没有重连的机制
    options.setKeepAliveInterval(keepAlive);
    // 设置超时时间 单位为秒
    options.setConnectionTimeout(timeout);
    try {
      // Failures are only logged. A caller such as publish then goes on, and its own publish
      // attempt fails and is logged.
      iMqttClient.connect(options);
    } catch (Exception e) {
      log.error("客服端连接服务端失败,失败原因{}", e.getMessage());
    }
  }

  /** 断开连接 */
  public void disConnect() {
    try {
      iMqttClient.disconnect();
    } catch (Exception e) {
      log.error("断开连接失败{}", e.getMessage());
    }
  }

  /** 重连 */
  public void reConnect() {
    try {
      iMqttClient.reconnect();
    } catch (Exception e) {
      log.error("重连失败{}", e.getMessage());
    }
  }

  public void publish(String topic, String msg) {
    MqttMessage mqttMessage = new MqttMessage();
    // getBytes uses the platform default charset.
    mqttMessage.setPayload(msg.getBytes());
    mqttMessage.setQos(0);
    mqttMessage.setRetained(false);
    // The lock makes the connection check, connect and publish one step, so concurrent callers
    // cannot race to connect. The connect call uses the userName and passWord fields.
    synchronized (this) {
      try {
        if (!iMqttClient.isConnected()) {
          // connect is synchronized on the same object, and Java monitors are reentrant, so
          // calling it while holding this lock does not deadlock.
          connect(userName, passWord);
        }
        iMqttClient.publish(topic, mqttMessage);
      } catch (Exception e) {
        log.error("发送消息失败{}", e.getMessage());
      }
    }
  }

  public void subscribe(String topic) {
    try {
      iMqttClient.subscribe(topic);
    } catch (MqttException e) {
      log.error("订阅主题失败{}", e.getMessage());
    }
  }

  public void unsubscribe(String topic) {
    try {
      iMqttClient.unsubscribe(topic);
    } catch (MqttException e) {
      log.error("取消订阅主题失败{}", e.getMessage());
    }
  }

  public boolean isConnect() {
    // Reports only the shared client; clients returned by reconnect are not checked.
    return this.iMqttClient.isConnected();
  }
}
