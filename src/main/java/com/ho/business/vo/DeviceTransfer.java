/*
 * Cached numeric point value, Serializable because RedisService writes hash values with JDK
 * serialization.
 */
package com.ho.business.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import lombok.Data;

/**
 * 设备点位缓存值
 */
@Data
public class DeviceTransfer implements Serializable {

    private BigDecimal value;
}
