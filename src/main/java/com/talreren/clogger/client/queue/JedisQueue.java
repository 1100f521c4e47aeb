/*
 * Buffers or forwards one app's OpEvents to a Redis list, falling back to an error file when a
 * push fails. With event.cache at its default of 1, add only enqueues and the daemon
 * JedisQueueThread drains the queue through flush on time, size, rate, idle and hour-change
 * triggers; otherwise add pushes each event at once. Each push outcome is passed to
 * OpEventExceptionWriter.setFlag, which turns that writer's replay of the file on or off. start
 * must run before add or flush, because the queue and writer are created there.
 */
package com.talreren.clogger.client.queue;

import com.talreren.clogger.client.OpEventBuilder;
import com.talreren.clogger.client.RedisCacheService;
import com.talreren.clogger.client.entity.OpEvent;
import com.talreren.clogger.client.writer.OpEventExceptionWriter;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue that forwards OpEvents of one app to redis.
 *
 */
public class JedisQueue {

    private Logger logger = null;

    /**
     * count grows on every add and countOut on every successful push; the thread logs status only
     * when either has changed since its last check.
     */
    private AtomicLong count = new AtomicLong(); // 接收
    private AtomicLong countOut = new AtomicLong(); // 写出

    /**
     * duration is the milliseconds spent pushing and flushSize the number of events pushed;
     * printStatus divides one by the other.
     */
    private AtomicLong duration = new AtomicLong(); // 时长
    private AtomicLong flushSize = new AtomicLong();    // 刷出条数

    /**
     * Redis list key that every event of every app is right-pushed onto.
     */
    public static final String key ="Inteface_logger";

    private volatile boolean stopped = false;               // If the queue is stopped.
    private OpEventExceptionWriter exceptionWriter = null;
    private ConcurrentLinkedQueue<OpEvent> deque = null;

    private String app;
    /**
     * Updated at the end of each add; the thread flushes once no event has arrived for fileIdle
     * seconds.
     */
    private long liveAt = 0;    // [long] 最近接收时间
    private int fileIdle = Integer.MAX_VALUE;   // [int, sec] 给定的闲置时间

    private boolean enableCache = false;
    private boolean isEventLog = false;
    private JedisQueueThread jedisQueueThread = null;


    public JedisQueue(String app) {
        this.app = app;
        this.logger = LoggerFactory.getLogger(JedisQueue.class.getName() +"."+ app);
    }


    /**
     * Synchronized with the null check, so a second call only logs and keeps the running thread.
     */
    public synchronized void start() {
        if (deque != null || exceptionWriter != null) {
            logger.info("已经启动");
            return;
        }

        deque = new ConcurrentLinkedQueue<OpEvent>();
        liveAt = System.currentTimeMillis();
        // Seconds, default 60; used both as the idle limit and as the longest gap between flushes
        // in the thread.
        fileIdle = Integer.parseInt(OpEventBuilder.config.getProperty("file.close_after", "60"));

        // 使用如下属性设置控制 是否使用缓存
        enableCache = OpEventBuilder.config.getProperty("event.cache", "1")
                .equalsIgnoreCase("1");
        // 设置是否记录日志信息
        isEventLog = OpEventBuilder.config.getProperty("event.log", "0")
                .equalsIgnoreCase("1");

        exceptionWriter = new OpEventExceptionWriter();

        jedisQueueThread = new JedisQueueThread();

        // Flush Thread
        jedisQueueThread.setDaemon(true);
        jedisQueueThread.start();

        logger.info("JedisQueue has started. ");
    }

    public String getApp() {
        return app;
    }


    /**
     * With the cache on, the event only waits in the queue; with it off, the calling thread does
     * the Redis push and times it.
     */
    public JedisQueue add(OpEvent item) {
        if(isEventLog) {
            logger.info(item.toString());
        }
        count.incrementAndGet();
        //如果开启enableCache，直接存入缓存
        if (enableCache) {
            deque.add(item);
        } else {
            long ts0 = System.currentTimeMillis();
            boolean flag = save(item);
            if (flag) {
                // 尝试写入缓存，需要将本地文件转到缓存中
                exceptionWriter.setFlag(true);

                long ts = System.currentTimeMillis() - ts0;
                countOut.incrementAndGet();
                flushSize.addAndGet(1);
                duration.addAndGet(ts);
            } else {
                exceptionWriter.setFlag(false);
                exceptionWriter.save(item);
            }
        }
        liveAt = System.currentTimeMillis();

        return this;
    }

