package com.ho.business.service;

import org.springframework.stereotype.Service;

/**
 * 由数据采集消费端注入，本服务中无调用的方法
 */
@Service
public class PvStationService {
}
