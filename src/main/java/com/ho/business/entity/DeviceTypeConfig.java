/*
 * A device_type_config row, which DeviceTypeConfigService finds by group id and device type.
 */
package com.ho.business.entity;

import java.io.Serializable;
import lombok.Data;

/**
 * 设备类型配置
 */
@Data
public class DeviceTypeConfig implements Serializable {

    private Integer id;

    private Integer groupId;

    private String deviceType;

    private String modelName;
}
