package com.talreren.clogger.client;

import com.talreren.clogger.client.entity.OpEvent;
import com.talreren.clogger.client.queue.JedisQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import redis.clients.jedis.Jedis;

import static org.junit.Assert.*;

/**
 * Redis 不可用时事件写入 err.log, 恢复后重放. 本类在自己的 JVM 中运行(surefire reuseForks=false).
 */
public class RedisOutageTest {

    @Test
    public void eventsKeptInFileAreReplayedOnceRedisAnswers() throws Exception {
        assertTrue(OpEventBuilder.initok);
        File errLog = new File(OpEventBuilder.logFolder, "err.log");
        Jedis jedis = RedisCacheService.getConnection();
        jedis.del(JedisQueue.key);
        try {
            try {
                jedis.shutdown();
            } catch (Exception e) {
                //连接随服务关闭
            }
            RedisCacheService.returnBorkenConnection(jedis);
            for (int i = 0; i < 3; i++) {
                OpEventBuilder.cache(OpEventBuilder.create("down" + i, "ip"));
            }
            OpEventBuilder.queue.flush();
        } finally {
            //重新启动, 其他测试仍可使用
            new ProcessBuilder("redis-server", "--daemonize", "yes", "--bind", "127.0.0.1",
                    "--port", OpEventBuilder.config.getProperty("redis.port"), "--save", "")
                    .inheritIO().start().waitFor();
            for (int i = 0; i < 50 && (jedis = RedisCacheService.getConnection()) == null; i++) {
                Thread.sleep(100);
            }
            RedisCacheService.returnConnection(jedis);
        }
        assertTrue(errLog.length() > 0);

        OpEventBuilder.cache(OpEventBuilder.create("up", "ip"));
        OpEventBuilder.queue.flush();
        //重放线程每10秒检查一次
        for (int i = 0; i < 250 && errLog.length() > 0; i++) {
            Thread.sleep(100);
        }
        OpEventBuilder.queue.flush();
        assertEquals(0, errLog.length());

        List<String> opIds = new ArrayList<String>();
        for (OpEvent event : OpEventBuilderTest.readList()) {
            opIds.add(event.getOpId());
        }
        Collections.sort(opIds);
        assertEquals("[down0, down1, down2, up]", opIds.toString());
    }
}
