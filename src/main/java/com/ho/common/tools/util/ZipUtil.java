/*
 * Turns gzip-compressed mqtt payload bytes back into raw bytes with hutool's unGzip.
 */
package com.ho.common.tools.util;

import org.springframework.stereotype.Component;

/**
 * mqtt 压缩消息（gzip）解压
 */
@Component
public class ZipUtil {

    public byte[] unCompress(byte[] bytes) {
        return cn.hutool.core.util.ZipUtil.unGzip(bytes);
    }
}
