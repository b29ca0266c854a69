/*
 * Wraps one Paho MQTT client for the broker configured under mqtt1. The client is built with an
 * in-memory store and a random client id after the bean's properties are injected. connect,
 * publish, subscribe, unsubscribe, disConnect, reConnect and isConnect all act on that single
 * shared client, and publish first connects it if it is down. reconnect works apart from that
 * client: each call builds, connects and subscribes a new client for the given callback and
 * returns it, leaving the shared one as it was.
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
 * Holds one Paho client for the mqtt1 broker, built once at startup and connected by connect();
 * reconnect() builds its own separate client on each call and never replaces this one.
 */
@Data
@Component
public class AnotherSendMsgMqttClient {

    private static final Logger log = LoggerFactory.getLogger(AnotherSendMsgMqttClient.class);
    /**
     * MQTT连接地址
     */
    @Value("${mqtt1.url}")
    String url;
    /**
     * MQTT 超时时间
     */
    @Value("${mqtt1.timeout}")
    Integer timeout;
    /**
     * MQTT 心跳间隔
     */
    @Value("${mqtt1.keepAlive}")
    Integer keepAlive;
    /**
     * MQTT 用户名
     */
    @Value("${mqtt1.userName}")
    String userName;
    /**
     * MQTT 密码
     */
    @Value("${mqtt1.passWord}")
    String passWord;

    /**
     * Set only by init and left null if construction fails there; no broker contact happens until
     * connect is called.
     */
    private IMqttClient iMqttClient;

    @PostConstruct
    public void init() {
        MqttClientPersistence mqttClientPersistence = new MemoryPersistence();
        try {
            iMqttClient = new MqttClient(url, IdUtil.simpleUUID(), mqttClientPersistence);
        } catch (MqttException e) {
            log.error("初始化对象失败,errormsg={}", e.getMessage());
        }
    }

    /**
     * Registers the callback before connecting, so it is in place when the subscription starts
     * delivering. It uses a clean session with the mqtt1 credentials and timeouts, then subscribes
     * topic at QoS 0. Any failure is only logged and the client is still returned: null if
     * construction failed, unconnected if connecting failed.
     */
    public MqttClient reconnect(MqttCallback callback, String topic) {
        log.info("{},re connect !!", callback);
        String clientId = IdUtil.simpleUUID();
        MqttClient client = null;
        try {
            client = new MqttClient(url, clientId, null);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(userName);
            options.setPassword(passWord.toCharArray());
            options.setCleanSession(true);
            options.setConnectionTimeout(timeout);
            options.setKeepAliveInterval(keepAlive);
            options.setExecutorServiceTimeout(0);

            client.setCallback(callback);
            // connectWithResult blocks until the attempt finishes or throws, so the isComplete
            // value logged next reflects a finished attempt.
            IMqttToken iMqttToken = client.connectWithResult(options);
            boolean complete = iMqttToken.isComplete();
            log.info("{} 重新建立连接：{}", callback, complete);
            client.subscribe(topic, 0);
            log.info("已订阅topic：{}", topic);
        } catch (Exception e) {
            log.error("mqttClient.reconnect() Error," + e.getMessage());
        }
        return client;
    }

    /**
     * These parameters shadow the fields of the same name. They connect iMqttClient, the client
     * that publish and isConnect() use.
     */
    public synchronized void connect(String userName, String passWord) {
        log.info("connect !!");
        MqttConnectOptions options = new MqttConnectOptions();
        // With automatic reconnect, Paho restores this connection itself after a loss. A clean
        // session means the broker keeps nothing from earlier sessions.
        options.setAutomaticReconnect(true);
        options.setUserName(userName);
        options.setPassword(passWord.toCharArray());
        options.setCleanSession(true);
        options.setKeepAliveInterval(keepAlive);
        options.setConnectionTimeout(timeout);
        try {
            iMqttClient.connect(options);
        } catch (Exception e) {
            log.error("客服端连接服务端失败,失败原因{}", e.getMessage());
        }
    }

    public void disConnect() {
        try {
            iMqttClient.disconnect();
        } catch (Exception e) {
            log.error("断开连接失败{}", e.getMessage());
        }

    }

    public void reConnect() {
        try {
            iMqttClient.reconnect();
        } catch (Exception e) {
            log.error("重连失败{}", e.getMessage());
        }
    }

    /**
     * The payload is msg encoded with the platform default charset, sent at QoS 0 (at most once)
     * and not retained. The connected check and the publish share the lock on this object, which
     * connect also takes, so two threads cannot both start connecting; the nested connect call
     * re-enters that lock.
     */
    public void publish(String topic, String msg) {
        MqttMessage mqttMessage = new MqttMessage();
        mqttMessage.setPayload(msg.getBytes());
        mqttMessage.setQos(0);
        mqttMessage.setRetained(false);
        synchronized (this) {
            try {
                if (!iMqttClient.isConnected()) {
                    connect(userName, passWord);
                }
                iMqttClient.publish(topic, mqttMessage);
            } catch (Exception e) {
                log.error("发送消息失败{}", e.getMessage());
            }
        }
    }

    /**
     * The one-argument Paho subscribe uses QoS 1. Failures are only logged.
     */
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
        return iMqttClient.isConnected();
    }


}
