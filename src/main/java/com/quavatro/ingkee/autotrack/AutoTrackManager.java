/*
 * Keeps one process-wide tracker that sends app start, app end and heartbeat events through
 * Trackers, each tagged with the app's eid prefix. initAutoTrack must run first: it stores the
 * context and prefix, loads install state, sends a start event if the app is in the foreground,
 * hooks the behavior monitor so each foreground or background switch sends start or end plus a
 * heartbeat, and on the UI thread reads the user agent before starting a one-minute heartbeat
 * timer. refreshAutoTrackConfig sends an extra heartbeat when the tracker uid changes.
 */
package com.quavatro.ingkee.autotrack;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.autotrack.model.TrackAppEnd;
import com.quavatro.ingkee.autotrack.model.TrackAppStart;
import com.quavatro.ingkee.autotrack.model.TrackHeartBeat;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.impl.NewBehaviorMonitorImpl;
import com.quavatro.ingkee.autotrack.utils.AppUtils;
import com.quavatro.ingkee.autotrack.utils.AtomChangObserver;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;
import com.quavatro.ingkee.autotrack.utils.CpuUtils;
import com.quavatro.ingkee.autotrack.utils.InstallStateHelper;
import com.quavatro.ingkee.autotrack.utils.MainThreadUtils;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;

import java.util.Timer;
import java.util.TimerTask;

public class AutoTrackManager {
    private static final String TAG = "AutoTrackManager";
    /**
     * Set only at the end of initAutoTrack; volatile because refreshAutoTrackConfig reads it
     * without holding the lock.
     */
    private volatile boolean initFlag = false;
    private Timer mHeartBeatTimer;
    private volatile Context mContext;
    private BehaviorMonitor mBehaviorMonitor;
    private InstallStateHelper installStateHelper;
    /**
     * Last uid seen by refreshAutoTrackConfig; starts empty, so the first non-empty uid triggers a
     * heartbeat.
     */
    private String mUid = "";
    /**
     * Loaded at init and cleared by the first start event, so only one event reports first_start
     * "1".
     */
    private boolean isFirstInstall = true;
    /**
     * True until this process sends its first start event, which reports mod "0"; later starts
     * report "1".
     */
    private boolean isColdLauncher = true;
    /**
     * Filled by initUa on the UI thread and read by every automatic heartbeat.
     */
    private String userAgent="";
    private String bizId = "";


    /**
     * The instance is created when getInstance first loads this class, and class initialization
     * makes that happen once even across threads.
     */
    private static class Holder {
        private static final AutoTrackManager INSTANCE = new AutoTrackManager();
    }

    public static AutoTrackManager getInstance() {
        return Holder.INSTANCE;
    }

    private AutoTrackManager() {
    }

    /**
     * 初始化自采集数据(全局只需调用一次)
     *
     * @param context
     */
    public synchronized void initAutoTrack(Context context, AutoTrackConfig ruleConfig) {
        initAutoTrack(context);
    }

