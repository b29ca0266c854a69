/*
 * Hands a station's topology list to TopologyService, replacing whatever was stored for that
 * station.
 */
package com.ho.datacollect.service.impl;

import com.ho.business.service.TopologyService;
import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.service.DataCollectService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 总召响应：保存电站拓扑
 */
@Service("topologyDataCollectService")
public class TopologyDataCollectServiceImpl implements DataCollectService {

    @Autowired
    TopologyService topologyService;

    @Override
    public void doService(DataSetParam dataSetParam) {
        // list is passed as a raw List and must hold Topology entries; replace runs in its own
        // transaction through the Spring proxy.
        topologyService.replace(dataSetParam.getStationId(), dataSetParam.getList());
    }
}
