/*
 * Tests the builder against a local Redis. Before each test, clearList checks that initialization
 * succeeded and deletes the list under JedisQueue.key. Each test then caches events, flushes the
 * shared static queue, and reads the list back through readList. readList decodes every entry with
 * messagePack, and the assertions compare against OpEvent.toString. The tests share
 * OpEventBuilder's static queue and config, so a test that changes config restores it in a finally
 * block.
 */
package com.talreren.clogger.client;

import com.talreren.clogger.client.entity.FwField;
import com.talreren.clogger.client.entity.FwFieldManager;
import com.talreren.clogger.client.entity.OpEvent;
import com.talreren.clogger.client.queue.JedisQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import static org.junit.Assert.*;

/**
 * 需要 127.0.0.1:6379 上的 Redis
 */
public class OpEventBuilderTest {

    static class Order {
        @FwField
        private String product = "book";
        @FwField
        private Long orderId = 7L;
        @FwField
        private int count = 2;  //基本类型不支持
        /**
         * This field has no annotation, so the test expects it never to be sent.
         */
        private String secret = "secret";
    }

    /**
     * This class is never passed to FwFieldManager.cache, so caching an instance of it yields no
     * event.
     */
    static class Unregistered {
        @FwField
        private String product = "pen";
    }

    /**
     * 读出列表中的全部事件
     */
    static List<OpEvent> readList() throws Exception {
        // The connection is borrowed from the pool and handed back after the read; lrange 0..-1
        // returns the whole list in order.
        Jedis jedis = RedisCacheService.getConnection();
        List<OpEvent> events = new ArrayList<OpEvent>();
        for (byte[] bytes : jedis.lrange(JedisQueue.key.getBytes(), 0, -1)) {
            events.add(OpEventBuilder.messagePack.read(bytes, OpEvent.class));
        }
        RedisCacheService.returnConnection(jedis);
        return events;
    }

    @Before
    public void clearList() {
        // This makes every test fail fast if OpEventBuilder could not initialize.
        assertTrue(OpEventBuilder.initok);
        Jedis jedis = RedisCacheService.getConnection();
        jedis.del(JedisQueue.key);
        RedisCacheService.returnConnection(jedis);
    }

    @Test
    public void createdEventArrivesWithAllValueTypes() throws Exception {
        // The assertions below expect keys to be trimmed and lower-cased (" Page " becomes page).
        // They also expect script and style blocks to be dropped with their content and other tags
        // stripped, which leaves only the text 首页.
        OpEvent event = OpEventBuilder.create("login", "ip-1")
                .set(" Page ", "<script>alert(1)</script><style>b{}</style><b>首页</b>")
                .set("Retry", 1)
                .set("UserId", 10001L)
                .set("Score", 9.5d)
                .set("Ratio", 0.5f)
                .set("LoginAt", new Date(1000L));
        OpEventBuilder.cache(event);
        OpEventBuilder.queue.flush();

        List<OpEvent> events = readList();
        assertEquals(1, events.size());
        OpEvent got = events.get(0);
        // The event never sets an app here, yet the test expects demo on the received copy.
        assertEquals("demo", got.getApp());
        assertEquals("login", got.getOpId());
        assertEquals("ip-1", got.getOpIp());
        String text = got.toString();
        assertTrue(text, text.contains("strs={page=首页}"));
        assertTrue(text, text.contains("ints={retry=1}"));
        assertTrue(text, text.contains("longs={userid=10001}"));
        assertTrue(text, text.contains("doubles={score=9.5}"));
        assertTrue(text, text.contains("floats={ratio=0.5}"));
        // A Date travels as epoch milliseconds, so new Date(1000L) reads back as 1000.
        assertTrue(text, text.contains("dates={loginat=1000}"));
    }

    @Test
    public void eventFromCreateCarriesHostIp() throws Exception {
        // Given only an opId, the event is expected to carry the first host IP both as sysIp and
        // as opIp.
        OpEventBuilder.cache(OpEventBuilder.create("host"));
        OpEventBuilder.queue.flush();

        OpEvent got = readList().get(0);
        String hostIp = SystemIP.getHostIp()[0];
        assertEquals(hostIp, got.getSysIp());
        assertEquals(hostIp, got.getOpIp());
    }

    @Test
    public void mapValuesArriveUnderTheirTypes() throws Exception {
        Map<String, Object> source = new HashMap<String, Object>();
        source.put("keyword", "java");
        source.put("page", 3);
        source.put("price", 1.5d);
        source.put("note", null);
        source.put("flag", Boolean.TRUE);   //不支持的类型被忽略
        OpEventBuilder.cache("search", "ip-2", source);
        OpEventBuilder.queue.flush();

        List<OpEvent> events = readList();
        assertEquals(1, events.size());
        assertEquals("ip-2", events.get(0).getOpIp());
        String text = events.get(0).toString();
        assertTrue(text, text.contains("strs={keyword=java}"));
        assertTrue(text, text.contains("ints={page=3}"));
        assertTrue(text, text.contains("doubles={price=1.5}"));
        // Both the null value and the Boolean are expected to be dropped without error, and
        // neither key appears.
        assertFalse(text, text.contains("note") || text.contains("flag"));
    }

    @Test
    public void objectFieldsArriveOnlyForRegisteredClass() throws Exception {
        FwFieldManager.cache(Order.class);
        OpEventBuilder.cache("order", "ip-3", new Order());
        OpEventBuilder.cache("pen", "ip-3", new Unregistered());
        OpEventBuilder.queue.flush();

        List<OpEvent> events = readList();
        // Two events were cached but only the Order one is expected; the unregistered object adds
        // nothing.
        assertEquals(1, events.size());
        String text = events.get(0).toString();
        assertTrue(text, text.contains("strs={product=book}"));
        assertTrue(text, text.contains("longs={orderid=7}"));
        // The only int field is the primitive count, so no ints map is written.
        assertTrue(text, text.contains("ints=null"));
        assertFalse(text, text.contains("secret"));
    }

    @Test
    public void blankOpIdOrOpIpIsRejected() {
        // A blank id or IP counts as missing: a space-only opId, an empty opIp and a null opIp all
        // throw.
        assertThrows(NullPointerException.class, () -> OpEventBuilder.create(" ", "ip"));
        assertThrows(NullPointerException.class, () -> OpEventBuilder.create("id", ""));
        assertThrows(NullPointerException.class,
                () -> OpEventBuilder.cache("id", null, new HashMap<String, Object>()));
    }

    @Test
    public void withoutCacheAddPushesAtOnce() throws Exception {
        // With event.cache set to 0, a queue started now pushes on add without waiting for a
        // flush. The key is removed in finally so that queues started later use the normal
        // setting.
        OpEventBuilder.config.setProperty("event.cache", "0");
        JedisQueue direct = new JedisQueue("direct");
        try {
            direct.start();
        } finally {
            OpEventBuilder.config.remove("event.cache");
        }
        // There is no flush here, so the event must already be in Redis when the list is read.
        direct.add(OpEventBuilder.create("direct", "ip-4"));

        List<OpEvent> events = readList();
        assertEquals(1, events.size());
        assertEquals("direct", events.get(0).getOpId());
    }
}
