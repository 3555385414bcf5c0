/*
 * Runs the app under Robolectric from main, as if freshly installed. It starts the manifest's
 * Application and then LauncherActivity, and prints the text of the privacy dialog. With the
 * consent argument it also taps the confirm button, runs pending main-thread work, builds the page
 * that was started, and lists which known channels the cached Flutter engine answers.
 */
package com.lanletro.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanletro.app.LauncherActivity;
import com.lanletro.app.R;
import com.lanletro.app.flutter.FlutterEngineManager;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * 启动入口（不是测试）：像全新安装一样在 Robolectric 中启动应用（清单里的 Application，再启动 LauncherActivity），
 * 打印屏幕上的隐私弹窗；参数为 consent 时点击「同意」，再打印顶部页面和引擎此时应答的 Flutter 通道。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Channel names to probe. Only the names listed here can ever be reported.
     */
    private static final String[] CHANNELS = {
            "com.lanletro.app/host_lifecycle", "com.talrivan.cupid/account", "plugins.yitaorelian.com/webview",
            "com.talrivan.cupid/badge", "com.talrivan.cupid/beauty", "inke_atom", "inke_atom_channel_smid_generate",
            "inke_atom_channel_userid_change", "inke_data_analytics", "inke_aop_data_analytics", "nvwa_serviceinfo",
            "wt_funcation", "wtutils", "wt_ext_device", "wt_forbid_shot"};

    public static void main(String[] args) {
        // The flag is handed over through a system property, since JUnit constructs the test class
        // itself. "consent" sets it to "true", while no argument or any other word sets it to
        // "false".
        System.setProperty("lanletro.consent", String.valueOf(args.length > 0 && "consent".equals(args[0])));
        // Running through JUnitCore lets RobolectricTestRunner build the Android environment
        // before start runs.
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit code 0 when the run passed and 1 otherwise. The traces of any failures are printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // setup takes the activity through create, start and resume, so the dialog it shows
        // already exists when it is fetched next.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Screen: " + launcher.getClass().getSimpleName() + ", dialog showing: " + dialog.isShowing());
        print(dialog, R.id.tv_title, "title");
        print(dialog, R.id.txt_content_header, "text");
        print(dialog, R.id.text_repeat, "note");
        print(dialog, R.id.btn_confirm, "button");
        print(dialog, R.id.btn_cancle, "button");
        // Boolean.getBoolean is true only for the text "true", ignoring case, so without consent
        // the run stops after printing the dialog.
        if (!Boolean.getBoolean("lanletro.consent")) {
            return;
        }
        System.out.println("-- tap 同意");
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Idling the main looper runs the work the click posted, so any started activity is
        // recorded before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next started-activity intent off the shadow's queue; null means the click
        // started nothing.
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("Launcher finishing: " + launcher.isFinishing());
        if (next == null) {
            System.out.println("No page started");
            return;
        }
        // A target class name ending in MainActivity builds MainActivity; any other target
        // rebuilds LauncherActivity with the intent.
        Class<? extends Activity> page = next.getComponent().getClassName().endsWith("MainActivity")
                ? com.lanletro.app.MainActivity.class : LauncherActivity.class;
        Activity top = Robolectric.buildActivity(page, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Top page: " + top.getClass().getName());
        FlutterEngine engine = FlutterEngineManager.getInstance().getFlutterEngine();
        System.out.println("Flutter engine cached: " + (engine != null));
        if (engine != null) {
            for (String channel : CHANNELS) {
                // A channel is printed only when the engine's DartExecutor has a handler
                // registered for that name.
                if (engine.getDartExecutor().getMessageHandler(channel) != null) {
                    System.out.println("  answers channel " + channel);
                }
            }
        }
    }

    /**
     * Prints nothing when the view is missing, is not a TextView or is not visible. Buttons are
     * TextViews, so their labels print as well.
     */
    private static void print(Dialog dialog, int id, String what) {
        View view = dialog.findViewById(id);
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + what + ": " + ((TextView) view).getText());
        }
    }
}
