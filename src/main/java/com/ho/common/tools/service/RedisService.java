/*
 * Thin wrapper over a RedisTemplate that it builds and configures itself, with string keys and
 * hash keys and JDK-serialized values. Each method passes straight through to one value, hash or
 * list operation. Readers get back the Java types that writers stored, such as a Date or a
 * DeviceTransfer.
 */
package com.ho.common.tools.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Service;

/**
 * Redis 操作：key 与 hash key 为字符串，value 使用 JDK 序列化，取出时保持原 Java 类型
 */
@Service
public class RedisService {

    /**
     * Created here rather than injected, so the settings of any other RedisTemplate bean do not
     * apply to it.
     */
    private final RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();

    public RedisService(RedisConnectionFactory redisConnectionFactory) {
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        // Values must be Serializable; Date and DeviceTransfer are.
        redisTemplate.setValueSerializer(RedisSerializer.java());
        redisTemplate.setHashValueSerializer(RedisSerializer.java());
        // Must come after the setters: it initializes the template with the serializers set above,
        // and a template that was never initialized refuses calls.
        redisTemplate.afterPropertiesSet();
    }

    public boolean hasKey(String key) {
        // hasKey returns a Boolean that can be null, for example inside a pipeline or transaction;
        // Boolean.TRUE.equals turns null into false.
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    public Object get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public void set(String key, Object value) {
        redisTemplate.opsForValue().set(key, value);
    }

    public void set(String key, Object value, long time, TimeUnit unit) {
        redisTemplate.opsForValue().set(key, value, time, unit);
    }

    public void expire(String key, long time, TimeUnit unit) {
        redisTemplate.expire(key, time, unit);
    }

    public void delete(String key) {
        redisTemplate.delete(key);
    }

    public void hset(String key, String hashKey, Object value) {
        redisTemplate.opsForHash().put(key, hashKey, value);
    }

    public Object hget(String key, String hashKey) {
        return redisTemplate.opsForHash().get(key, hashKey);
    }

    public Map<Object, Object> hgetall(String key) {
        return redisTemplate.opsForHash().entries(key);
    }

    /**
     * hmset and hmsetObj both write all entries in one call and differ only in the key type of the
     * map.
     */
    public void hmset(String key, Map<String, Object> map) {
        redisTemplate.opsForHash().putAll(key, map);
    }

    public void hmsetObj(String key, Map<Object, Object> map) {
        redisTemplate.opsForHash().putAll(key, map);
    }

    public void lPush(String key, Object value) {
        // LPUSH adds at the head, so the newest item sits at index 0.
        redisTemplate.opsForList().leftPush(key, value);
    }
}
