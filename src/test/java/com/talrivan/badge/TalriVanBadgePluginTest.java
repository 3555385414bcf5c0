/*
 * Tests updateBadgeCount on TalriVanBadgePlugin's com.talrivan.cupid/badge channel. update makes
 * the given package the only home-screen launcher and registers a content provider at the HUAWEI
 * settings authority. That provider records the extras of a change_badge call, or throws
 * SecurityException while mRefuse is set. With the HUAWEI launcher, a count reaches the provider
 * as badgenumber together with the LauncherActivity class name, and the call answers true. A
 * missing count, another launcher or a refusing provider each answer false, and clearBadge is not
 * implemented.
 */
package com.talrivan.badge;

import static java.util.Collections.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class TalriVanBadgePluginTest {
    /**
     * Launcher package whose settings authority gets the recording provider.
     */
    private static final String HUAWEI = "com.huawei.android.launcher";
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Extras of the last change_badge call; stays null if the provider was never called that way.
     */
    private Bundle mSent;
    /**
     * While true, the provider rejects every call.
     */
    private boolean mRefuse;
    private DartSide mDart;

    /**
     * Each call builds a new engine and plugin, so the answer depends only on the launcher and
     * provider state set here.
     */
    private Object update(String launcher, Object args) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = launcher;
        // The home intent resolves to a single activity in the given package, which decides the
        // launcher the plugin sees.
        shadowOf(mApp.getPackageManager()).setResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), singletonList(home));
        // The provider is registered at HUAWEI plus .settings every time, even when another
        // launcher is active, so a false answer for another launcher comes from launcher
        // detection, not from a missing provider.
        ShadowContentResolver.registerProviderInternal(HUAWEI + ".settings", new ContentProvider() {
            public Bundle call(String method, String arg, Bundle extras) {
                if (mRefuse) throw new SecurityException("no badge permission");
                if (method.equals("change_badge")) mSent = extras;
                return null;
            }
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        FlutterEngine engine = new FlutterEngine(mApp, null, false, false);
        engine.getPlugins().add(new TalriVanBadgePlugin());
        mDart = new DartSide(engine.getDartExecutor());
        return mDart.call("com.talrivan.cupid/badge", "updateBadgeCount", args).result;
    }

    @Test
    public void updateBadgeCountGoesToHuaweiLauncher() {
        assertEquals(true, update(HUAWEI, singletonMap("count", 5)));
        assertEquals(5, mSent.getInt("badgenumber"));
        assertEquals("com.lanletro.app.LauncherActivity", mSent.getString("class"));
        // Without a count argument the call answers false.
        assertEquals(false, update(HUAWEI, emptyMap()));
        assertTrue(mDart.call("com.talrivan.cupid/badge", "clearBadge", null).notImplemented);
    }

    @Test
    public void noBadgeInterfaceAnswersFalse() {
        // With another launcher the provider is never called.
        assertEquals(false, update("com.android.launcher3", singletonMap("count", 2)));
        assertNull(mSent);
        mRefuse = true;
        // The provider throws SecurityException, and the plugin answers false instead of failing.
        assertEquals(false, update(HUAWEI, singletonMap("count", 2)));
    }
}
