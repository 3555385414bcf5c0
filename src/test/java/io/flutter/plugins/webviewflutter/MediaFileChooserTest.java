/*
 * Drives the file chooser of InKeH5Activity's WebView the way a file input in a page would. The
 * first request asks for storage and camera permissions; a denial shows a toast and answers the
 * page with null. A grant opens a chooser whose camera option writes to a provider Uri. answers
 * collects every value the page's callback receives, so its size shows how many times the page was
 * answered. pick returns the intent the activity started for the request, or null.
 */
package io.flutter.plugins.webviewflutter;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lanletro.app.R;
import com.lanletro.app.webview.InKeH5Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaFileChooserTest {
    /**
     * answer reports results in this order, with storage first and camera second.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh activity and an empty
     * answers list.
     */
    private final InKeH5Activity page = Robolectric.buildActivity(InKeH5Activity.class).setup().get();
    private final ShadowActivity s = shadowOf(page);

    /** 页面里的 file input：向页面的 WebChromeClient 要一个该类型的文件，返回打开的 Intent */
    private Intent pick(String type) {
        WebView web = page.findViewById(R.id.h5_web_view);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // Yields null when the request started no activity for a result.
        ShadowActivity.IntentForResult next = s.getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /** 系统权限页的回答，经 Activity 转给 onRequestPermissionsResult */
    private void answer(Intent request, int storage) {
        // Builds the result the system permission page would return: the storage outcome is chosen
        // by the caller, and camera is always granted.
        s.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{storage, PERMISSION_GRANTED}));
    }

    @Test
    public void permissionsThenChooserThenOneAnswer() throws Exception {
        Intent request = pick("image/*");
        // The first pick starts a permission request for exactly the two PERMS.
        assertArrayEquals(PERMS, s.getLastRequestedPermission().requestedPermissions);
        answer(request, PERMISSION_DENIED);
        assertEquals("请到系统设置开启存储卡读写权限", ShadowToast.getTextOfLatestToast());
        // After a denial no chooser is started.
        assertNull(s.getNextStartedActivityForResult());
        // The page is still answered, with null, so its input is not left waiting.
        assertNull(answers.get(0));

        request = pick("image/*");
        // Granting in the shadow too makes later permission checks agree with the result passed
        // in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        answer(request, PERMISSION_GRANTED);
        Intent chooser = s.getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The camera intent is the first of the chooser's extra options.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lanletro.app.flutter.image_provider", out.getAuthority());
        // 相机把照片写到该 Uri 对应的文件
        File shot = new File(Environment.getExternalStorageDirectory(), out.getLastPathSegment()).getCanonicalFile();
        assertTrue(shot.createNewFile());
        s.receiveResult(chooser, Activity.RESULT_OK, null);
        // The same result is delivered twice, yet only one answer is added (size 2 counts the
        // earlier null), so a request is answered at most once.
        s.receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(2, answers.size());
        // The photo file exists, so the answer is that file's Uri.
        assertEquals(Uri.fromFile(shot), answers.get(1)[0]);

        Intent video = pick("video/*");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // A video type starts front-camera video capture directly, with no chooser.
        assertTrue(video.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
        // Cancelling answers the page with null.
        s.receiveResult(video, Activity.RESULT_CANCELED, null);
        // Permissions are already granted, so this pick returns the chooser directly.
        chooser = pick("image/*");
        // Result data that names a missing file also gives a null answer.
        s.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(shot + ".gone"))));
        assertEquals(4, answers.size());
        assertNull(answers.get(2));
        assertNull(answers.get(3));
    }
}
