/*
 * Keeps one Jedis connection pool, built when the class loads from redis.* settings in
 * OpEventBuilder.config, and hands connections out and back. Reading that config first runs
 * OpEventBuilder's static setup. addToListRight borrows a connection, pushes a value onto the tail
 * of a list, and returns the connection as healthy or broken depending on the outcome.
 */
package com.talreren.clogger.client;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis连接工具
 */
public class RedisCacheService {

    //Redis连接池
    private static  JedisPool jedisPool;

    /**
     * These field initializers run in textual order before the static block below, so init sees
     * the parsed values. The defaults are port 6379, 50 connections and a 10000 ms wait.
     */
    private static String serverName = OpEventBuilder.config.getProperty("redis.server", "10.10.10.7");
    private static int port =  Integer.parseInt(OpEventBuilder.config.getProperty("redis.port", "6379"));
    private static int maxActive =  Integer.parseInt(OpEventBuilder.config.getProperty("redis.maxActive", "50"));
    private static long maxWait =  Integer.parseInt(OpEventBuilder.config.getProperty("redis.maxWait", "10000"));

    static {
        init();
    }

    private static void init() {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(maxActive);
        config.setMaxWaitMillis(maxWait);//get connection wait time
        jedisPool = new JedisPool(config, serverName, port);
    }

    /**
     * 从缓存连接池获取连接
     * @return 连接
     */
    public static Jedis getConnection(){
        // Any failure to borrow is swallowed and shows up as a null return, which callers must
        // check.
        Jedis jedis = null;
        try{
            jedis =  jedisPool.getResource();
        }catch (Exception e){

        }
        return jedis;
    }

    /**
     * 将连接还回连接池
     * @param jedis 待返回的连接
     */
    public static void returnConnection(Jedis jedis){
        if(null != jedis){
            try{
                jedisPool.returnResource(jedis);
            }catch (Exception e){
                // If a normal return throws, the connection is handed back as broken instead.
                jedisPool.returnBrokenResource(jedis);
            }

        }
    }

    /**
     * 将不可用的连接返回连接池
     * @param jedis 不可用的连接
     */
    public static void returnBorkenConnection(Jedis jedis){
        if(null != jedis){
            jedisPool.returnBrokenResource(jedis);
        }
    }

    public static void addToListRight(byte[] listKey, byte[] value) throws Exception{
        Jedis conn = getConnection();
        if(conn == null){
            // A pool that cannot supply a connection is reported as an exception rather than a
            // silent drop.
            throw new Exception("没有连接");
        }
        try{
            conn.rpush(listKey, value);
            returnConnection(conn);
        }catch (Exception e){
            // On a failed push, the connection is marked broken so the pool does not reuse it, and
            // the original exception is rethrown to the caller.
            returnBorkenConnection(conn);
            throw e;
        }

    }
}
