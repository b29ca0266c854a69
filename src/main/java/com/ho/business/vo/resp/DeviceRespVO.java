package com.ho.business.vo.resp;

import com.ho.business.entity.Device;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 设备
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeviceRespVO extends Device {
}
