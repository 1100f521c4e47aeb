/*
 * Holds one operation event: fixed identity fields (app, operation id, operator and system IP,
 * timestamp) plus named values split into maps by type. The typed set overloads create each map
 * only on first use, normalise the key, and return this so calls can be chained. The class carries
 * MessagePack's @Message annotation, which is how OpEventBuilder.toBytes serializes it.
 */
package com.talreren.clogger.client.entity;

import com.talreren.clogger.client.OpEventBuilder;
import com.talreren.clogger.client.SystemIP;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.annotation.Message;

/**
 * 操作事件
 */
@Message
public class OpEvent {
    private String sysIp;//系统ip
    private String opIp;//操作ip
    /**
     * Epoch milliseconds, taken when the event is constructed.
     */
    private Long opTs;//操作时间
    private String app;//应用名称
    private String opId;//操作ID

    /**
     * Each map stays null until a value of its type is set, so an event only carries the kinds of
     * values it was given.
     */
    private Map<String, Integer> ints = null;
    private Map<String, Long> longs = null;
    private Map<String, Float> floats = null;
    private Map<String, Double> doubles = null;
    /**
     * Dates are stored as epoch milliseconds, not as Date objects.
     */
    private Map<String, Long> dates = null;
    private Map<String, String> strs = null;

    public OpEvent(){
        this(null, null, null);
    }

    public OpEvent(String app, String opId){
        this(app, opId, null);
    }

    public OpEvent(String app, String opId, String opIp){
        this.app = app;
        this.opId = opId;
        // A null opIp falls back to the host IP, which itself is null if SystemIP found no
        // address.
        this.opIp = opIp == null ? SystemIP.currentServerIp : opIp;
        this.opTs = new Date().getTime();
        this.sysIp = SystemIP.currentServerIp;
    }

    public String getSysIp() {
        return sysIp;
    }

    public String getOpIp() {
        return opIp;
    }

    public void setOpIp(String opIp){
        this.opIp = opIp;
    }

    public Long getOpTs() {
        return opTs;
    }

    public void setOpTs(Long opTs){
        this.opTs = opTs;
    }
    public String getApp() {
        return app;
    }

    public void setApp(String app){
        this.app = app;
    }

    public String getOpId() {
        return opId;
    }

    public void setOpId(String opId){
        this.opId = opId;
    }


    public String stripKey(String key){
        // Example: " UserName " becomes "username", so keys that differ only in case or
        // surrounding spaces overwrite each other within one map. A null key throws
        // NullPointerException.
        return key.trim().toLowerCase();
    }


    public OpEvent set(String key, String value){
        if(strs == null){
            strs = new HashMap<String, String>();
        }
        // HTML is stripped before storing. A null value passes through stripHtml unchanged and is
        // stored as null.
        value = OpEventBuilder.stripHtml(value);
        strs.put(stripKey(key), value);

        return this;
    }

    public OpEvent set(String key, Integer value){

        if(ints == null){
            ints = new HashMap<String, Integer>();
        }
        ints.put(stripKey(key), value);

        return this;
    }


    public OpEvent set(String key, Long value){

        if(longs == null){
            longs = new HashMap<String, Long>();
        }

        longs.put(stripKey(key), value);

        return this;
    }

    public OpEvent set(String key, Double value){

        if(doubles == null){
            doubles = new HashMap<String, Double>();
        }

        doubles.put(stripKey(key), value);

        return this;
    }

    public OpEvent set(String key, Float value){

        if(floats == null){
            floats = new HashMap<String, Float>();
        }

        floats.put(stripKey(key), value);

        return this;
    }

    public OpEvent set(String key, Date value){

        if(dates == null){
            dates = new HashMap<String, Long>();
        }
        // A null Date throws NullPointerException here, unlike the other overloads, which store
        // null.
        dates.put(stripKey(key), value.getTime());
        return this;

    }

    @Override
    public String toString() {
        return "OpEvent{" +
                "sysIp='" + sysIp + '\'' +
                ", opIp='" + opIp + '\'' +
                ", opTs=" + opTs +
                ", app='" + app + '\'' +
                ", opId='" + opId + '\'' +
                ", ints=" + ints +
                ", longs=" + longs +
                ", floats=" + floats +
                ", doubles=" + doubles +
                ", dates=" + dates +
                ", strs=" + strs +
                '}';
    }
}
