/*
 * Finds a station by its serial number, giving callers null rather than an exception when the sn
 * is not configured.
 */
package com.ho.business.service;

import com.ho.business.entity.Station;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 电站
 */
@Service
public class StationService {

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * @return 该 sn 的电站，未配置时为 null
     */
    public Station selectBySn(String sn) {
        // query rather than queryForObject, so zero rows gives an empty list; if several rows
        // share the sn, the first one returned is used.
        List<Station> list = jdbcTemplate.query("SELECT id, group_id, sn FROM station WHERE sn = ?",
                new BeanPropertyRowMapper<>(Station.class), sn);
        return list.isEmpty() ? null : list.get(0);
    }
}
