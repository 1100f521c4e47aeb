/*
 * Tests the err.log fallback. Events cached while Redis is down are written to err.log under
 * OpEventBuilder.logFolder, and a replay thread later pushes them to Redis and empties the file.
 * One test restarts redis-server after a shutdown. Another feeds a half-written record to a fresh
 * OpEventExceptionWriter. A third shows that save returns 0 when the folder cannot be created.
 * flushedOpIds polls the list until it matches the expected sorted opIds.
 */
package com.talreren.clogger.client;

import com.talreren.clogger.client.entity.OpEvent;
import com.talreren.clogger.client.queue.JedisQueue;
import com.talreren.clogger.client.writer.OpEventExceptionWriter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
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
                // The server is shut down through its own connection; the exception is expected
                // because the socket closes with the server.
                jedis.shutdown();
            } catch (Exception e) {
                //连接随服务关闭
            }
            // The connection is returned as broken so the pool does not hand out a dead socket
            // again.
            RedisCacheService.returnBorkenConnection(jedis);
            for (int i = 0; i < 3; i++) {
                OpEventBuilder.cache(OpEventBuilder.create("down" + i, "ip"));
            }
            // Redis is down at this point, so these three events must end up in err.log.
            OpEventBuilder.queue.flush();
        } finally {
            //重新启动, 其他测试仍可使用
            new ProcessBuilder("redis-server", "--daemonize", "yes", "--bind", "127.0.0.1",
                    "--port", OpEventBuilder.config.getProperty("redis.port"), "--save", "")
                    .inheritIO().start().waitFor();
            // This polls up to 50 × 100 ms, about 5 s, until the restarted server accepts a
            // connection.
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
        // The opIds are sorted, so arrival order does not matter; up sorts after down2.
        assertEquals("[down0, down1, down2, up]", flushedOpIds("[down0, down1, down2, up]"));
    }

    @Test
    public void recordStillBeingWrittenIsReplayedOnceComplete() throws Exception {
        Jedis jedis = RedisCacheService.getConnection();
        jedis.del(JedisQueue.key);
        RedisCacheService.returnConnection(jedis);
        File folder = Files.createTempDirectory("clogger").toFile();
        byte[] whole = OpEventBuilder.toBytes(OpEventBuilder.create("whole", "ip"));
        byte[] late = OpEventBuilder.toBytes(OpEventBuilder.create("late", "ip"));
        // Each record is a 4-byte big-endian length from writeInt followed by that many bytes;
        // only 10 bytes of late follow its length.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "err.log")));
        out.writeInt(whole.length);
        out.write(whole);
        out.writeInt(late.length);
        out.write(late, 0, 10);   //记录尚未写完
        out.flush();
        String logFolder = OpEventBuilder.logFolder;
        // The folder is swapped only around the constructor, so the writer must take logFolder at
        // construction time.
        OpEventBuilder.logFolder = folder.getPath();
        try {
            new OpEventExceptionWriter();
        } finally {
            OpEventBuilder.logFolder = logFolder;
        }
        // Only whole is replayed, because late is incomplete and must stay in the file.
        assertEquals("[whole]", flushedOpIds("[whole]"));

        out.write(late, 10, late.length - 10);
        out.close();
        assertEquals("[late, whole]", flushedOpIds("[late, whole]"));
        // Once late is complete and replayed, the file is expected to be empty.
        assertEquals(0, new File(folder, "err.log").length());
    }

    @Test
    public void saveFailsWithoutThrowingWhenErrLogCannotBeOpened() throws Exception {
        File file = File.createTempFile("clogger", ".txt");
        String logFolder = OpEventBuilder.logFolder;
        // The parent path is a regular file, so the folder cannot be created.
        OpEventBuilder.logFolder = new File(file, "logger").getPath();  //父路径是文件, 无法创建
        OpEventExceptionWriter writer;
        try {
            writer = new OpEventExceptionWriter();
        } finally {
            OpEventBuilder.logFolder = logFolder;
        }
        // A writer with no usable file reports 0 rather than throwing.
        assertEquals(0, writer.save(OpEventBuilder.create("lost", "ip")));
    }

    /**
     * 反复刷出, 直到列表中的 opId 为 expected (最多等 25 秒, 重放线程每 10 秒检查一次)
     */
    private static String flushedOpIds(String expected) throws Exception {
        String got = null;
        // 125 rounds × 200 ms gives about 25 s, covering the 10-second replay interval twice. If
        // the list never matches, the last reading is returned so the caller's assertEquals shows
        // it.
        for (int i = 0; i < 125 && !expected.equals(got); i++) {
            OpEventBuilder.queue.flush();
            List<String> opIds = new ArrayList<String>();
            for (OpEvent event : OpEventBuilderTest.readList()) {
                opIds.add(event.getOpId());
            }
            Collections.sort(opIds);
            got = opIds.toString();
            Thread.sleep(200);
        }
        return got;
    }
}
