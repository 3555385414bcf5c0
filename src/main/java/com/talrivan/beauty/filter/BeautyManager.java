/*
 * Stores beauty and reshape values and a sticker path, and forwards each change as JSON to one
 * video filter that setupWithContext creates and registers with the video SDK. Before setup,
 * changes are only stored. Once the filter reports its effects ready, the stored values and
 * sticker are sent again.
 */
package com.talrivan.beauty.filter;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;
import com.zego.zegoavkit2.videofilter.ZegoExternalVideoFilter;
import com.zego.zegoavkit2.videofilter.ZegoVideoFilter;
import com.zego.zegoavkit2.videofilter.ZegoVideoFilterFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * 美颜管理：保存美颜/美型参数和贴纸，创建视频外部滤镜并把每次改动交给它
 */
public class BeautyManager {
    private static final String TAG = "BeautyManager";
    // 前 5 个是美颜参数，其余是美型参数
    private static final String[] KEYS = {"base", "smooth", "white", "pink", "redden", "faceThin", "eyeEnlarge",
            "foreHead", "noseThin", "mouth", "faceLittle", "chin", "faceNarrow", "cheek", "jaw"};
    /**
     * Index of the first reshape value; entries from here on go out as 0 while reshape is off.
     */
    private static final int RESHAPE_START = 5;

    /**
     * One value per KEYS entry, all 0 at start.
     */
    private final float[] mValues = new float[KEYS.length];
    private boolean mReshapeEnabled = true;
    /**
     * Only stored and read back; volatile because no lock guards it.
     */
    private volatile boolean mUseFrontCamera;
    private String mSticker;
    private VideoFilterGLTex2D mFilter;

    private static class Holder {
        private static final BeautyManager INSTANCE = new BeautyManager();
    }

    public static BeautyManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 创建滤镜并注册为视频 SDK 的外部滤镜；Effect 创建后补发已有的参数和贴纸
     */
    public synchronized void setupWithContext(Context context) {
        final VideoFilterGLTex2D filter = new VideoFilterGLTex2D(context.getApplicationContext());
        filter.setOnEffectsNativeSetupListener(new OnEffectsNativeSetupListener() {
            @Override
            public void onEffectsNativeSetup() {
                applyBeauty();
                applySticker();
            }
        });
        // Assigned before the factory is registered, so a setup callback from this filter sends
        // values to it.
        mFilter = filter;
        ZegoExternalVideoFilter.setVideoFilterFactory(new ZegoVideoFilterFactory() {
            @Override
            protected ZegoVideoFilter create() {
                return filter;
            }

            @Override
            protected void destroy(ZegoVideoFilter videoFilter) {
            }
        }, 0);
    }

    public BeautyManager setBeautyBase(float value) {
        // Setters return this for chaining, e.g. setBeautyBase(0.5f).setBeautySmooth(0.3f), and
        // each call sends the full set.
        return set(0, value);
    }

    public BeautyManager setBeautySmooth(float value) {
        return set(1, value);
    }

    public BeautyManager setBeautyWhite(float value) {
        return set(2, value);
    }

    public BeautyManager setBeautyPink(float value) {
        return set(3, value);
    }

    public BeautyManager setBeautyRedden(float value) {
        return set(4, value);
    }

    public BeautyManager setReshapeFaceThin(float value) {
        return set(5, value);
    }

    public BeautyManager setReshapeEyeEnlarge(float value) {
        return set(6, value);
    }

    public BeautyManager setReshapeForeHead(float value) {
        return set(7, value);
    }

    public BeautyManager setReshapeNoseThin(float value) {
        return set(8, value);
    }

    public BeautyManager setReshapeMouth(float value) {
        return set(9, value);
    }

    public BeautyManager setReshapeFaceLittle(float value) {
        return set(10, value);
    }

    public BeautyManager setReshapeChin(float value) {
        return set(11, value);
    }

    public BeautyManager setReshapeFaceNarrow(float value) {
        return set(12, value);
    }

    public BeautyManager setReshapeCheek(float value) {
        return set(13, value);
    }

    public BeautyManager setReshapeJaw(float value) {
        return set(14, value);
    }

    public synchronized void resetBeautyParams() {
        // Zeroes every value and sends them; the sticker and the reshape switch are kept.
        Arrays.fill(mValues, 0f);
        applyBeauty();
    }

    public synchronized void enableReshape(boolean enable) {
        // Stored values survive turning reshape off, so turning it back on restores them.
        mReshapeEnabled = enable;
        applyBeauty();
    }

    public synchronized void loadSticker(String path) {
        mSticker = path;
        applySticker();
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        mUseFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return mUseFrontCamera;
    }

    private synchronized BeautyManager set(int index, float value) {
        mValues[index] = value;
        applyBeauty();
        return this;
    }

    // 美型关闭时美型参数按 0 下发
    private synchronized void applyBeauty() {
        if (mFilter == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < KEYS.length; i++) {
                // Example: with reshape off and faceThin at 0.6, the JSON has "faceThin":0. put
                // throws only for NaN or infinite values, and then nothing is sent.
                params.put(KEYS[i], i >= RESHAPE_START && !mReshapeEnabled ? 0 : mValues[i]);
            }
        } catch (JSONException e) {
            IKLog.e(TAG, "applyBeauty: %s", e.toString());
            return;
        }
        mFilter.applyParams(VideoFilterGLTex2D.PARAM_CODE_BEAUTY, true, params.toString());
    }

    private synchronized void applySticker() {
        if (mFilter != null) {
            // The flag is false for a null or empty path; loadSticker(null) sends false with a
            // null path.
            mFilter.applyParams(VideoFilterGLTex2D.PARAM_CODE_STICKER, !TextUtils.isEmpty(mSticker), mSticker);
        }
    }
}
