/*
 * Carries both the edge's login request and the cloud's reply, including the time-correction
 * fields.
 */
package com.ho.datacollect.api.vo.req.mqtt;

import lombok.Data;

/**
 * 登录请求与登录响应
 */
@Data
public class LoginResponse {

    private String token;

    private String sendTime;

    private String deviceSecret;

    /**
     * 0: 校正时间响应
     */
    private Integer isTimeConsistency;

    private String checkTime;
}
