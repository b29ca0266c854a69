/*
 * Filter for DeviceTypeConfigService; both fields must be set for any row to match.
 */
package com.ho.business.vo.req.device;

import lombok.Data;

/**
 * 设备类型配置查询
 */
@Data
public class DeviceTypeQuery {

    private Integer groupId;

    private String deviceType;
}
