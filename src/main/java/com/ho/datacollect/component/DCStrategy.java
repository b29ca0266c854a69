/*
 * Runs one DataCollectService, chosen by name, to collect and store the given data; the method is
 * asynchronous on the dataCollectThreadPoolExecutor pool, so callers continue before storing
 * finishes.
 */
package com.ho.datacollect.component;

import com.ho.datacollect.api.vo.req.add.DataSetParam;
import com.ho.datacollect.service.DataCollectService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class DCStrategy {
    private static final Logger log = LoggerFactory.getLogger(DCStrategy.class);

    /**
     * Spring fills this map with every DataCollectService bean keyed by bean name, so typeName
     * must equal a bean name.
     */
    @Autowired
    Map<String, DataCollectService> dcStrategy;

    /**
     * 根据name选择不同的数据采集策略（采集到的数据入库）
     *
     * @param typeName
     * @param dataSetParam
     */
    @Async(value = "dataCollectThreadPoolExecutor")
    public void strategy(String typeName, DataSetParam dataSetParam) {
        log.info("DCStrategy.strategy, typeName:{},dataSetParam:{} ", typeName, null);
        // An unknown name only logs an error and runs nothing.
        if (dcStrategy.containsKey(typeName)) {
            dcStrategy.get(typeName).doService(dataSetParam);
        } else {
            log.error("Not found this strategy:{}", typeName);
            log.error("=====================================");
        }
    }

}
