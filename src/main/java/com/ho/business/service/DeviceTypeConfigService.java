/*
 * Lists device type configurations for one group and device type straight from the
 * device_type_config table.
 */
package com.ho.business.service;

import com.ho.business.entity.DeviceTypeConfig;
import com.ho.business.vo.req.device.DeviceTypeQuery;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 设备类型配置
 */
@Service
public class DeviceTypeConfigService {

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<DeviceTypeConfig> queryListByCondition(DeviceTypeQuery query) {
        // Both conditions use =, so a null groupId or deviceType matches no row; matches come back
        // in ascending id order.
        return jdbcTemplate.query("SELECT id, group_id, device_type, model_name FROM device_type_config WHERE group_id = ? AND device_type = ? ORDER BY id",
                new BeanPropertyRowMapper<>(DeviceTypeConfig.class), query.getGroupId(), query.getDeviceType());
    }
}
