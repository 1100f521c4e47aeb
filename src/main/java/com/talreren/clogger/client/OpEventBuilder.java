/*
 * Builds operation events and hands them to a Redis-backed queue, with all setup done once when
 * the class loads. The static block reads talreren_logger.properties, works out the storage
 * folders, registers OpEvent with MessagePack and starts the JedisQueue, and initok records
 * whether every step got through. Callers create an event, fill it from a map or from the
 * annotated fields of an object through setEventValue, and pass it to cache, which adds it to the
 * queue. toBytes serializes an event with the template looked up at load time.
 */
package com.talreren.clogger.client;

import com.talreren.clogger.client.entity.FwFieldManager;
import com.talreren.clogger.client.entity.OpEvent;
import com.talreren.clogger.client.queue.JedisQueue;
import com.talreren.clogger.client.writer.OpEventExceptionWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.msgpack.MessagePack;
import org.msgpack.template.Template;

/**
 * 事件建造器
 */
public class OpEventBuilder {


    /**
     * Created and started in the static block, so it stays null if setup throws before that point.
     */
    public static JedisQueue queue = null;
    /**
     * Processor count, read once at class load and returned by getCPUs.
     */
    private final static int DEFAULT_EVENT_LOOP_THREADS;
    public static MessagePack messagePack = new MessagePack();
    private static Template<OpEvent> packTemplate = null;
    public static Properties config = new Properties();
    public static String rootFolder = null;
    public static String logFolder = null;
    /**
     * These pattern strings are compiled into the Pattern fields below at class load, so changing
     * a string afterwards does not change what stripHtml matches.
     */
    public static String regEx_script="<script[^>]*?>[\\s\\S]*?<\\/script>"; //定义script的正则表达式
    public static String regEx_style="<style[^>]*?>[\\s\\S]*?<\\/style>"; //定义style的正则表达式
    public static String regEx_html="<[^>]+>"; //定义HTML标签的正则表达式
    public static Pattern p_style = Pattern.compile(regEx_style);
    public static Pattern p_script = Pattern.compile(regEx_script);
    public static Pattern p_html = Pattern.compile(regEx_html);
    public static String appName="";
    /**
     * Set only as the last step of the static block, so it is true only when config, folders,
     * serializer and queue all got through.
     */
    public static boolean initok = false;

    static {
        DEFAULT_EVENT_LOOP_THREADS = Runtime.getRuntime().availableProcessors();
        // Runs first so that SystemIP.currentServerIp is filled before any OpEvent constructor
        // reads it for sysIp and the default opIp.
        SystemIP.getHostIp();//取本机IP, 供事件的sysIp使用
        InputStream configStream = OpEventBuilder.class.getClassLoader().getResourceAsStream("talreren_logger.properties");
        try {

            config.load(configStream);
            if(null != configStream){//释放资源
                configStream.close();
            }
            // A blank app value is rejected, because the name goes into the folder path and
            // becomes the queue name.
            appName = config.getProperty("app","").trim();
            if(null == appName || appName.length() == 0){
                throw new Exception("请配置app的标示. talreren_logger.properties/app");
            }
            String folderPath = config.getProperty("local_folder", "").trim();
            //本地存储目录
            if(null == folderPath || folderPath.length() == 0){
                throw new  Exception("@@ERROR. 缺少zhenai_logger.properties/local_folder配置.");
            }else{
                // Example: local_folder=/data and app=shop give logFolder /data/logger here and
                // rootFolder /data/fw/shop below.
                logFolder = folderPath + "/logger";

            }
            folderPath += "/fw/" + appName;//填充应用标示
            File folder = new File(folderPath);
            if(! folder.exists()){
                if(! folder.mkdirs()){
                    throw new Exception("@@创建目录失败. path=" + folderPath);
                }
            }
            // Overwrites the configured value with the full per-app path, so later readers of
            // local_folder, including easureConfig, see the derived folder.
            config.put("local_folder", folderPath);
            rootFolder = folderPath;
            //继续初始化
            messagePack.register(OpEvent.class);
            queue = new JedisQueue(appName);
            queue.start();
            // The template lookup depends on OpEvent having been registered just above.
            packTemplate = messagePack.lookup(OpEvent.class);
            initok = true;
        }catch (Exception e){
            // Setup failures are only printed, which leaves initok false and the remaining fields
            // at their defaults.
            e.printStackTrace();

        }

    }

