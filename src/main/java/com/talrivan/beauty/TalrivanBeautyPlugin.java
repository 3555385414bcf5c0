/*
 * Bridges Dart beauty-filter controls to the BeautyManager singleton over a method channel. Either
 * registration path creates the channel and passes a Context to setupWithContext before any call
 * arrives. onMethodCall dispatches by method name: each single-value setter reads a "value"
 * argument and forwards it, and setFullBeautyParams applies fifteen values in one chain. The
 * remaining methods toggle reshaping, load a sticker or pick the camera. Value setters and the
 * reset share one success(null) reply at the end, while the toggle, sticker and camera branches
 * reply and return early.
 */
package com.talrivan.beauty;

import com.talrivan.beauty.filter.BeautyManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

/**
 * 美颜插件类
 */
public class TalrivanBeautyPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    public static final String NAME = "com.talrivan.cupid/beauty";

    private MethodChannel mChannel;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Registrar path; the channel is held only through its handler registration and is not
        // stored in mChannel.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), NAME);
        channel.setMethodCallHandler(new TalrivanBeautyPlugin());
        BeautyManager.getInstance().setupWithContext(registrar.context());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Binds to the engine's DartExecutor as the messenger, then hands the application context
        // to BeautyManager.
        mChannel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), NAME);
        mChannel.setMethodCallHandler(this);

        BeautyManager.getInstance().setupWithContext(binding.getApplicationContext());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dart doubles arrive as Double, so each value is unboxed and then narrowed, e.g. 0.75
        // becomes 0.75f; a missing value or an integer sent from Dart throws here instead of
        // replying.
        if (call.method.equals("setBeautyBase")) {  // 基础美颜
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setBeautyBase(value);
        } else if (call.method.equals("setBeautySmooth")) {     // 磨皮
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setBeautySmooth(value);
        } else if (call.method.equals("setBeautyWhite")) {   // 美白
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setBeautyWhite(value);
        } else if (call.method.equals("setBeautyPink")) {   // 粉嫩
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setBeautyPink(value);
        } else if (call.method.equals("setBeautyRedden")) {   // 红润
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setBeautyRedden(value);
        } else if (call.method.equals("setReshapeFaceThin")) {   // 瘦脸
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeFaceThin(value);
        } else if (call.method.equals("setReshapeEyeEnlarge")) {   // 大眼
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeEyeEnlarge(value);
        } else if (call.method.equals("setReshapeForeHead")) {   // 额头
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeForeHead(value);
        } else if (call.method.equals("setReshapeNoseThin")) {   // 鼻子
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeNoseThin(value);
        } else if (call.method.equals("setReshapeMouth")) {   // 嘴型
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeMouth(value);
        } else if (call.method.equals("setReshapeFaceLittle")) {   // 小脸
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeFaceLittle(value);
        } else if (call.method.equals("setReshapeChin")) {   // 下巴
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeChin(value);
        } else if (call.method.equals("setReshapeFaceNarrow")) {   // 窄脸
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeFaceNarrow(value);
        } else if (call.method.equals("setReshapeCheek")) {   // 瘦两边脸颊
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeCheek(value);
        } else if (call.method.equals("setReshapeJaw")) {   // 瘦下颌骨
            float value = (float) (double)call.argument("value");
            BeautyManager.getInstance().setReshapeJaw(value);
        } else if (call.method.equals("setFullBeautyParams")) {   // 美颜参数
            // The map must hold all fifteen keys as doubles, read with the exact spellings below
            // such as "foreHead" and "noseThin"; any absent key throws during unboxing before
            // anything is applied.
            HashMap argument = call.argument("beautyParams");

            float base = (float)(double)argument.get("base");
            float smooth = (float)(double)argument.get("smooth");
            float white =(float)(double)argument.get("white");
            float pink =(float)(double)argument.get("pink");
            float redden =(float)(double)argument.get("redden");
            float faceThin = (float)(double)argument.get("faceThin");
            float eyeEnlarge = (float)(double)argument.get("eyeEnlarge");
            float forehead = (float)(double)argument.get("foreHead");
            float nose  =(float)(double)argument.get("noseThin");
            float mouth = (float)(double)argument.get("mouth");
            float faceLittle =(float)(double)argument.get("faceLittle");
            float chin = (float)(double)argument.get("chin");
            float faceNarrow=(float)(double)argument.get("faceNarrow");
            float cheek = (float)(double)argument.get("cheek");
            float jaw = (float)(double)argument.get("jaw");

            // Values are applied in this fixed order through one chain, with each setter's return
            // value receiving the next call.
            BeautyManager.getInstance()
                    .setBeautyBase(base)
                    .setBeautySmooth(smooth)
                    .setBeautyWhite(white)
                    .setBeautyPink(pink)
                    .setBeautyRedden(redden)
                    .setReshapeFaceThin(faceThin)
                    .setReshapeEyeEnlarge(eyeEnlarge)
                    .setReshapeForeHead(forehead)
                    .setReshapeNoseThin(nose)
                    .setReshapeMouth(mouth)
                    .setReshapeFaceLittle(faceLittle)
                    .setReshapeChin(chin)
                    .setReshapeFaceNarrow(faceNarrow)
                    .setReshapeCheek(cheek)
                    .setReshapeJaw(jaw);

        } else if (call.method.equals("resetBeautyParams")) {   // 美颜重置
            // Falls through to the shared success(null) reply below.
            BeautyManager.getInstance().resetBeautyParams();
        } else if (call.method.equals("setFaceReshapeEnable")) {   // 瘦脸大眼是否开关
            // Unlike the value setters, this branch replies itself and returns, so the shared
            // reply below is not sent a second time.
            boolean enable = (boolean) call.argument("enable");
            BeautyManager.getInstance().enableReshape(enable);
            result.success(null);
            return;
        }
        else if (call.method.equals("loadSticker")){//加载贴纸
                // Replies with the same path it was given, so Dart gets back the string it sent,
                // or null if the argument was absent.
                String filepath = call.argument("stickerZipPath");
            BeautyManager.getInstance().loadSticker(filepath);
            result.success(filepath);
            return;
        }else if(call.method.equals("setUseFrontCamera")){
            // Boolean.TRUE.equals makes a missing or null flag mean false instead of throwing on
            // unboxing.
            boolean value =  Boolean.TRUE.equals(call.argument("useFrontCamera"));
            BeautyManager.getInstance().setUseFrontCamera(value);
            result.success(true);
            return;
        }
        else {
            // Returns so that an unknown method gets only the notImplemented reply.
            result.notImplemented();
            return;
        }

        // The single reply for every value setter, setFullBeautyParams and resetBeautyParams.
        result.success(null);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only removes the handler; BeautyManager state set through the channel stays in place.
        mChannel.setMethodCallHandler(null);
    }
}
