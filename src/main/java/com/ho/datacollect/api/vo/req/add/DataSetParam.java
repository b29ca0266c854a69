/*
 * Carrier passed to each DataCollectService strategy, which reads only the fields it needs, such
 * as list, dataSet or dataSetParamList.
 */
package com.ho.datacollect.api.vo.req.add;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import lombok.Data;

/**
 * 采集数据入库参数
 */
@Data
public class DataSetParam<T> {

    private Integer groupId;

    private Integer stationId;

    private String serialNo;

    /**
     * The element type depends on the strategy; the topology-based services cast it to Topology.
     */
    private List<T> list;

    private String freezeTime;

    private Integer srcId;

    private String deviceType;

    private String deviceName;

    private Integer deviceTypeId;

    private String modelName;

    private JSONObject dataSet;

    /**
     * 2: 补发数据
     */
    private Integer reissue;

    private List<DataSetParam> dataSetParamList;
}
