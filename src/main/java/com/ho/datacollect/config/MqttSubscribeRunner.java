/*
 * Runs once after startup and attaches each consumer bean to its topic on one of two clients:
 * plain consumers go to SendMsgMqttClient and Another consumers to AnotherSendMsgMqttClient.
 * Consumers are looked up through ObjectProvider, so a consumer bean that is absent is skipped and
 * startup goes on. Both clients use the same topic names. Only the second client listens on the
 * write response topic.
 */
package com.ho.datacollect.config;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 启动时为每个已注册的消费端建立订阅：无前缀的消费端走 mqtt，Another 消费端走 mqtt1
 */
@Component
public class MqttSubscribeRunner implements ApplicationRunner {

    @Autowired
    SendMsgMqttClient mqttClient;
    @Autowired
    AnotherSendMsgMqttClient anotherMqttClient;

    /**
     * ObjectProvider defers the lookup to run time, so none of these consumer beans is required
     * for this runner to be created.
     */
    @Autowired
    ObjectProvider<LoginRequestConsumer> loginRequestConsumer;
    @Autowired
    ObjectProvider<ReadResponseConsumer> readResponseConsumer;
    @Autowired
    ObjectProvider<ControlResponseConsumer> controlResponseConsumer;
    @Autowired
    ObjectProvider<ReportPushConsumer> reportPushConsumer;
    @Autowired
    ObjectProvider<AnotherLoginRequestConsumer> anotherLoginRequestConsumer;
    @Autowired
    ObjectProvider<AnotherReadResponseConsumer> anotherReadResponseConsumer;
    @Autowired
    ObjectProvider<AnotherControlResponseConsumer> anotherControlResponseConsumer;
    @Autowired
    ObjectProvider<AnotherReportPushConsumer> anotherReportPushConsumer;
    @Autowired
    ObjectProvider<AnotherWriteResponseConsumer> anotherWriteResponseConsumer;

    /**
     * Topic names come from configuration and are shared by both clients.
     */
    @Value("${topic.edgeLoginRequest}")
    String edgeLoginRequest;
    @Value("${topic.edgeReadResponse}")
    String edgeReadResponse;
    @Value("${topic.edgeControlResponse}")
    String edgeControlResponse;
    @Value("${topic.edgeReportPush}")
    String edgeReportPush;
    @Value("${topic.edgeWriteResponse}")
    String edgeWriteResponse;

    @Override
    public void run(ApplicationArguments args) {
        subscribe(loginRequestConsumer, edgeLoginRequest);
        subscribe(readResponseConsumer, edgeReadResponse);
        subscribe(controlResponseConsumer, edgeControlResponse);
        subscribe(reportPushConsumer, edgeReportPush);
        anotherSubscribe(anotherLoginRequestConsumer, edgeLoginRequest);
        anotherSubscribe(anotherReadResponseConsumer, edgeReadResponse);
        anotherSubscribe(anotherControlResponseConsumer, edgeControlResponse);
        anotherSubscribe(anotherReportPushConsumer, edgeReportPush);
        // No plain consumer exists for edgeWriteResponse, so write responses arrive only through
        // the second client.
        anotherSubscribe(anotherWriteResponseConsumer, edgeWriteResponse);
    }

    private void subscribe(ObjectProvider<? extends MqttCallback> consumer, String topic) {
        // The lambda runs only when the consumer bean exists, and hands it to reconnect as the
        // MqttCallback for this topic.
        consumer.ifAvailable(callback -> mqttClient.reconnect(callback, topic));
    }

    private void anotherSubscribe(ObjectProvider<? extends MqttCallback> consumer, String topic) {
        // Same as subscribe, but on the second client.
        consumer.ifAvailable(callback -> anotherMqttClient.reconnect(callback, topic));
    }
}
