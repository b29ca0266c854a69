/*
 * One topology entry, stored by TopologyService and upserted as a device by
 * DeviceDataCollectServiceImpl.
 */
package com.ho.business.entity;

import lombok.Data;

/**
 * 电站拓扑（总召响应 station.topology.list 中的一项）
 */
@Data
public class Topology {

    private Integer srcId;

    private Integer pid;

    private String deviceType;

    private String deviceName;
}
