/*
 * Builds the mqtt token from the current five-minute time window and generates command ids.
 */
package com.ho.common.tools.util;

import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.SecureUtil;
import com.ho.common.tools.constant.CommonConstant;
import org.springframework.stereotype.Component;

/**
 * mqtt token 与 cmdId 生成；边端用同样的算法计算 token
 */
@Component
public class MqttUtil {

    /**
     * 当前5分钟时间段的 token
     */
    public String getToken() {
        // Integer division puts every millisecond of one 300000 ms block in the same window; for
        // example 600000 to 899999 all give window 2.
        return getToken(System.currentTimeMillis() / CommonConstant.FIVE_MINUTE_MS);
    }

    /**
     * 指定时间段（毫秒时间戳 / FIVE_MINUTE_MS）的 token：时间段序号十进制字符串的 MD5（小写十六进制）
     */
    public String getToken(long window) {
        return SecureUtil.md5(String.valueOf(window));
    }

    public String getCmdId() {
        return IdUtil.simpleUUID();
    }
}
