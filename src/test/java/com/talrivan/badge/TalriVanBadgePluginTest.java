package com.talrivan.badge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TalriVanBadgePluginTest {
    private static final String CH = "com.talrivan.cupid/badge";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Bundle mSent;

    private DartSide attach(String launcher, boolean provider) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = launcher;
        home.activityInfo.name = launcher + ".Home";
        shadowOf(mApp.getPackageManager()).setResolveInfosForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), Collections.singletonList(home));
        if (provider) {
            ShadowContentResolver.registerProviderInternal("com.huawei.android.launcher.settings", new ContentProvider() {
                public Bundle call(String method, String arg, Bundle extras) {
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
        }
        FlutterEngine engine = new FlutterEngine(mApp, null, false, false);
        engine.getPlugins().add(new TalriVanBadgePlugin());
        return new DartSide(engine.getDartExecutor());
    }

    @Test
    public void updateBadgeCountGoesToHuaweiLauncher() {
        DartSide dart = attach("com.huawei.android.launcher", true);
        assertEquals(true, dart.call(CH, "updateBadgeCount", Collections.singletonMap("count", 5)).result);
        assertEquals(5, mSent.getInt("badgenumber"));
        assertEquals(mApp.getPackageName(), mSent.getString("package"));
        assertEquals("com.lanletro.app.LauncherActivity", mSent.getString("class"));
        assertEquals(false, dart.call(CH, "updateBadgeCount", Collections.emptyMap()).result);
        assertTrue(dart.call(CH, "clearBadge", null).notImplemented);
    }

    @Test
    public void noBadgeInterfaceAnswersFalse() {
        DartSide other = attach("com.android.launcher3", true);
        assertEquals(false, other.call(CH, "updateBadgeCount", Collections.singletonMap("count", 2)).result);
        assertNull(mSent);
        DartSide noProvider = attach("com.huawei.android.launcher", false);
        assertEquals(false, noProvider.call(CH, "updateBadgeCount", Collections.singletonMap("count", 2)).result);
    }
}
