package com.ho.datacollect.api.vo.req.mqtt;

import lombok.Data;

/**
 * mqtt 消息体
 */
@Data
public class MqttJson {

    private String token;

    /**
     * 1: data 为 gzip 压缩后的 Base64 文本
     */
    private Integer isZip;

    private Integer dataType;

    private String data;
}
