/*
 * Input to DeviceService.getList: which station, and whether to skip devices with no type.
 */
package com.ho.business.vo.req;

import lombok.Data;

/**
 * 设备查询
 */
@Data
public class DeviceReqVO {

    private Integer stationId;

    /**
     * 1: 只查设备类型不为空的设备
     */
    private Integer needDeviceTypeNotNull;
}
