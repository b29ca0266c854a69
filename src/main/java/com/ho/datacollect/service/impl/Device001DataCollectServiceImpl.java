/*
 * Stores one device's data set as a device_data row, then refreshes the device's latest-value hash
 * in Redis unless the data is reissued. The hash holds communicationStatus as an Integer, every
 * other numeric point wrapped in DeviceTransfer, and ts set to the freeze time.
 */
package com.ho.datacollect.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.ho.business.vo.DeviceTransfer;
import com.ho.common.tools.constant.CommonConstant;
import com.ho.common.tools.service.RedisService;
import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.service.DataCollectService;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 设备数据入库，并缓存设备最新值（hash deviceType:stationId:srcId）
 */
@Service
public class Device001DataCollectServiceImpl implements DataCollectService {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    RedisService redisService;

    @Override
    public void doService(DataSetParam dataSetParam) {
        JSONObject dataSet = dataSetParam.getDataSet();
        // The raw data set is stored as JSON text every time, reissued data included.
        jdbcTemplate.update("INSERT INTO device_data (station_id, src_id, device_type, model_name, freeze_time, data_set) VALUES (?, ?, ?, ?, ?, ?)",
                dataSetParam.getStationId(), dataSetParam.getSrcId(), dataSetParam.getDeviceType(), dataSetParam.getModelName(),
                dataSetParam.getFreezeTime(), dataSet.toJSONString());
        // 补发数据不更新最新值
        if (CommonConstant.TWO.equals(dataSetParam.getReissue())) {
            return;
        }
        Map<String, Object> latest = new HashMap<>();
        for (Map.Entry<String, Object> point : dataSet.entrySet()) {
            // Converted with getInteger, so a numeric string also ends up as an Integer.
            if ("communicationStatus".equals(point.getKey())) {
                latest.put(point.getKey(), dataSet.getInteger(point.getKey()));
            } else if (point.getValue() instanceof Number) {
                DeviceTransfer deviceTransfer = new DeviceTransfer();
                deviceTransfer.setValue(dataSet.getBigDecimal(point.getKey()));
                latest.put(point.getKey(), deviceTransfer);
            }
        }
        latest.put("ts", dataSetParam.getFreezeTime());
        // The hash write replaces only the listed fields, so points missing from this message keep
        // older cached values; the key looks like pcs:1:1.
        redisService.hmset(dataSetParam.getDeviceType() + ":" + dataSetParam.getStationId() + ":" + dataSetParam.getSrcId(), latest);
    }
}
