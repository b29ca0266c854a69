/*
 * Writes one device_event row with the station, device, freeze time and the full data set as JSON.
 */
package com.ho.datacollect.service.impl;

import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.service.DataCollectService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 设备离线（communicationStatus 为 0）事件入库
 */
@Service("eventDataCollectService")
public class EventDataCollectServiceImpl implements DataCollectService {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Override
    public void doService(DataSetParam dataSetParam) {
        // Nothing here checks communicationStatus: the row is written for whatever data set the
        // caller passes, and a null dataSet throws.
        jdbcTemplate.update("INSERT INTO device_event (station_id, src_id, device_type, freeze_time, data_set) VALUES (?, ?, ?, ?, ?)",
                dataSetParam.getStationId(), dataSetParam.getSrcId(), dataSetParam.getDeviceType(),
                dataSetParam.getFreezeTime(), dataSetParam.getDataSet().toJSONString());
    }
}
