package com.ho.datacollect.api.constant;

/**
 * 数据采集常量
 */
public class DataCollectConstant {

    /**
     * 边端与云端允许的时间差（秒）
     */
    public static final long THIRTY = 30L;
}
