/*
 * Keeps one PlatformPlugin across screens and uses reflection to point it at a new Activity and a
 * new PlatformChannel, so one plugin can serve whichever host is current. The fields are looked up
 * by their private names in the Flutter embedding class; if a lookup fails, the exception is
 * printed and the call returns without throwing.
 */
package com.lanletro.app.flutter;

import android.app.Activity;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import java.lang.reflect.Field;

/**
 * PlatformPlugin的缓存管理类
 */
public class PlatformPluginCache {

    private PlatformPlugin mPlatformPlugin;
    private Object mPlatformMessageHandler;

    private PlatformPluginCache() {
    }

    public static PlatformPluginCache getInstance() {
        return SingleTon.sPlatformPluginCache;
    }

    private static class SingleTon {
        private static final PlatformPluginCache sPlatformPluginCache = new PlatformPluginCache();
    }


    /**
     * Overwrites any earlier plugin; get returns null until put has been called.
     */
    public void put(PlatformPlugin mPlatformPlugin) {
        this.mPlatformPlugin = mPlatformPlugin;
    }

    public PlatformPlugin get() {
        return this.mPlatformPlugin;
    }

    /**
     * 更新PlatformPlugin里的Activity上下文
     */
    public void updateActivity(PlatformPlugin platformPlugin, Activity activity) {
        try {
            // Writes straight into the plugin's private field, so calls the plugin makes through
            // that field afterwards go to the given activity.
            Field activityField = PlatformPlugin.class.getDeclaredField("activity");
            activityField.setAccessible(true);
            activityField.set(platformPlugin, activity);
            activityField.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将PlatformPlugin的消息处理器设给传入的PlatformChannel，并把PlatformPlugin里的PlatformChannel替换为它
     */
    public void updatePlatformChannel(PlatformPlugin platformPlugin, PlatformChannel platformChannel) {
        try {
            Field platformMessageHandlerField = PlatformPlugin.class.getDeclaredField("mPlatformMessageHandler");
            platformMessageHandlerField.setAccessible(true);
            // The handler is copied onto the new channel before the plugin's own field is
            // replaced, so messages on the new channel reach the handler the plugin already uses.
            // If the first field is found but the second is not, the new channel has the handler
            // while the plugin still holds its old channel.
            platformChannel.setPlatformMessageHandler((PlatformChannel.PlatformMessageHandler) platformMessageHandlerField.get(platformPlugin));
            platformMessageHandlerField.setAccessible(false);

            Field platformChannelField = PlatformPlugin.class.getDeclaredField("platformChannel");
            platformChannelField.setAccessible(true);
            // 替换为传入的channel
            platformChannelField.set(platformPlugin, platformChannel);
            platformChannelField.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
