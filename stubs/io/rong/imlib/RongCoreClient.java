/*
 * Stand-in for RongCloud IM's RongCoreClient (AAR + native libraries, no jar that runs on the JVM):
 * keeps the app key and the registered message types by tag value; it connects nowhere.
 */
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.MessageContent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RongCoreClient {
    private static volatile String sAppKey;
    private static final Map<String, Class<? extends MessageContent>> sTypes =
            Collections.synchronizedMap(new LinkedHashMap<>());

    public static void init(Context context, String appKey) {
        if (context == null || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("context and appKey are required");
        }
        sAppKey = appKey;
    }

    /** Checks each type (tag, CREATOR, byte[] constructor) and keeps it by its tag value. */
    public static void registerMessageType(List<Class<? extends MessageContent>> types) {
        for (Class<? extends MessageContent> type : types) {
            MessageTag tag = type.getAnnotation(MessageTag.class);
            if (tag == null) {
                throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
            }
            try {
                Field creator = type.getField("CREATOR");
                if (!Modifier.isStatic(creator.getModifiers())) {
                    throw new NoSuchFieldException("CREATOR");
                }
                type.getConstructor(byte[].class);
            } catch (NoSuchFieldException | NoSuchMethodException e) {
                throw new IllegalArgumentException(type.getName() + " lacks " + e.getMessage(), e);
            }
            sTypes.put(tag.value(), type);
        }
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static Map<String, Class<? extends MessageContent>> getRegisteredTypes() {
        return sTypes;
    }
}