    public static int getCPUs(){
        return DEFAULT_EVENT_LOOP_THREADS;
    }
    /**
     * 初始化
     */
    public static void init(){
        // Without a successful static setup, no shutdown hook is registered. Each successful call
        // adds another hook.
        if(! initok){
            System.out.println("@@Logger初始化失败");
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println("JVM is shutting down... FLUSH");
                // The queue is stopped before the exception writer, and the hook then keeps its
                // thread alive for five seconds.
                queue.stop();
                OpEventExceptionWriter.stop();
                try{
                    Thread.sleep(5000);
                }catch (InterruptedException e){

                }
            }
        });
    }

    /**
     * 是否为空值
     * @param name 校验参数
     * @param value 校验值
     */
    public static void isNullOrBlank(String name, Object value){
        // Only String values are checked for blank text. Other types, such as an empty Map, pass
        // as long as they are not null.
        if(value == null){
            throw new NullPointerException("参数" + name + "为空.");
        }else if((value instanceof String) && value.toString().trim().length() == 0){
            throw new NullPointerException("参数" + name + "为空.");

        }
    }

    /**
     * 检测配置的有效性
     */
    public static void easureConfig(){
        // Only prints a warning and never throws, so cache carries on even when the check fails.
        String folder = config.getProperty("local_folder", null);
        if(folder == null || folder.length() == 0){
            System.err.println("talreren_logger.properties 配置有误.");
        }
    }

    /**
     * 创建一个事件
     */
    public static OpEvent create(String opId){
        isNullOrBlank("opId", opId);
        return new OpEvent(getAppName(), opId);

    }

    public static OpEvent create(String opId, String opIp){
        isNullOrBlank("opId", opId);
        isNullOrBlank("opIp", opIp);
        return new OpEvent(getAppName(), opId, opIp);

    }

    public static String  getAppName(){
        return appName;
    }

    public static void cache(final OpEvent event){
        //检测配置
        easureConfig();
        // Null events are dropped without any message.
        if(null != event){
            queue.add(event);
        }

    }

    public static void cache(String opId, String opIp, Map<String, Object> source){
        isNullOrBlank("opId", opId);
        isNullOrBlank("opIp", opIp);
        isNullOrBlank("source", source);
        // The opIp argument replaces the host IP that the constructor puts in by default.
        final OpEvent event = create(opId);
        event.setOpIp(opIp);
        for(String key : source.keySet()){
            Object val = source.get(key);
            // Entries with null values are skipped, and setEventValue ignores values of other
            // types.
            if(val != null){
                setEventValue(event, key, val);
            }

        }
        cache(event);
    }

    public static void cache(String opId, String opIp, Object source){
        isNullOrBlank("opId", opId);
        isNullOrBlank("opIp", opIp);
        isNullOrBlank("source", source);
        // Returns fields only for classes registered earlier through FwFieldManager.cache. An
        // unregistered class prints a message and nothing is queued.
        List<Field> fields = FwFieldManager.get(source.getClass());
        if(fields == null){
            System.err.println("Can't find class fields. " + source.getClass());
            return;
        }
        final OpEvent event = create(opId);
        event.setOpIp(opIp);
        for(Field field : fields){
            String key = field.getName();
            Object val = null;
            try {
                val = field.get(source);
            }catch (IllegalAccessException e){
                // A field that cannot be read is skipped, and the rest of the event is still
                // queued.
                continue;
            }
            if(val != null){
               setEventValue(event, key, val);
            }

        }
        cache(event);
    }

    private static void setEventValue(OpEvent event, String key, Object val){
        // Each value goes to the typed set overload that matches its runtime class. Example: an
        // Integer 5 lands in ints, while a Short or Boolean matches no branch and is dropped
        // without notice.
        if(val instanceof Date){
            event.set(key, (Date)val);
        }else if(val instanceof String){
            event.set(key, (String)val);
        }else if(val instanceof Integer){
            event.set(key, (Integer)val);
        }else if(val instanceof Long){
            event.set(key, (Long)val);
        }else if(val instanceof Double){
            event.set(key, (Double)val);
        }else if(val instanceof Float){
            event.set(key, (Float)val);
        }
    }


    /**
     * @param inputString 待处理的字符串
     * @return 字符串
     * */
    public static String stripHtml(String inputString) {
        String htmlStr = inputString; //含html标签的字符串
        if(null == htmlStr){
            return htmlStr;
        }
        //删除所有换行符
        htmlStr = htmlStr.replaceAll("\n", "");
        //把回车分行变成<br>标签
        htmlStr = htmlStr.replaceAll("\r", "<br/>");
        Matcher m_script;
        Matcher m_style;
        Matcher m_html;
        //过滤script标签
        m_script = p_script.matcher(htmlStr);
        htmlStr = m_script.replaceAll("");

        //过滤style标签
        m_style = p_style.matcher(htmlStr);
        htmlStr = m_style.replaceAll("");

        //过滤html标签
        m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll("");
        return htmlStr;
    }

    public static byte[] toBytes(OpEvent event) throws IOException{
        // Uses the template looked up in the static block for OpEvent.
        return messagePack.write(event, packTemplate);
    }


}
