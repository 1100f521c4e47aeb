/*
 * Initializes the builder and caches three operation events, each built a different way: chained
 * typed setters, a map of values, and an object whose annotated fields are registered beforehand.
 * It then flushes the queue so the cached events are sent before main returns.
 */
import com.talreren.clogger.client.OpEventBuilder;
import com.talreren.clogger.client.entity.FwField;
import com.talreren.clogger.client.entity.FwFieldManager;
import com.talreren.clogger.client.entity.OpEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例: 记录三条操作事件, 刷出后退出
 */
public class Example {

    static class Order {
        @FwField
        private String product = "book";
        @FwField
        private Integer amount = 2;
        private String secret = "不记录";
    }

    public static void main(String[] args) throws Exception {
        OpEventBuilder.init();

        OpEvent event = OpEventBuilder.create("login", "192.0.2.10")
                .set("Page", "<b>首页</b>")
                .set("retry", 1)
                .set("userId", 10001L)
                .set("score", 9.5d)
                .set("ratio", 0.5f)
                .set("loginAt", new Date());
        OpEventBuilder.cache(event);
        System.out.println("cached " + event);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("keyword", "java");
        map.put("page", 3);
        OpEventBuilder.cache("search", "192.0.2.11", map);
        System.out.println("cached search " + map);

        // The class must be registered before caching an instance; an unregistered class produces
        // no event.
        FwFieldManager.cache(Order.class);
        OpEventBuilder.cache("order", "192.0.2.12", new Order());
        System.out.println("cached order product=book amount=2");

        // Cached events are only pushed on flush, so without this call main could return before
        // they are sent.
        OpEventBuilder.queue.flush();
    }
}
