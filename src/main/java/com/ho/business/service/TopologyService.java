/*
 * Keeps the topology table in step with the latest list from a station by replacing all of its
 * rows at once.
 */
package com.ho.business.service;

import com.ho.business.entity.Topology;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 电站拓扑
 */
@Service
public class TopologyService {

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 用新的拓扑替换电站已存的拓扑
     */
    @Transactional
    public void replace(Integer stationId, List<Topology> topologies) {
        // Delete and insert share one transaction, so a failing insert also rolls back the delete
        // and the old topology remains.
        jdbcTemplate.update("DELETE FROM topology WHERE station_id = ?", stationId);
        // Each entry becomes one parameter array; an empty list leaves the station with no
        // topology rows.
        jdbcTemplate.batchUpdate("INSERT INTO topology (station_id, src_id, pid, device_type, device_name) VALUES (?, ?, ?, ?, ?)",
                topologies.stream().map(t -> new Object[]{stationId, t.getSrcId(), t.getPid(), t.getDeviceType(), t.getDeviceName()})
                        .collect(Collectors.toList()));
    }
}
