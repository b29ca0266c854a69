/*
 * Records a station's last contact time in Redis under heartbeat: followed by its sn.
 */
package com.ho.common.tools.util;

import com.ho.common.tools.service.RedisService;
import java.util.Date;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 记录电站最近一次收到边端消息的时间
 */
@Component
public class UpdateHeartbeatUtils {

    @Autowired
    RedisService redisService;

    public void updateHeartbeat(String sn) {
        // Overwrites the previous time with a JDK-serialized Date and sets no expiry.
        redisService.set("heartbeat:" + sn, new Date());
    }
}
