/*
 * Reads and writes the device table through JdbcTemplate. Every read starts from one shared SELECT
 * filtered by station and narrows it with one extra AND clause. Rows are mapped onto DeviceRespVO
 * by matching snake_case columns to bean properties. The single write is an upsert called once per
 * topology entry by DeviceDataCollectServiceImpl.
 */
package com.ho.business.service;

import com.ho.business.entity.Device;
import com.ho.business.vo.req.DeviceReqVO;
import com.ho.business.vo.resp.DeviceRespVO;
import com.ho.common.tools.constant.CommonConstant;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 设备
 */
@Service
public class DeviceService {

    /**
     * Base query that each read method extends with an AND clause; virtual is quoted with
     * backticks so the column is not parsed as a keyword.
     */
    private static final String SELECT = "SELECT group_id, station_id, src_id, device_type, device_name, `virtual` FROM device WHERE station_id = ?";

    /**
     * One mapper instance is reused by every query; it maps group_id to groupId and so on.
     */
    private static final BeanPropertyRowMapper<DeviceRespVO> MAPPER = new BeanPropertyRowMapper<>(DeviceRespVO.class);

    @Autowired
    JdbcTemplate jdbcTemplate;

    public List<DeviceRespVO> getList(DeviceReqVO deviceReqVO) {
        // Only the value 1 adds the filter, so null or any other value returns every device of the
        // station; with 1 the SQL ends in "station_id = ? AND device_type IS NOT NULL".
        String sql = CommonConstant.ONE.equals(deviceReqVO.getNeedDeviceTypeNotNull()) ? SELECT + " AND device_type IS NOT NULL" : SELECT;
        return jdbcTemplate.query(sql, MAPPER, deviceReqVO.getStationId());
    }

    public List<DeviceRespVO> getListByDeviceType(Integer stationId, String deviceType) {
        return jdbcTemplate.query(SELECT + " AND device_type = ?", MAPPER, stationId, deviceType);
    }

    public List<DeviceRespVO> getListByFuzzyDeviceType(Integer stationId, String deviceType) {
        // The pattern is built in SQL, so deviceType "pcs" matches any type containing pcs, and a
        // % or _ inside deviceType still acts as a wildcard.
        return jdbcTemplate.query(SELECT + " AND device_type LIKE CONCAT('%', ?, '%')", MAPPER, stationId, deviceType);
    }

    /**
     * @return 该电站 srcId 对应的设备，不存在时为 null
     */
    public Device selectByStationIdAndSrcId(Integer stationId, Integer srcId) {
        List<DeviceRespVO> list = jdbcTemplate.query(SELECT + " AND src_id = ?", MAPPER, stationId, srcId);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 新增设备（非虚拟设备），该电站已有此 srcId 时更新设备类型和名称
     */
    public void insertOrUpdate(Device device) {
        // virtual is written as 0 on insert; on a duplicate key only device_type and device_name
        // change, so group_id and virtual of an existing row keep their old values.
        jdbcTemplate.update("INSERT INTO device (group_id, station_id, src_id, device_type, device_name, `virtual`) VALUES (?, ?, ?, ?, ?, 0)"
                        + " ON DUPLICATE KEY UPDATE device_type = VALUES(device_type), device_name = VALUES(device_name)",
                device.getGroupId(), device.getStationId(), device.getSrcId(), device.getDeviceType(), device.getDeviceName());
    }
}
