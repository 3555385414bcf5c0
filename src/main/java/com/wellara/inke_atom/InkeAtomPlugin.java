/*
 * Bridges the AtomManager singleton to Flutter through three channels. The "inke_atom" method
 * channel sets single model fields and reads the model back. Two event channels stream uid updates
 * and smid acquisition to Dart. Attachment creates the channels, keeps the application context and
 * registers an observer with the manager. The observer hops to the main thread and pushes values
 * into whichever EventSink Dart has opened. Detachment unregisters the observer and handlers and
 * drops the sinks, so later callbacks send nothing. Each setter call runs getAtomBuilder(), one
 * setter, then build().
 */
package com.wellara.inke_atom;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.quavatro.ingkee.atom.AtomManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.lang.reflect.Method;

public class InkeAtomPlugin implements FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that handles the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * getApplication casts this to Application for initAtom. It falls back to reflection while
     * this is null, before attachment or after detachment.
     */
    private Context mApplicationContext;
    /**
     * Registered with AtomManager from attachment until detachment. It forwards smid and uid
     * notifications to the event channels and ignores oaid.
     */
    private final AtomManager.AtomObserver mAtomObserver = new AtomManager.AtomObserver() {

        @Override
        public void onSmidAcquired(String smid) {
            onSmidChanged(smid);
        }

        @Override
        public void onUidUpdated(String uid) {
            // Null uids stop here. onUidChanged separately drops empty strings through
            // TextUtils.isEmpty.
            if (uid == null) return;
            onUidChanged(uid);
        }

        @Override
        public void onOaidAcquired(String oaid) {

        }
    };

    /**
     * The channels are kept so onDetachedFromEngine can clear their stream handlers.
     */
    private EventChannel mUidEventChannel;
    private EventChannel mSmidEventChannel;

    /**
     * Set in onListen and null until Dart subscribes, so values reported before that are discarded
     * rather than queued.
     */
    private EventChannel.EventSink mUidEventSink;
    private EventChannel.EventSink mSmidEventSink;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "inke_atom");
        channel.setMethodCallHandler(this);

        // Both event channels exist before the observer is registered at the end of this method.
        prepareSmidEventChannel(flutterPluginBinding);
        prepareUidEventChannel(flutterPluginBinding);
        mApplicationContext = flutterPluginBinding.getApplicationContext();
        AtomManager.getInstance().addAtomObserver(mAtomObserver);
    }

    /**
     * Creates "inke_atom_channel_userid_change". onCancel does nothing, so the sink is cleared
     * only on detach.
     */
    private void prepareUidEventChannel(@NonNull FlutterPluginBinding flutterPluginBinding) {
        EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_atom_channel_userid_change");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                mUidEventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {

            }
        });
        mUidEventChannel = eventChannel;

    }

    /**
     * Creates "inke_atom_channel_smid_generate" with the same sink handling as the uid channel.
     */
    private void prepareSmidEventChannel(@NonNull FlutterPluginBinding flutterPluginBinding) {
        EventChannel eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "inke_atom_channel_smid_generate");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                mSmidEventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {

            }
        });
        mSmidEventChannel = eventChannel;

    }

    /**
     * One-shot flag: only the first setUidSid call that has arguments logs the current model;
     * later calls skip the log.
     */
    boolean log = false;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if (call.method.equals("init")) {
            AtomManager.getInstance().initAtom(getApplication());
            result.success(true);
        } else if (call.method.equals("setLc")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setLc(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setCc")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setCc(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setCv")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setCv(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setUidSid")) {
            // Expects a map with "uid" and "sid". Only call.arguments is null-checked, so a
            // missing key passes null for that value to setUidSid.
            if (call.arguments != null) {
                String uid = call.argument("uid");
                String sid = call.argument("sid");
                AtomManager.getInstance().getAtomBuilder().setUidSid(uid, sid).build();
                if (!log) {
                    log = true;
                    Log.e("InkeDataAnalyticsPlugin", "setCV=======" + AtomManager.getInstance().getAtomModel() + "=======");
                }
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setDevi")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setDevi(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setVv")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setVv(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setLogId")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setLogId(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setCpu")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setCpu(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setRam")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setRam(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setNdid")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setNdid(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setSourceInfo")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setSourceInfo(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setProto")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setProto(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setLocaleLanguage")) {
            // The Dart names setLocaleLanguage and setLocaleCountry map to setLca_lang and
            // setLca_coun.
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setLca_lang(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setLocaleCountry")) {
            if (call.arguments != null) {
                String parameter = call.arguments.toString();
                AtomManager.getInstance().getAtomBuilder().setLca_coun(parameter).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("getAppId")) {
            result.success(AtomManager.getInstance().getAtomModel().getAppId());
        } else if (call.method.equals("getAtomMap") || call.method.equals("getOriginalAtomMap")) {
            result.success(AtomManager.getInstance().getAtomModel().toNewMap());
        } else if (call.method.equals("getAtomString")) {
            result.success(AtomManager.getInstance().getAtomModel().toNewString());
        } else if (call.method.equals("setLatitudeAndLongitude")) {
            String latitude = call.argument("latitude");
            String longitude = call.argument("longitude");
            if (latitude != null && longitude != null) {
                AtomManager.getInstance().getAtomBuilder().setLatitude(latitude).setLongitude(longitude).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else if (call.method.equals("setExtra")) {
            // Same both-or-nothing rule for the extra name and value passed to setEx.
            String extraName = call.argument("name");
            String extraValue = call.argument("value");
            if (extraName != null && extraValue != null) {
                AtomManager.getInstance().getAtomBuilder().setEx(extraName, extraValue).build();
                result.success(true);
            } else {
                result.success(false);
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * The sink is sent to on the main thread because Flutter event sinks must be used on the
     * platform thread. The sink is read inside the Runnable, so a detach before it runs leaves
     * null and the event is dropped.
     */
    private void onUidChanged(String uid) {
        if (TextUtils.isEmpty(uid)) return;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventChannel.EventSink sink = mUidEventSink;
                if (sink != null) sink.success(uid);
            }
        });
    }

    /**
     * Same main-thread hop and late sink read as onUidChanged, applied to smid values.
     */
    private void onSmidChanged(String smid){
        if (TextUtils.isEmpty(smid)) return;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                EventChannel.EventSink sink = mSmidEventSink;
                if (sink != null) {
                    sink.success(smid);
                }
            }
        });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The observer is removed first, so no new callbacks are posted while the channels are
        // torn down.
        AtomManager.getInstance().removeAtomObserver(mAtomObserver);
        channel.setMethodCallHandler(null);
        EventChannel uidChannel = this.mUidEventChannel;
        EventChannel smidChannel = this.mSmidEventChannel;
        if (uidChannel != null) {
            uidChannel.setStreamHandler(null);
        }

        if (smidChannel != null) {
            smidChannel.setStreamHandler(null);
        }
        // Clearing the sinks makes any Runnable already posted by onUidChanged or onSmidChanged
        // find null and send nothing.
        mUidEventSink = null;
        mSmidEventSink = null;
        mSmidEventChannel = null;
        mApplicationContext = null;
    }

    /**
     * Returns the stored context cast to Application. When the context is null, it calls
     * ActivityThread.currentApplication by reflection. It returns null if that call throws or
     * yields null.
     */
    private Application getApplication() {
        Context context = mApplicationContext;
        if (context != null) {
            return (Application) context;
        } else {
            // Fall back to the current application obtained from ActivityThread via reflection
            try {
                Method method = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                Application application = (Application) method.invoke(null);
                if (application != null) {
                    return application;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
