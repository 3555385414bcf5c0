/*
 * Checks that when the effects licence is refused during BeautyManager setup, the error is logged,
 * the reshape model file is not written, and the filter still passes frames through unchanged. The
 * filter driver records each frame it receives back as texture, width, height and timestamp, which
 * the assertions compare.
 */
package com.talrivan.beauty.filter;

import static org.junit.Assert.*;

import android.app.Application;
import com.zego.zegoavkit2.videofilter.ZegoFilterDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoFilterGLTex2DTest {
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("VideoFilterGLTex2D").stream().anyMatch(i -> i.msg.contains(text));
    }

    @Test
    public void refusedLicencePassesFramesThrough() {
        Application app = RuntimeEnvironment.getApplication();
        // Front camera is off for the first frames, which must come back with their arguments
        // unchanged.
        BeautyManager.getInstance().setUseFrontCamera(false);
        BeautyManager.getInstance().setupWithContext(app);
        assertTrue(logged("Error: Check Effects License, code is -1"));
        assertFalse(new File(app.getExternalFilesDir(null), "face_reshape_eagle.model").exists());

        ZegoFilterDriver driver = new ZegoFilterDriver();
        VideoFilterGLTex2D filter = (VideoFilterGLTex2D) driver.start(0);
        driver.frame(7, 640, 480, 11L);
        // A zero-sized frame is still passed through as given.
        driver.frame(8, 0, 0, 12L);
        assertArrayEquals(new long[]{7, 640, 480, 11}, driver.frames().get(0));
        assertArrayEquals(new long[]{8, 0, 0, 12}, driver.frames().get(1));
        // 许可未通过时前置摄像头的帧也要镜像后送出
        BeautyManager.getInstance().setUseFrontCamera(true);
        driver.frame(9, 640, 480, 13L);
        // Only the timestamp is compared for the front-camera frame.
        assertEquals(13L, driver.frames().get(2)[3]);
        // Without an effect handle applyParams only logs an error that includes the passed value.
        filter.applyParams(VideoFilterGLTex2D.PARAM_CODE_BEAUTY, true, "{}");
        assertTrue(logged("Error: Effect handle is not created! Passed value: {}"));
        driver.stop();
        assertTrue(driver.destroyed());
    }
}
