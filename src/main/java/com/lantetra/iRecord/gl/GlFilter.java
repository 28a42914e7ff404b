/*
 * Renders camera or screen frames from an external OES texture through a small GLES 2.0 program.
 * The call order is: construct with the quad's texture coordinates, call createSurfaceTexture on
 * the GL thread to make the texture, program and SurfaceTexture, call setOutputSize, then call
 * draw once per frame. Each draw latches the newest frame, takes its transform matrix and draws a
 * triangle strip over the viewport. All methods share textureId, program and surfaceTexture, so
 * draw fails if createSurfaceTexture has not run.
 */
package com.lantetra.iRecord.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the frames of a SurfaceTexture (an external OES texture) as a full-viewport quad. Create
 * and use it on the thread whose EGL context is current.
 */
public class GlFilter {
    /**
     * The position is passed through unchanged; the texture coordinate is multiplied by the
     * SurfaceTexture's transform so frame orientation and cropping are applied.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";
    /**
     * Sampling an external texture needs the OES extension and the samplerExternalOES type; a
     * plain sampler2D cannot read it.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private final FloatBuffer positions;
    private final FloatBuffer textureCoords;
    /**
     * Refilled on every draw from the latched frame.
     */
    private final float[] texMatrix = new float[16];
    /**
     * Both are zero until setOutputSize runs, and a 0 x 0 viewport draws nothing.
     */
    private int width;
    private int height;
    private int program;
    private int textureId;
    private SurfaceTexture surfaceTexture;

    /**
     * textureCoords holds the (s, t) pairs of the quad's 4 vertices in triangle-strip order. Each
     * vertex is placed at the matching corner of clip space, (2s - 1, 2t - 1).
     */
    public GlFilter(float[] textureCoords) {
        // The coordinates {0,0, 1,0, 0,1, 1,1} give the positions {-1,-1, 1,-1, -1,1, 1,1}, which
        // is the whole clip space.
        float[] pos = new float[textureCoords.length];
        for (int i = 0; i < pos.length; i++) {
            pos[i] = textureCoords[i] * 2f - 1f;
        }
        this.positions = toBuffer(pos);
        this.textureCoords = toBuffer(textureCoords);
    }

    /** Sets the viewport size used by draw(). */
    public void setOutputSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Creates the external texture and shader program and returns a SurfaceTexture on them. */
    public SurfaceTexture createSurfaceTexture(int w, int h) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
        // Linear min and mag filtering are set because external textures have no mipmaps.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        // A failed link throws with the program log, before any SurfaceTexture is created.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("link failed: " + GLES20.glGetProgramInfoLog(program));
        }

        surfaceTexture = new SurfaceTexture(textureId);
        // Fixes the buffer size producers write at, so frames arrive at w x h.
        surfaceTexture.setDefaultBufferSize(w, h);
        return surfaceTexture;
    }

    /** Latches the latest frame and draws it over the whole viewport. */
    public void draw() {
        // Needs the EGL context current on this thread; it must come before getTransformMatrix,
        // whose matrix belongs to the frame just latched.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);

        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Sampler unit 0 matches the GL_TEXTURE0 activated above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);

        int aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        int aTextureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(aPosition);
        // Two floats per vertex, tightly packed, so a stride of 0 is used.
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(aTextureCoord);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false, 0, textureCoords);

        // Vertex count is floats / 2: eight coordinates draw four vertices, two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, positions.capacity() / 2);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile deletes the shader and throws with its log, so no broken shader is
        // attached.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader compile failed: " + log);
        }
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // GL reads the data outside the Java heap, so a direct buffer in native byte order is
        // needed, at 4 bytes per float; position(0) makes GL read from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
