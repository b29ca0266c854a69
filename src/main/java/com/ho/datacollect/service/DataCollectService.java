/*
 * Strategy contract in which each implementation handles one kind of collected data in doService.
 */
package com.ho.datacollect.service;

import com.ho.datacollect.api.vo.req.add.DataSetParam;

/**
 * 数据采集策略
 */
public interface DataCollectService {

    void doService(DataSetParam dataSetParam);
}
