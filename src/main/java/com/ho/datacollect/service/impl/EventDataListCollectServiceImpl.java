/*
 * Pushes a whole batch of data set params onto one Redis list as a single JSON string.
 */
package com.ho.datacollect.service.impl;

import com.alibaba.fastjson.JSON;
import com.ho.common.tools.service.RedisService;
import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.service.DataCollectService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 一次上送的告警候选数据整批交给 flow 模块（Redis 列表，flow 模块从中读取）
 */
@Service("eventDataListCollectService")
public class EventDataListCollectServiceImpl implements DataCollectService {

    public static final String EVENT_DATA_LIST_KEY = "eventDataList";

    @Autowired
    RedisService redisService;

    @Override
    public void doService(DataSetParam dataSetParam) {
        // The JSON text is JDK-serialized again by RedisService, so readers get a String element;
        // a null batch is pushed as the text null.
        redisService.lPush(EVENT_DATA_LIST_KEY, JSON.toJSONString(dataSetParam.getDataSetParamList()));
    }
}
