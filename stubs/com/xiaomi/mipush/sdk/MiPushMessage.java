package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a message of the Xiaomi push service: its content, the topic or the alias it was
 * sent to, and its extra key-value pairs. PushMessageReceiver takes it from an intent.
 */
public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String content;
    private final String topic;
    private final String alias;
    private final HashMap<String, String> extra;

    public MiPushMessage(String content, String topic, String alias, Map<String, String> extra) {
        this.content = content;
        this.topic = topic;
        this.alias = alias;
        this.extra = extra == null ? new HashMap<String, String>() : new HashMap<String, String>(extra);
    }

    public String getContent() {
        return content;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public Map<String, String> getExtra() {
        return extra;
    }
}
