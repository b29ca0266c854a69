/*
 * Loads every virtual device relation row of a station in id order, with its count method and the
 * related device type, device and column.
 */
package com.ho.business.service;

import com.ho.business.entity.VirtualDeviceRelation;
import com.ho.business.vo.resp.virtualDeviceRelation.VirtualDeviceRelationResp;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 虚拟设备关联点
 */
@Service
public class VirtualDeviceRelationService {

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<VirtualDeviceRelationResp> selectByParam(VirtualDeviceRelation param) {
        // Only stationId of the parameter is used, and deviceId and col are ignored; columns map
        // onto the Resp fields and the fields it inherits.
        return jdbcTemplate.query("SELECT station_id, device_id, col, count_method, relation_device_type, relation_device_id, relation_col"
                        + " FROM virtual_device_relation WHERE station_id = ? ORDER BY id",
                new BeanPropertyRowMapper<>(VirtualDeviceRelationResp.class), param.getStationId());
    }
}