    public synchronized void initAutoTrack(Context context) {
        // A null context returns with initFlag still false, so a later call can initialize.
        if (context == null) return;
        if (initFlag) {
            AutoTrackLogger.w("You have initialized ikautotrack!");
            return;
        }
        // The application context is kept rather than the caller's, so a passed Activity is not
        // held by the singleton.
        mContext = context.getApplicationContext();
        // Set before any start, end or heartbeat event is sent, as each one carries it.
        bizId = AppIdMeta.obtainFrom(context).eidPrefix;

        installStateHelper = new InstallStateHelper(context);
        // Read before any start event, because sendStartTrack clears this flag and calls
        // markInstalled.
        isFirstInstall = installStateHelper.isFirstInstall();

        mBehaviorMonitor = new NewBehaviorMonitorImpl();

        // If the tracker's ActivityHelper reports background, no start is sent here; the monitor's
        // first foreground switch sends it instead, still with mod "0".
        if (!(ActivityHelper.getInstance().isBackground()) ) {
                sendStartTrack(true);
        }

        startBehaviorMonitor();

        // initUa runs before startHeartBeat in one UI-thread task, so the first heartbeat, fired
        // at once by the timer, already carries the user agent.
        MainThreadUtils.runOnUiThread(() -> {
            initUa(context);
            startHeartBeat();
        });

        initFlag = true;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 外部配置更新之后，需要调用此方法
     *
     * @param ruleConfig
     */
    public void refreshAutoTrackConfig(AutoTrackConfig ruleConfig) {
        refreshAutoTrackConfig();
    }

    public void refreshAutoTrackConfig() {
        // Retries initialization only when a context was stored but init has not finished.
        if (!initFlag && mContext != null) {
            initAutoTrack(mContext);
        }
        if (initFlag) {
            String uid = "";
            TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
            if (trackerConfig != null) {
                uid = trackerConfig.getUid();
            }
            // Example: mUid "" and config uid "42" send one heartbeat and store "42"; a later
            // refresh with "42" sends nothing. This heartbeat carries no user agent or CPU flag
            // and is_auto false.
            if (!TextUtils.equals(mUid, uid)) {
                //上报心跳埋点
                TrackHeartBeat p = new TrackHeartBeat();
                p.time = String.valueOf(System.currentTimeMillis());
                String eid = AutoTrackConstants.MD_EID_HEART_BEAT;
                Trackers.getInstance().sendTrackData(p, bizId, eid, "batch", true);
                mUid = uid;
            }
        }
    }

    /**
     * 心跳
     */
    private void startHeartBeat() {
        // Keeps the timer and atom observer from being set up twice.
        if (mHeartBeatTimer != null) {
            AutoTrackLogger.e("HeartBeat already started!");
            return;
        }
        //监听Atom信息变化
        AtomManager.getInstance().addAtomObserver(new AtomChangObserver(() -> {
                    sendHeartBeat(true);
                })
        );
        // 上报心跳
        mHeartBeatTimer = new Timer();
        // Delay 0 and period 60000 ms: one heartbeat at once, then one per minute on the Timer's
        // own background thread.
        mHeartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartBeat(true);
            }
        }, 0, 60000);
    }
    /**
     * The public forms of heartbeat, start and end send is_auto false; lifecycle and timer
     * triggers send true.
     */
    public void sendHeartBeat(){
        sendHeartBeat(false);
    }

    private void sendHeartBeat(boolean is_auto) {
        //上报心跳埋点
        TrackHeartBeat p = new TrackHeartBeat();
        p.time = String.valueOf(System.currentTimeMillis());
        p.user_agent = userAgent;
        p.is64bit = CpuUtils.is64bitCPU() ? "1" : "0";
        p.is_auto = is_auto;
        String eid = AutoTrackConstants.MD_EID_HEART_BEAT;
        Trackers.getInstance().sendTrackData(p, bizId, eid, "batch", true);
    }

    /**
     * 启动监听
     */
    private void startBehaviorMonitor() {
        if (mBehaviorMonitor == null) {
            AutoTrackLogger.e("BehaviorMonitor has not been inited!");
        }else{
            AutoTrackLogger.i("startBehaviorMonitor");
        }
        // On background an end event is sent, on foreground a start event, and a heartbeat follows
        // either switch.
        mBehaviorMonitor.startMonitor(new BehaviorMonitor.AppBackgroundListener() {
            @Override
            public void onAppBackground(boolean background) {
                //进入前后台都上报一条心跳
                if (background) {
                    sendEndTrack(true);
                } else {
                    AutoTrackLogger.i("onAppForeground");
                    sendStartTrack(true);
                }
                sendHeartBeat(true);
            }
        });
    }

    public void sendEndTrack() {
        sendEndTrack(false);
    }

    private void sendEndTrack(boolean is_auto) {
        AutoTrackLogger.i("onAppBackground");
        //应用退到后台上报退出埋点
        TrackAppEnd b = new TrackAppEnd();
        b.end_time = String.valueOf(System.currentTimeMillis());
        b.is_auto = is_auto;
        String eid = AutoTrackConstants.MD_EID_END;
        Trackers.getInstance().sendTrackData(b, bizId, eid, "batch", true);
    }

    public void sendStartTrack() {

        sendStartTrack(false);
    }

    private void sendStartTrack(boolean is_auto) {

        //应用进入前台上报进入埋点
        TrackAppStart b = new TrackAppStart();
        b.start_time = String.valueOf(System.currentTimeMillis());
        // installStateHelper is null when a start is sent before init, so only the in-memory flag
        // is cleared then.
        if (isFirstInstall) {
            b.first_start = "1";
            isFirstInstall = false;
            if (installStateHelper != null) {
                installStateHelper.markInstalled();
            }
        } else {
            b.first_start = "0";
        }
        // Example: launch gives mod "0"; going to background and back gives mod "1" on the next
        // start.
        if (isColdLauncher) {
            b.mod = "0";
            isColdLauncher = false;
        } else {
            b.mod = "1";
        }
        b.is_auto = is_auto;
        String eid = AutoTrackConstants.MD_EID_START;
        Trackers.getInstance().sendTrackData(b, bizId, eid, "batch", true);
    }

    private void initUa(Context context) {
        // Only the main process queries WebView; other processes use the fallbacks below.
        if (AppUtils.isMainProcess(context)) {
            try {
                // API 17 and later give a static default; older levels read it from a temporary
                // WebView destroyed afterwards.
                if (Build.VERSION.SDK_INT >= 17) {
                    userAgent = WebSettings.getDefaultUserAgent(context);
                } else {
                    WebView webview;
                    webview = new WebView(context.getApplicationContext());
                    WebSettings settings = webview.getSettings();
                    if (settings != null) {
                        userAgent = settings.getUserAgentString();
                    }
                    webview.destroy();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Fallback order: WebView agent, then the http.agent property, then an empty string, so
        // userAgent is never null.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = System.getProperty("http.agent");
        }
        if (userAgent == null) {
            userAgent = "";
        }
    }
}
