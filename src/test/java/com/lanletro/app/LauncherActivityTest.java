/*
 * Drives LauncherActivity under Robolectric to check its consent gate. A first launch shows a
 * dialog whose body text carries four clickable document titles. Back keys leave the dialog up.
 * The cancel button steps through three labels and then requests process exit with status 0, while
 * confirm stores agreement through PrivacyUtils, closes the dialog, starts MainActivity and
 * finishes the launcher. When agreement is already stored, no dialog appears and the incoming
 * action, data and extras are forwarded to MainActivity. Each title span opens InKeH5Activity on a
 * protocol URL, with a title bar showing the title without its enclosing marks.
 */
package com.lanletro.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanletro.app.utils.PrivacyUtils;
import com.lanletro.app.webview.InKeH5Activity;
import com.quavatro.ingkee.base.utils.GlobalContext;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The Robolectric application; its shadow records started activities, which the tests read
     * back with getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * GlobalContext is given the application before the activity is built. setup() drives create,
     * start and resume, so any consent dialog is already showing when this returns. The intent may
     * be null for a plain launch.
     */
    private LauncherActivity launch(Intent intent) {
        GlobalContext.setAppContext(app);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /**
     * Looks views up in the most recently shown dialog, so each call sees the consent dialog's
     * current state rather than a captured reference.
     */
    private TextView view(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * The consent body is cast to Spanned because the title links live in it as spans, not as
     * separate views.
     */
    private Spanned content() {
        return (Spanned) view(R.id.txt_content_header).getText();
    }

    @Test
    public void firstLaunchAsksConsentUntilAgreed() {
        LauncherActivity launcher = launch(null);
        assertEquals("用户协议与隐私政策", view(R.id.tv_title).getText().toString());
        // Four ClickableSpan title links are expected, and every ForegroundColorSpan in the text
        // must use the same color.
        assertEquals(4, content().getSpans(0, content().length(), ClickableSpan.class).length);
        for (ForegroundColorSpan span : content().getSpans(0, content().length(), ForegroundColorSpan.class)) {
            assertEquals(Color.parseColor("#FD6791"), span.getForegroundColor());
        }
        // A full back press, key down then key up, must not dismiss the dialog, so consent cannot
        // be skipped this way.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertEquals("不同意", view(R.id.btn_cancle).getText().toString());
        // The first refusal relabels the button and reveals text_repeat. The second hides
        // text_repeat again and relabels the button for the final step.
        view(R.id.btn_cancle).performClick();
        assertEquals("再想想", view(R.id.btn_cancle).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.text_repeat).getVisibility());
        view(R.id.btn_cancle).performClick();
        assertEquals("不同意并退出", view(R.id.btn_cancle).getText().toString());
        assertEquals(View.GONE, view(R.id.text_repeat).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Single-element array so the anonymous SecurityManager can record the exit status; -1
        // means exit was never requested.
        int[] exit = {-1};
        // checkExit throws so System.exit cannot end the test JVM. checkPermission is empty so
        // every other permission check passes while this manager is installed.
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException();
            }

            public void checkPermission(Permission perm) {
            }
        });
        // The SecurityException from checkExit is expected here; finally removes the manager so
        // later code runs without it.
        try {
            view(R.id.btn_cancle).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // Status 0 shows the third refusal asked to exit, and the stored consent is still unset.
        assertEquals(0, exit[0]);
        assertFalse(PrivacyUtils.isAgreed());

        // The dialog is still reachable because exit was blocked, so confirming afterwards shows
        // that consent is written on agree.
        view(R.id.btn_confirm).performClick();
        assertTrue(PrivacyUtils.isAgreed());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void consentGivenGoesStraightToMainWithIntent() {
        // GlobalContext is set here too, ahead of PrivacyUtils.setAgreed, because launch has not
        // run yet.
        GlobalContext.setAppContext(app);
        PrivacyUtils.setAgreed();
        // Action, data URI and a string extra are three separate things the forwarded intent must
        // carry.
        Intent in = new Intent("com.lanletro.OPEN", Uri.parse("lanletro://room/7")).putExtra("from", "push");
        assertTrue(launch(in).isFinishing());
        // On this path no dialog is shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), out.getComponent().getClassName());
        assertEquals("com.lanletro.OPEN", out.getAction());
        assertEquals(in.getData(), out.getData());
        assertEquals("push", out.getStringExtra("from"));
    }

    @Test
    public void eachTitleOpensItsDocument() {
        launch(null);
        Spanned text = content();
        // Each span is clicked in turn, and the started intent is fed to a fresh InKeH5Activity so
        // its WebView's last loaded URL and its title bar can be read.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            span.onClick(view(R.id.txt_content_header));
            InKeH5Activity page = Robolectric.buildActivity(InKeH5Activity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            String url = shadowOf((WebView) page.findViewById(R.id.h5_web_view)).getLastLoadedUrl();
            // The URL doubles as the assertion message, so a mismatch prints it.
            assertTrue(url, url.startsWith("https://h5.example/protocol/"));
            assertEquals(View.VISIBLE, page.findViewById(R.id.h5_title_bar).getVisibility());
            // 标题栏显示去掉书名号的文档名
            assertEquals(text.subSequence(text.getSpanStart(span) + 1, text.getSpanEnd(span) - 1).toString(),
                    ((TextView) page.findViewById(R.id.h5_title)).getText().toString());
        }
    }
}
