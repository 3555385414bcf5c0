/*
 * Draws an input texture through a passthrough shader into a framebuffer and texture that the
 * class owns, applying horizontal and vertical mirroring and an optional quarter turn by remapping
 * the quad's texture coordinates. init must run first on a thread with a current GL context; it
 * frees any earlier objects, then builds the interleaved vertex buffer, the program, the output
 * texture and the framebuffer. render draws one full-target strip per call and returns the same
 * output texture every time, so each call overwrites the previous result. After release, render
 * needs a fresh init.
 */
package com.talrivan.beauty.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 把纹理按设置翻转（垂直/水平镜像、旋转 90 度）画进自己的帧缓冲，返回帧缓冲上的纹理
 */
public class TextureRotate {
    private static final String VERTEX_SHADER = "attribute vec2 aPos;attribute vec2 aTex;varying vec2 vTex;"
            + "void main(){gl_Position=vec4(aPos,0.0,1.0);vTex=aTex;}";
    private static final String FRAGMENT_SHADER = "precision mediump float;varying vec2 vTex;uniform sampler2D uTex;"
            + "void main(){gl_FragColor=texture2D(uTex,vTex);}";

    private int mProgram;
    private int mFrameBuffer;
    private int mTexture;
    private int mWidth;
    private int mHeight;
    private FloatBuffer mVertices;

    public void init(int width, int height, boolean flipVertical, boolean flipHorizontal, boolean rotate90) {
        release();
        // A quarter turn swaps the output dimensions: a 720x1280 input gives a 1280x720 target.
        mWidth = rotate90 ? height : width;
        mHeight = rotate90 ? width : height;
        // Mirroring swaps which edge samples 0 and which samples 1: flipHorizontal gives l=1, r=0,
        // so the output's left edge reads the input's right edge.
        float l = flipHorizontal ? 1 : 0, r = 1 - l, b = flipVertical ? 1 : 0, t = 1 - b;
        // 顶点顺序：左下、右下、左上、右上
        float[] tex = {l, b, r, b, l, t, r, t};
        if (rotate90) {
            // Each corner takes the coordinates of its neighbour: BL gets the old BR, BR the old
            // TR, TL the old BL and TR the old TL. With no flips, BL becomes (1,0) and BR becomes
            // (1,1), so the output's bottom edge runs up the input's right edge.
            tex = new float[]{tex[2], tex[3], tex[6], tex[7], tex[0], tex[1], tex[4], tex[5]};
        }
        float[] pos = {-1, -1, 1, -1, -1, 1, 1, 1};
        // Four vertices, each with two position floats and two texture floats, make 16 floats of 4
        // bytes; the interleaving gives render its 16-byte stride.
        mVertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < 4; i++) {
            mVertices.put(pos, i * 2, 2).put(tex, i * 2, 2);
        }
        mProgram = GLES20.glCreateProgram();
        int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(mProgram, vertex);
        GLES20.glAttachShader(mProgram, fragment);
        GLES20.glLinkProgram(mProgram);
        // Deleting after link only flags the shaders, and GL frees them together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        // Null data allocates empty RGBA storage at the output size, which the framebuffer then
        // draws into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture, 0);
        // The default framebuffer and texture bindings are restored, so init leaves no bindings
        // behind for the caller.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * @param texture 输入纹理
     * @param unit    采样用的纹理单元（0 即 GL_TEXTURE0）
     * @return 翻转后的纹理
     */
    public int render(int texture, int unit) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        // The viewport stays at the output size after return, so callers that draw to other
        // targets must set their own.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler reads from the unit the input was bound to; for example, unit 1 means
        // GL_TEXTURE1.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), unit);
        int aPos = GLES20.glGetAttribLocation(mProgram, "aPos");
        int aTex = GLES20.glGetAttribLocation(mProgram, "aTex");
        // Both attribute pointers read the same buffer: aPos starts at float 0 and aTex at float 2
        // (8 bytes in), each with a 16-byte stride.
        mVertices.position(0);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 16, mVertices);
        mVertices.position(2);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 16, mVertices);
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glEnableVertexAttribArray(aTex);
        // Four vertices in strip order BL, BR, TL, TR form two triangles that cover the whole
        // target.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPos);
        GLES20.glDisableVertexAttribArray(aTex);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mTexture;
    }

    public void release() {
        // A nonzero program id shows that init ran, so a second release, or one before init, does
        // nothing; zeroing the ids keeps it that way.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuffer}, 0);
            mProgram = mTexture = mFrameBuffer = 0;
        }
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
