/*
 * Starts the data collection service, scanning all com.ho packages so that business and common
 * tools beans load as well, and supplies the pool for async work.
 */
package com.ho.datacollect;

import java.util.concurrent.Executor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 数据采集 mqtt 服务启动类
 */
@EnableAsync
@SpringBootApplication(scanBasePackages = "com.ho")
public class DataCollectApplication {

    public static void main(String[] args) {
        SpringApplication.run(DataCollectApplication.class, args);
    }

    /**
     * DCStrategy 异步执行数据采集策略的线程池
     */
    @Bean
    public Executor dataCollectThreadPoolExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        // Threads beyond the 4 core threads start only once 1000 tasks are waiting; with 8 busy
        // and the queue full, the default abort policy rejects new tasks.
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("dataCollect-");
        return executor;
    }
}