    /**
     * Marks the thread to stop, drains what is still queued, then waits for the thread, which
     * leaves its loop after its current sleep.
     */
    public void stop() {
        try {
            this.stopped = true;
            flush();
            jedisQueueThread.join();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 序列化以后存到redis
     */
    private boolean save(OpEvent item) {
        // Serializes with OpEventBuilder.toBytes and right-pushes the bytes; any exception becomes
        // false so the caller writes the event to the error file.
        try {
            byte[] raw = OpEventBuilder.toBytes(item);
            RedisCacheService.addToListRight(key.getBytes(),raw);
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 将写入的缓存提交
     *
     * @throws java.io.IOException
     */
    public synchronized void flush() throws IOException {
        // Synchronized so the thread and stop never drain at once; events added during the drain
        // are taken in the same loop.
        if (!enableCache)
            return;
        long size = 0;
        int total = 0;
        long ts0 = System.currentTimeMillis();

        while(!deque.isEmpty()) {

            OpEvent item =deque.poll();
            // As in add: a pushed event is counted, a failed one is written to the file for replay.
            if (save(item)) {
                exceptionWriter.setFlag(true);
                ++size;
                ++total;
            } else {
                exceptionWriter.setFlag(false);
                exceptionWriter.save(item);
            }
        }
        long ts = System.currentTimeMillis() - ts0;

        flushSize.addAndGet(size);
        countOut.addAndGet(total);
        duration.addAndGet(ts);

        logger.info("Event Flush Count: " + countOut.get());

    }

    private void printStatus() {
        // Events per second over push time, e.g. 500 events in 250 ms gives 2000.0.
        double avg = 1000f * flushSize.get() / duration.get();
        logger.info("Flush {} bytes. duration= {} s, avg = {} bytes/s",
                flushSize.get(),
                duration.get() / 1000,
                avg);
    }

    class JedisQueueThread extends Thread {

        /**
         * Seconds between timed flushes; leftLimit is the queue size that forces a flush and sleep
         * is the loop pause in milliseconds.
         */
        private int interval = 30; // [30, sec] // 事件刷出时间：每隔多少秒刷出缓存
        private int leftLimit = 100;
        private int sleep = 1000;   // [1000, ms] 间隔1秒

        private long lastSplit = 0;

        JedisQueueThread() {
            // 配置文件刷出时间
            interval = Integer.parseInt(OpEventBuilder.config.getProperty(
                    "event.flush", "30"));
            leftLimit = Integer.parseInt(OpEventBuilder.config.getProperty(
                    "event.uplimit", "100"));
            sleep = Integer.parseInt(OpEventBuilder.config.getProperty(
                    "flush.interval", "1000"));
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            long total0 = 0, out0 = 0;
            long hourMark = 0; //整点时间点
            while (!stopped) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 接收或写出有变化时，打印写出情况
                // 可用于检测是否写入文件
                long total = count.get(), out = countOut.get(); // atomic
                if (total != total0 || out0 != out) {
                    total0 = total;
                    out0 = out;

                    logger.info("Total receiving:\t" + count.get());
                    logger.info("Last receiving:\t" + new Date(liveAt));
                    logger.info("Total Flush-Out:\t" + countOut.get());
                    printStatus();
                }

                // Flush when interval seconds have passed, the queue holds leftLimit events, or it
                // grew by at least 100 per second: with leftLimit raised to 1000, 250 events after
                // 2 s gives 125 and flushes.
                long size = deque.size();
                long ts = System.currentTimeMillis() - start;
                ts /= 1000;

                //只要超过限制,尝试写出缓存
                if (ts >= interval || size >= leftLimit || (ts > 0 && size / ts >= 100)) {
                    start = System.currentTimeMillis();
                    try { flush(); } catch (IOException e) {e.printStackTrace();}
                }


                //整点时间点尝试刷出缓存
                boolean hourChanged = false;
                // The first pass only records the hour; any later change of hour forces a flush.
                int now = new Date().getHours();
                if (hourMark == 0) {
                    hourMark = now;
                } else {
                    if (hourMark != now) {
                        hourChanged = true;	hourMark = now;
                    }
                }

                if (lastSplit == 0) {
                    lastSplit = System.currentTimeMillis();
                }

                // 缺省60秒空闲时间
                ts = (System.currentTimeMillis() - liveAt) / 1000;
                // Seconds since the last flush of this block, so a busy queue still flushes every
                // fileIdle seconds even though liveAt keeps moving.
                final long ts0 = (System.currentTimeMillis() - lastSplit) / 1000;
                if (ts >= fileIdle || hourChanged || ts0 >= fileIdle ) {
                    try { flush(); } catch (IOException e) {e.printStackTrace();}
                    lastSplit = System.currentTimeMillis();
                }
            } // Main Loop
            logger.info("EventQueue Stopped.");

        } // Run method

    }
}
