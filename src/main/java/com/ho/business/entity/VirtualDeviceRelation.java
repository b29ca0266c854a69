/*
 * Base of a virtual_device_relation row, also used as the query parameter, by stationId only.
 */
package com.ho.business.entity;

import lombok.Data;

/**
 * 虚拟设备关联
 */
@Data
public class VirtualDeviceRelation {

    private Integer stationId;

    /**
     * 虚拟设备的 srcId
     */
    private Integer deviceId;

    private String col;
}
