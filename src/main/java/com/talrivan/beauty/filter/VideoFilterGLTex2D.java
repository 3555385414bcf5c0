/*
 * Runs each camera frame, given as a GL 2D texture, through a native effects engine and passes the
 * resulting texture on to the Zego client. The frame path goes from onProcessCallback to
 * readPixels, which copies the texture into an RGBA buffer. That buffer is converted to NV21 for
 * EffectsNative.detect, and then EffectsNative.process renders the output texture, which is
 * mirrored for the front camera. The first frame, and any frame of a new size, first runs
 * onFirstRender to size the buffers and create the native handle. allocateAndStart must store the
 * client before frames arrive, and stopAndDeAllocate frees the handle, framebuffer and flipper and
 * re-arms first-frame setup. The license and asset-copy flags are static, so they are shared by
 * every instance in the process.
 */
package com.talrivan.beauty.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.YUVTools.YUVTools;
import com.quavatro.inke.effects.EffectsNative;
import com.zego.zegoavkit2.videofilter.ZegoVideoFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class VideoFilterGLTex2D extends ZegoVideoFilter {
    private static String LOG_TAG = "VideoFilterGLTex2D";
    public static final int PARAM_CODE_BEAUTY = 4003;
    public static final int PARAM_CODE_STICKER = 5003;

    // 需要水平镜像
    private TextureRotate textureFliper = null;
    // 视频帧数据回调
    private ZegoVideoFilter.Client _client = null;
    // APP 上下文
    private Context _appContext = null;
    // 用于判断是不是第一次渲染
    private boolean _isFirstRender = true;
    // Effect 的句柄
    private int _effectHandle = -1;
    /**
     * Zero means no framebuffer exists yet. It is created in onFirstRender, deleted in
     * stopAndDeAllocate, and used only to attach the input texture so glReadPixels can read it.
     */
    private int _detectFrameBufferHandle = 0;
    // 保持初始单位矩阵
    private float[] _effectMat4 = new float[16];
    /**
     * The three buffers are sized from the frame: buffer and bufferData hold width*height*4 RGBA
     * bytes, and bufferYUV holds width*height*3/2 NV21 bytes; for 640x480 that is 1,228,800 and
     * 460,800.
     */
    private byte[] bufferYUV = null;
    private byte[] bufferData = null;
    private ByteBuffer buffer = null;


    // 用于判断是否加载了 Effect 所需要的文件
    private static boolean _isEffectFilesLoadSucceed = false;
    /**
     * Once this is true, later constructors skip both the license check and the asset copy. After
     * a failed check it stays false, so each new instance checks again.
     */
    private static boolean _isPassedLicense = false;

    private Point mFaceCenter = new Point();

    // 检查 License, 并拷贝 Effect 所需要的文件
    public VideoFilterGLTex2D(Context context) {
        _appContext = context;
        if (!_isPassedLicense) {
            String signature = "YOUR_EFFECTS_LICENSE";
            int checkResult = EffectsNative.checkLicense(signature);
            if (checkResult != 0) {
                Log.e(LOG_TAG, "Error: Check Effects License, code is " + checkResult);
                _isPassedLicense = false;
            } else {
                if (!_isEffectFilesLoadSucceed) {
                    // Because &= does not short-circuit, all four copies are attempted even after
                    // one fails, and the flag ends true only if every copy succeeded.
                    // _isPassedLicense is set below whatever this result is, so later instances do
                    // not repeat the copy.
                    _isEffectFilesLoadSucceed = copyFileIfNeed(_appContext, "face_reshape_eagle.model");
                    _isEffectFilesLoadSucceed &= copyFileIfNeed(_appContext, "face_white.png");
                    _isEffectFilesLoadSucceed &= copyFileIfNeed(_appContext, "libgbdfbmjnfou_32.so");
                    _isEffectFilesLoadSucceed &= copyFileIfNeed(_appContext, "libgbdfefufdu98.so");
                }
                _isPassedLicense = true;
            }
        }
        // Kept as identity and handed to EffectsNative.process on every frame.
        Matrix.setIdentityM(_effectMat4, 0);
    }

    private OnEffectsNativeSetupListener mOnEffectsNativeSetupListener;

    /**
     * Must be set before the first frame reaches initEffect, because the listener is only called
     * when the native handle is created.
     */
    void setOnEffectsNativeSetupListener(OnEffectsNativeSetupListener onEffectsNativeSetupListener) {
        mOnEffectsNativeSetupListener = onEffectsNativeSetupListener;
    }

    // 输出 OpenGL 的错误
    public static boolean glCheckError(String string) {
        // glGetError reports one pending error flag per call, so only the first outstanding error
        // is logged and cleared here.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(LOG_TAG, string + ": glError 0x" + Integer.toHexString(error));
            return true;
        }
        return false;
    }

    /**
     * 返回资源文件的绝对路径
     *
     * @return 资源文件的绝对路径
     */
    public static String getResourcePath(Context context) {
        if (context != null) {
            return context.getExternalFilesDir(null).getAbsolutePath();
        }
        return null;
    }

    /**
     * 拷贝文件和文件夹
     */
    private static boolean copyFileOrDirFromAssets(Context context, String assetPath, String destinationPath) {
        try {
            if (assetPath == null || destinationPath == null || assetPath.isEmpty() || destinationPath.isEmpty())
                return false;
            // AssetManager.list returns the children of a folder and an empty array for a plain
            // file, and that difference decides between the two branches below.
            String[] list = context.getAssets().list(assetPath);
            File destinationFile = new File(destinationPath);
            // 是文件夹
            if (list.length > 0) {
                destinationFile.mkdirs();
                boolean copied = true;
                for (String item : list) {
                    // The loop keeps copying the remaining children after a failure, and the
                    // result is true only if every child copied.
                    copied &= copyFileOrDirFromAssets(
                            context,
                            assetPath + File.separator + item,
                            destinationPath + File.separator + item);
                }
                return copied;
            } else {
                // 是文件
                if (destinationFile.exists()) {
                    return true;
                }
                // Copied under a temporary name and renamed when complete, so an interrupted copy
                // never stands as the finished file.
                File tempFile = new File(destinationPath + ".tmp");
                try (InputStream inputStream = context.getAssets().open(assetPath);
                     FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                    byte[] bytes = new byte[1024];
                    int count;
                    while ((count = inputStream.read(bytes)) != -1) {
                        fileOutputStream.write(bytes, 0, count);
                    }
                    fileOutputStream.flush();
                }
                // The copy counts as done only when the rename succeeds. Any IOException or
                // asset-open failure falls through to the catch, which returns false.
                return tempFile.renameTo(destinationFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 拷贝单个文件和文件夹
     *
     * @param fileName 文件或文件夹的名字
     * @return 是否已经拷贝完成
     */
    public static boolean copyFileIfNeed(Context context, String fileName) {
        // The asset name doubles as the relative destination, so "face_white.png" lands at the
        // external files dir plus "/face_white.png", which is where initEffect points the
        // detector.
        String dst = getResourcePath(context);
        return copyFileOrDirFromAssets(
                context,
                fileName,
                dst + File.separator + fileName);
    }
    /**
     * 贴纸的图片资源加载
     *
     * @param path          贴纸图片的路径
     * @param stickerHandle OpenGL 中贴纸纹理 ID
     * @param usesMipMaps   贴纸是否使用 MipMap 技术
     */
    public void loadImageForSticker(String path, int stickerHandle, boolean usesMipMaps) {
        // This method's name is passed to EffectsNative.init together with this instance. It
        // uploads the decoded image into the given texture id, and usesMipMaps is only logged.
        Log.i(LOG_TAG, String.format("loadImageForSticker: imagePath = %s, textureid = %d, mipmap = %b",
                path, stickerHandle, usesMipMaps));
        try (FileInputStream fileInputStream = new FileInputStream(path)) {
            Bitmap bmp = BitmapFactory.decodeStream(fileInputStream);
            // The upload goes through texture unit 1, and unit 0 is made active again afterwards
            // so later GL code finds unit 0 active. If the bitmap fails to decode, the texture is
            // bound but nothing is uploaded.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, stickerHandle);
            if (bmp != null) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
                bmp.recycle();
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "VideoFilterGLTex2D::loadImageForSticker Failed: " + path);
        }
    }

    /**
     * 初始化 Effect 特效设置
     *
     * @param inputWidth   视频流的宽
     * @param inputHeight  视频流的高
     * @param context      用于获取资源路径和 assets 的上下文
     */
    private void initEffect(int inputWidth, int inputHeight, Context context) {
        Log.i(LOG_TAG,
                String.format("initEffect: _effectHandle = %d, width = %d, height = %d", _effectHandle, inputWidth, inputHeight));
        // A handle of -1 means no engine exists. When onFirstRender runs again for a new frame
        // size while a handle is live, this block is skipped and the engine keeps the size it was
        // created with.
        if (-1 == _effectHandle) {
            String docPath = getResourcePath(context);
            _effectHandle = EffectsNative.init(this, "loadImageForSticker", inputWidth, inputHeight, context.getAssets());

            EffectsNative.setOutput(_effectHandle, inputWidth, inputHeight, -1);
            // Detector files are looked up in the external files dir, where the constructor copied
            // the model.
            EffectsNative.initDetector(_effectHandle, docPath, EffectsNative.IKCV_INFER_MASK_FACEALIMENT, null);
            // The listener fires only after init, setOutput and initDetector, so applyParams
            // called from it finds a valid handle.
            if (mOnEffectsNativeSetupListener != null) {
                Log.i(LOG_TAG, "initEffect: call onEffectsNativeSetupListener.onSetup");
                mOnEffectsNativeSetupListener.onEffectsNativeSetup();
            }
        }
    }


    /**
     * Attaches the texture as color attachment 0 of the detect framebuffer and reads the whole
     * frame as RGBA. It then detaches the texture and rebinds the default framebuffer 0, so later
     * rendering is not redirected.
     */
    private void readPixels(int textureId, ByteBuffer buffer, int inputWidth, int inputHeight) {
        buffer.clear();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _detectFrameBufferHandle);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glReadPixels(0, 0, inputWidth, inputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, 0, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Resetting the position again makes the following buffer.get copy from byte 0.
        buffer.clear();
    }

    private void onFirstRender(int inputWidth, int inputHeight) {
        Log.i(LOG_TAG, String.format("onFirstRender: width = %d, height = %d", inputWidth, inputHeight));
        // The framebuffer is created once and reused across size changes; only the byte buffers
        // are reallocated.
        if (_detectFrameBufferHandle == 0) {
            int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            _detectFrameBufferHandle = frameBuffers[0];
        }
        // The buffers take their size from the frame. They are sized again when the frame size
        // changes, or after stopAndDeAllocate sets _isFirstRender back to true.
        buffer = ByteBuffer.allocate(inputWidth * inputHeight * 4);
        bufferData = new byte[buffer.capacity()];
        // NV21 holds a full-size Y plane plus interleaved VU at quarter resolution: for 640x480
        // that is 307,200 + 153,600 = 460,800 bytes.
        bufferYUV = new byte[inputHeight * inputWidth * 3 / 2];

        initEffect(inputWidth, inputHeight, _appContext);
        glCheckError("VideoFilterGLTex2D::onFirstRender");
        Log.e(LOG_TAG, "VideoFilterGLTex2D::onFirstRender");
    }


    @Override
    protected void allocateAndStart(Client client) {
        Log.e(LOG_TAG, "VideoFilterGLTex2D::allocateAndStart");
        // onProcessCallback and stopAndDeAllocate both call through this client.
        _client = client;
    }

    @Override
    protected void stopAndDeAllocate() {
        Log.e(LOG_TAG, "VideoFilterGLTex2D::stopAndDeAllocate");
        if (-1 != _effectHandle) {
            // 释放 Effect
            EffectsNative.uninit(_effectHandle);
            _effectHandle = -1;
        }
        if (_detectFrameBufferHandle != 0) {
            int[] frameBufferHandles = new int[]{_detectFrameBufferHandle};
            GLES20.glDeleteFramebuffers(1, frameBufferHandles, 0);
            _detectFrameBufferHandle = 0;
        }

        if (textureFliper != null) {
            textureFliper.release();
            textureFliper = null;
        }
        glCheckError("stopAndDeAllocate");
        // With _isFirstRender set back to true, the next frame reruns onFirstRender, and because
        // the handle is -1 again, initEffect creates a new engine.
        _client.destroy();
        _client = null;
        _isFirstRender = true;

    }

    @Override
    protected void onProcessCallback(int textureId, int width, int height, long timestamp_10ns) {
        // A zero dimension skips every allocation and effect step and forwards the frame
        // unchanged.
        if (width == 0 || height == 0) {
            Log.e(LOG_TAG, String.format("onProcessCallback: width = %d, height = %d", width, height));
            _client.onProcessCallback(textureId, width, height, timestamp_10ns);
            return;
        }
        synchronized (this) {
            int textureOutput = 0;
            // Without the copied assets textureOutput stays 0, so the input texture passes through
            // untouched.
            if (_appContext != null && _isEffectFilesLoadSucceed) {
                // On the first frame the _isFirstRender check short-circuits before bufferData is
                // read. Later, a size change triggers setup again: going from 640x480 (1,228,800)
                // to 1280x720 (3,686,400) no longer matches bufferData.length.
                if (_isFirstRender || bufferData.length != width * height * 4) {
                    onFirstRender(width, height);
                    if (textureFliper == null) {
                        textureFliper = new TextureRotate();
                    }
                    textureFliper.init(width, height, false, true, false);
                    _isFirstRender = false;
                }
                readPixels(textureId, buffer, width, height);
                buffer.get(bufferData, 0, bufferData.length);
                // The RGBA readback becomes NV21 in bufferYUV, which is the input that detect
                // receives.
                YUVTools.ARGBToNV21(bufferData, bufferYUV, width, height);
                EffectsNative.detect(_effectHandle, bufferYUV, width, height, 0, 0, 0, false, System.currentTimeMillis());
                // process takes the GL texture and the identity matrix and returns an output
                // texture id.
                textureOutput = EffectsNative.process(_effectHandle, textureId, _effectMat4, System.currentTimeMillis());
                glCheckError("VideoFilterGLTex2D::onProcessCallback");
            }
            // An id of 0 or less keeps the input texture as the frame sent on.
            if (textureOutput > 0) {
                textureId = textureOutput;
            }
            // Front-camera frames go through textureFliper, and render returns the id of the
            // flipped texture that is sent on instead.
            if(BeautyManager.getInstance().isUseFrontCamera()){
                // Without the effect the first render never ran, so the flipper is made here.
                if (textureFliper == null) {
                    textureFliper = new TextureRotate();
                    textureFliper.init(width, height, false, true, false);
                }
                textureId = textureFliper.render(textureId, 0);
            }
            _client.onProcessCallback(textureId, width, height, timestamp_10ns);
        }

    }

    /**
     * 对 Effect 的效果参数进行设置
     *
     * @param paramId  指定需要改变效果的处理类型
     * @param paramOn  开启效果状态
     * @param arParams 效果参数
     */
    public void applyParams(int paramId, boolean paramOn, String arParams) {
        Log.i(LOG_TAG, String.format("applyParams: _effectHandle = %d, type = %d, enable = %b, params = %s",
                _effectHandle, paramId, paramOn, arParams));
        // Effect 的句柄存在
        if (-1 != _effectHandle) {
            EffectsNative.applyEffectParam(_effectHandle, paramId, paramOn, arParams, 0);
        } else {
            Log.e(LOG_TAG, "Error: Effect handle is not created! Passed value: " + arParams);
        }
    }

    /**
     * Hands back the shared mFaceCenter instance, not a copy, and only when hasFace reports a
     * face.
     */
    public Point facePosition() {
        if (hasFace())
            return mFaceCenter;
        else
            return null;
    }

    public boolean hasFace() {
        return false;
    }

    //以下代码暂时不用实现

    @Override
    protected ByteBuffer getInputBuffer(int bufferIndex) {
        return null;
    }

    @Override
    protected int dequeueInputBuffer(int width, int height, int stride) {
        return 0;
    }

    @Override
    protected void queueInputBuffer(int bufferIndex, int width, int height, int stride, long timestamp_10ns) {
    }


    @Override
    protected int supportBufferType() {
        // Declares the synchronous GL 2D texture type, which matches the texture-based
        // onProcessCallback path this class implements.
        return BUFFER_TYPE_SYNC_GL_TEXTURE_2D;
    }

    @Override
    protected SurfaceTexture getSurfaceTexture() {
        return null;
    }
}
