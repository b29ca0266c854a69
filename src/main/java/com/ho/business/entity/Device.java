/*
 * Row of the device table for one station, read by DeviceService and written through its
 * insertOrUpdate upsert.
 */
package com.ho.business.entity;

import java.io.Serializable;
import lombok.Data;

/**
 * 设备
 */
@Data
public class Device implements Serializable {

    private Integer groupId;

    private Integer stationId;

    private Integer srcId;

    private String deviceType;

    private String deviceName;

    /**
     * 0: 真实设备
     */
    private Integer virtual;
}
