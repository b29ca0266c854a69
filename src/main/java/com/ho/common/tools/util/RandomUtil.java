/*
 * Random cache expiry in minutes from hutool, whose upper bound 60 is exclusive.
 */
package com.ho.common.tools.util;

/**
 * 缓存随机过期时间
 */
public class RandomUtil {

    /**
     * @return 30 到 59 之间的随机分钟数
     */
    public static int getRandomInt() {
        return cn.hutool.core.util.RandomUtil.randomInt(30, 60);
    }
}
