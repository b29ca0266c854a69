/*
 * Turns each topology entry of a read-all response into a device row for the station, then deletes
 * the devicePush key for that group and station.
 */
package com.ho.datacollect.service.impl;

import com.ho.business.entity.Device;
import com.ho.business.entity.Topology;
import com.ho.business.service.DeviceService;
import com.ho.common.tools.service.RedisService;
import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.service.DataCollectService;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 总召响应：按拓扑新增或更新电站设备
 */
@Service
public class DeviceDataCollectServiceImpl implements DataCollectService {

    @Autowired
    DeviceService deviceService;

    @Autowired
    RedisService redisService;

    @Override
    public void doService(DataSetParam dataSetParam) {
        // Elements are cast to Topology, so list must hold Topology entries; a null list throws
        // before any device is written.
        for (Topology topology : (List<Topology>) dataSetParam.getList()) {
            Device device = new Device();
            device.setGroupId(dataSetParam.getGroupId());
            device.setStationId(dataSetParam.getStationId());
            device.setSrcId(topology.getSrcId());
            device.setDeviceType(topology.getDeviceType());
            device.setDeviceName(topology.getDeviceName());
            // An exception from one upsert stops the loop, and the devicePush key is then left in
            // place.
            deviceService.insertOrUpdate(device);
        }
        // 设备已变，清除上送消费端缓存的设备列表
        redisService.delete("devicePush:" + dataSetParam.getGroupId() + ":" + dataSetParam.getStationId());
    }
}
