/*
 * Cuts a time range out of a media source and re-encodes it into a new MPEG-4 output. trim() sets
 * up the extractors, codecs and muxer on the caller's thread, then posts GL setup, which ends by
 * calling startPipeline(). Audio is decoded to PCM and re-encoded on two handler threads. Video is
 * decoded onto a SurfaceTexture, drawn by a GL filter into the encoder's input surface, and
 * encoded on a third thread. The flags encoderReady, muxerStarted and frameAvailable order these
 * threads, so that all tracks are added before the muxer starts and audio is written only after it
 * starts. Each side nulls its encoder and calls releaseMuxer(), and the last one finalizes the
 * file.
 */
package com.lantetra.iRecord.transcode;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import com.lantetra.iRecord.gl.GlFilter;
import com.lantetra.iRecord.gl.SurfaceRenderer;
import com.lantetra.iRecord.util.TimestampedUri;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class ClipTrimmer {
    // codec dequeue timeout in microseconds
    private static final int DEQUEUE_TIMEOUT_US = 50 * 1000;

    /*****************************************************************************
     * public APIs
     * ---------------------------------------------------------------------------
     * trim() : the Entry point of this class.

     */
    public interface TrimListener {
        /**
         * Called on the GL thread once the video decoder has started, just before the pipeline is
         * posted.
         */
        default void onStart() {
        }
        /**
         * Called on the video thread from drainOutput with the frame's position inside [startUs,
         * endUs]; the value is not clamped to 0..100.
         */
        void onProgress(int percent);
        /**
         * Called from releaseMuxer on whichever codec thread finishes last.
         */
        void onSuccess();
        /**
         * Called on the caller's thread for a setup IOException, or from releaseMuxer when the
         * muxer cannot be stopped.
         */
        void onFailure();
    }
    private TrimListener listener;

    public void setListener(TrimListener listener) {
        this.listener = listener;
    }
    /**
     * Starts an asynchronous trim of [startUs, endUs] from src into a new output Uri and returns
     * at once. Work continues on the handler threads, and onSuccess reports completion. An
     * IOException during setup is printed and reported through onFailure.
     */
    public void trim(Context context, Uri src, long startUs, long endUs, int outWidth, int outHeight, float[] transformMatrix) {
        // The range is kept in fields because every pipeline thread reads it. An endUs of 0 is
        // replaced below by the audio track's duration, and only when an audio track is found.
        this.startUs = startUs;
        this.endUs = endUs;
        encoderReady = false;
        // A trimmer used again starts with no muxer tracks.
        muxerVideoTrack = -1;
        muxerAudioTrack = -1;
        // Each track gets its own extractor, so the audio and video threads read without sharing a
        // read position.
        videoExtractor = new MediaExtractor();
        audioExtractor = new MediaExtractor();

        try {
            // setSource prints its errors and does not throw, so a failed open does not reach the
            // catch below.
            setSource(context, videoExtractor, src);
            setSource(context, audioExtractor, src);

            // The output goes to a Uri built from src by TimestampedUri and opened for writing.
            Uri outUri = TimestampedUri.withTimestamp(src);
            ParcelFileDescriptor fd  = context.getContentResolver().openFileDescriptor(outUri, "w");
            MediaMuxer muxer;
            // From API 26 MediaMuxer accepts a FileDescriptor. Older versions write to a path in
            // external storage named after the output Uri's last segment.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                muxer = new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + outUri.getLastPathSegment();
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            this.muxer = muxer;
            this.muxerStarted = false;

            int rotationDegrees = 0;

            //set up audio and start decoder
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    //setup extractor
                    audioExtractor.selectTrack(i);
                    audioTrack = i;
                    if(startUs != 0) {
                        audioExtractor.seekTo(startUs, audioTrack);
                    }

                    // The decoder has no surface, so it gives PCM in ByteBuffers that the decode
                    // loop copies into the encoder.
                    audioDecoder = MediaCodec.createDecoderByType(mime);
                    audioDecoder.configure(format, null, null, 0);

                    // Defaults apply when the track omits a key: 44,100 Hz, 1 channel, 128,000
                    // bps.
                    int sampleRate = 44100;
                    if(format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }

                    int channelCount = 1;
                    if(format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }

                    int bitrate = 128000;
                    if(format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                        bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                    }
                    //setup encoder
                    audioEncoder = MediaCodec.createEncoderByType(mime);
                    MediaFormat encodeFormat = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
                    encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    encodeFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    // Each encoder input buffer must hold a whole decoded chunk, because
                    // feedEncoderInput copies the chunk in one put(); this asks for 102,400 bytes.
                    encodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100 * 1024);
                    audioEncoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);


                    //move the start point to startUs and set the points value
                    audioExtractor.seekTo(startUs, audioTrack);

                    // An endUs of 0 means "to the end": the audio track's duration, in µs, becomes
                    // the end of the range.
                    if(endUs == 0) {
                        this.endUs = format.getLong(MediaFormat.KEY_DURATION);
                    }

                    // Both audio codecs start here, before their loops are posted by
                    // startPipeline.
                    audioDecoder.start();
                    audioEncoder.start();
                    break;
                }
            }

            // Only the first video/ track is used.
            for(int i = 0; i < videoExtractor.getTrackCount(); i ++) {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String  mime = format.getString(MediaFormat.KEY_MIME);
                if(mime.startsWith("video/")) {
                    videoExtractor.selectTrack(i);
                    videoTrack = i;
                    if(startUs != 0) {
                        videoExtractor.seekTo(startUs, videoTrack);
                    }

                    // 16 bits per output pixel per second: for 1280x720 this is 921,600 × 16 =
                    // 14,745,600 bps.
                    int bitrate = outWidth * outHeight * 2 * 8;
                    MediaFormat encodeFormat = MediaFormat.createVideoFormat(mime, outWidth, outHeight);
                    encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    // A track that gives no frame rate is encoded at 30 fps.
                    encodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, format.containsKey(MediaFormat.KEY_FRAME_RATE) ?
                            format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30);
                    // With the surface color format the encoder takes frames through
                    // createInputSurface() rather than through input buffers.
                    encodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    // Requests one key frame every second.
                    encodeFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    rotationDegrees = format.containsKey(MediaFormat.KEY_ROTATION)? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
                    encodeFormat.setInteger(MediaFormat.KEY_ROTATION, rotationDegrees); //rotation degrees

                    // video encoder & decoder
                    videoEncoder = MediaCodec.createEncoderByType(mime);
                    videoEncoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    videoDecoder = MediaCodec.createDecoderByType(mime);

                    // opengl environment
                    glHandler.post(() -> {
                        Surface inputSurface = videoEncoder.createInputSurface();
                        videoEncoder.start();

                        frameAvailable = false;
                        renderer = new SurfaceRenderer();
                        // The renderer is set up on the encoder's input surface, so each
                        // swapBuffers() hands a drawn frame to the encoder.
                        renderer.setup(inputSurface);
                        filter = new GlFilter(transformMatrix);
                        filter.setOutputSize(outWidth, outHeight);

                        // The decoder renders into this texture, sized to the output, and the
                        // filter draws it with transformMatrix.
                        SurfaceTexture surfaceTexture = filter.createSurfaceTexture(outWidth, outHeight);
                        surfaceTexture.setDefaultBufferSize(outWidth, outHeight);
                        // Each frame the decoder releases with render=true ends here. It is drawn
                        // into the encoder's surface, then frameAvailable is set under frameLock
                        // to wake the video loop.
                        surfaceTexture.setOnFrameAvailableListener(surfaceTextureArg -> {
                            filter.draw();
                            renderer.swapBuffers();
                            synchronized (frameLock) {
                                frameAvailable = true;
                                frameLock.notifyAll();
                            }
                        });

                        Surface surface = new Surface(surfaceTexture);
                        // The decoder can only be configured once the SurfaceTexture exists, so
                        // this is done here on the GL thread instead of in trim().
                        videoDecoder.configure(format, surface, null, 0);
                        videoDecoder.start();

                        if(listener != null) {
                            listener.onStart();
                        }

                        // By this point trim() may already have returned; the pipeline starts from
                        // the GL thread.
                        startPipeline();
                    });

                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailure();
            }
        }
    }
    // MediaExtractor
    private MediaExtractor videoExtractor;
    private MediaExtractor audioExtractor;
    // MediaCodec
    private MediaCodec videoDecoder;
    private MediaCodec videoEncoder;
    private MediaCodec audioDecoder;
    private MediaCodec audioEncoder;
    //MediaMuxer
    private int muxerVideoTrack = -1;
    private int muxerAudioTrack = -1;
    private MediaMuxer muxer;
    //MediaTrackIndex
    private int videoTrack;
    private int audioTrack;
    /**
     * In µs. Samples outside the range are not written, and written samples are shifted by startUs
     * so the output starts near 0.
     */
    private long startUs = 0;
    private long endUs = 0;

    /**
     * Each thread runs one blocking loop from startPipeline. The GL thread runs the setup and
     * releases the renderer.
     */
    private HandlerThread videoThread;
    private Handler videoHandler;

    private HandlerThread glThread;
    private Handler glHandler;
    //OpenGL
    private SurfaceRenderer renderer;
    private GlFilter filter;


    /**
     * frameLock guards frameAvailable between the frame callback and the video loop. audioLock and
     * decodeLock are only used for timed 50 ms waits, so the waiting loops poll their flags.
     */
    private final Object frameLock = new Object();
    private final Object audioLock = new Object();
    private final Object decodeLock = new Object();
    private boolean frameAvailable = false;
    /**
     * muxerStarted lets the audio encode loop write, and encoderReady lets the video loop run.
     * Each is set on one thread and read on another.
     */
    private boolean muxerStarted = false;
    private boolean encoderReady = false;

    private HandlerThread audioDecodeThread;
    private Handler audioDecodeHandler;

    private HandlerThread audioEncodeThread;
    private Handler audioEncodeHandler;

    /**
     * A negative declared length means the length is unknown, so the whole descriptor is used;
     * otherwise only the declared byte range. The descriptor is closed in every case once
     * setDataSource returns or fails.
     */
    private void setSource(Context context, MediaExtractor extractor, Uri src) {
        AssetFileDescriptor assetFD = null;
        try {
            assetFD = context.getContentResolver().openAssetFileDescriptor(src, "r");
            if (assetFD == null) return;
            if (assetFD.getDeclaredLength() < 0) {
                extractor.setDataSource(assetFD.getFileDescriptor());
            } else {
                extractor.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getDeclaredLength());
            }
        } catch (SecurityException | IOException  e) {
            e.printStackTrace();
        } finally {
            try {
                if (assetFD != null) assetFD.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each trimmer starts its own four handler threads here, so trim() can post work right away.
     */
    public ClipTrimmer() {
        //video thread
        videoThread = new HandlerThread("VideoMediaCodec");
        videoThread.start();
        //video thread handler
        videoHandler = new Handler(videoThread.getLooper());

        glThread = new HandlerThread("OpenGL");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());

        audioDecodeThread = new HandlerThread("AudioDecoderMediaCodec");
        audioDecodeThread.start();
        audioDecodeHandler = new Handler(audioDecodeThread.getLooper());

        audioEncodeThread = new HandlerThread("AudioEncodeMediaCodec");
        audioEncodeThread.start();
        audioEncodeHandler = new Handler(audioEncodeThread.getLooper());
    }

    /**
     * MediaMuxer accepts addTrack only before start(). This is therefore called from drainOutput
     * after the video track is added, and the audio track was already added before the video loop
     * was allowed to run.
     */
    private synchronized void startMuxer() {
        muxerStarted = true;
        muxer.start();
    }

    /**
     * Called by both the video and audio threads after each nulls its encoder. Only the last one
     * to finish stops the muxer and calls onSuccess, or onFailure when the muxer cannot be stopped.
     * Nulling muxer makes any later call a no-op.
     */
    private synchronized void releaseMuxer() {
        // The first thread to finish still has the other encoder non-null and returns. Only the
        // second one goes on.
        if(audioEncoder != null || videoEncoder != null) {
            return;
        }

        if(muxer != null) {
            boolean finished = true;
            try {
                // If stop() throws, the muxer is still released and onFailure is reported instead
                // of onSuccess.
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                Log.e("释放muxer出现异常：", e.getMessage(), e);
                muxer.release();
                finished = false;
            }
            muxer = null;

            if(listener != null) {
                if (finished) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }
    }

    /**
     * Takes at most one encoded video buffer per call and writes it to muxerVideoTrack. The time
     * written comes from presentationUs, the decoder's frame time, and not from the encoder's
     * buffer.
     */
    private void drainOutput(MediaCodec encoder, MediaCodec.BufferInfo bufferInfo, long presentationUs) {
        int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
        if(outputBufferIndex >= 0) {
            ByteBuffer encodedData;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                encodedData = encoder.getOutputBuffer(outputBufferIndex);
            }else {
                encodedData = encoder.getOutputBuffers()[outputBufferIndex];
            }

            // Codec config data is not written as a sample; the muxer got it through the format
            // passed to addTrack.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
            }

            if (bufferInfo.size != 0) {

                // Example: with startUs 2,000,000 and endUs 12,000,000, a frame at 7,000,000 is
                // written at 5,000,000 and reports 50%.
                if ((presentationUs >= startUs && presentationUs <= endUs)) {
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);
                    bufferInfo.presentationTimeUs = presentationUs - startUs;
                    muxer.writeSampleData(muxerVideoTrack, encodedData, bufferInfo);
                }

                if(listener != null) {
                    int percent = (int) ((presentationUs - startUs) * 100.0F / (endUs - startUs));
                    listener.onProgress(percent);
                }
            }
            // Encoder output is bytes and not a surface, so it is released without rendering.
            encoder.releaseOutputBuffer(outputBufferIndex, false);
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The format change comes before the first encoded buffer. Adding the track and
            // starting the muxer here means writeSampleData above only runs on a started muxer.
            if(muxerVideoTrack == -1) {
                MediaFormat newFormat = encoder.getOutputFormat();
                //start the muxer
                muxerVideoTrack = muxer.addTrack(newFormat);
                startMuxer();
            }
        }
    }

    /**
     * Used for audio. At most one sample is queued per call, and nothing happens if no input
     * buffer frees up within 50 ms.
     */
    private void queueExtractorSample(MediaExtractor src, MediaCodec codec) {
        int inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        if (inputIndex >= 0) {
            int sampleSize = -1;
            long presentationTime = 0;
            ByteBuffer buf;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buf = codec.getInputBuffer(inputIndex);
            } else {
                buf = codec.getInputBuffers()[inputIndex];
            }
            presentationTime = src.getSampleTime();
            sampleSize = src.readSampleData(buf, 0);
            // advance() fails once the sample just read was the last one, so that sample goes out
            // with end-of-stream.
            if(src.advance()) {
                codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTime, 0);
            } else {
                if (sampleSize <= 0) {
                    // A failed read gives a negative size, which is queued as an empty
                    // end-of-stream buffer at time 0.
                    presentationTime = sampleSize = 0;
                }
                codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
    }

    /**
     * Copies decoded PCM from src's position to its limit into an encoder input buffer, forwarding
     * the sample time and the end-of-stream flag. Data larger than the input buffer makes put()
     * throw BufferOverflowException. It waits for a free input buffer, so no chunk is dropped.
     */
    private void feedEncoderInput(ByteBuffer src, MediaCodec codec, MediaCodec.BufferInfo bufferInfo) {
        int inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        // Busy-waits in 50 ms dequeue steps until an input buffer frees up.
        while (inputIndex < 0) {
            inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        }
        ByteBuffer inputBuffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputBuffer = codec.getInputBuffer(inputIndex);
        } else {
            inputBuffer = codec.getInputBuffers()[inputIndex];
        }
        inputBuffer.clear();
        // put() copies from src's position to its limit and moves src's position to the limit.
        inputBuffer.put(src);

        boolean isEnd = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        codec.queueInputBuffer(inputIndex, 0, src.limit(), bufferInfo.presentationTimeUs, isEnd ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    // returns 1 when a sample was queued, -1 at the end of the stream (the decoder is then given
    // end-of-stream), 0 when no input buffer was free
    private int queueDecoderInput(MediaExtractor extractor, MediaCodec codec) {
        int inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        if (inputIndex >= 0) {
            ByteBuffer buf;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buf = codec.getInputBuffer(inputIndex);
            } else {
                buf = codec.getInputBuffers()[inputIndex];
            }

            long presentationTime = extractor.getSampleTime();
            int sampleSize = extractor.readSampleData(buf, 0);
            // A sample is still queued when advance() fails but the last read returned data. The
            // method returns -1 only when nothing was read; the buffer then carries end-of-stream
            // at the last frame's time, so the decoder gives out the frames it still holds.
            if(extractor.advance() || sampleSize > 0) {
                codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTime, 0);
                return 1;
            }
            codec.queueInputBuffer(inputIndex, 0, 0, lastPresentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return -1;
        }
        return 0;
    }

    /**
     * Posts three loops: video decode-render-encode, audio decode and audio encode. Flags order
     * them. The audio encoder's format change adds its track and sets encoderReady. The video loop
     * then runs, adds its track and starts the muxer. muxerStarted then lets the encoded audio be
     * written.
     */
    private void startPipeline() {
        // Reset here because the flags may remain from an earlier run of the same trimmer.
        muxerStarted = false;
        // A recording made without sound has no audio track: the video alone goes to the muxer.
        encoderReady = audioEncoder == null;
        // Video loop: it can only run after encoderReady, then it decodes, waits for the GL
        // callback and drains the encoder.
        videoHandler.post(() -> {
            MediaCodec.BufferInfo decodeOutputInfo = new MediaCodec.BufferInfo();
            boolean inputEnded = false;

            for (;;) {
                // Polls every 50 ms until the audio track is in the muxer (or there is no audio).
                // This keeps the video addTrack and start() after the audio addTrack.
                if(!encoderReady) {
                    synchronized (decodeLock) {
                        try {
                            decodeLock.wait(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    continue;
                }

                // Each pass queues one extractor sample, renders at most one decoded frame and
                // drains at most one encoded buffer. Once the decoder has end-of-stream, passes only
                // take the frames it still holds.
                final int inputResult = inputEnded ? 1 : queueDecoderInput(videoExtractor, videoDecoder);
                if (inputResult == 1) {

                    int decoderOutputIndex = videoDecoder.dequeueOutputBuffer(decodeOutputInfo,
                            10000);
                    // No decoded frame within 10 ms: the next pass queues more input.
                    if (decoderOutputIndex < 0) {
                        continue;
                    }
                    // The decoder's timestamp is kept as the frame time used for trimming and
                    // muxing. Read only for a decoded buffer, and now: draining the encoder below
                    // reuses decodeOutputInfo.
                    lastPresentationTime = decodeOutputInfo.presentationTimeUs;
                    boolean decoderEnded = (decodeOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Rendering to the SurfaceTexture triggers the frame callback on the GL side.
                    videoDecoder.releaseOutputBuffer(decoderOutputIndex, true);


                    boolean available = false;
                    synchronized (frameLock) {
                        try {
                            // frameAvailable is read and cleared under the lock, so each callback
                            // is counted once. A callback that came before the wait is not lost,
                            // because the flag is already true.
                            frameLock.wait(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        available = frameAvailable;
                        frameAvailable = false;
                    }

                    if (available) {
                        drainOutput(videoEncoder, decodeOutputInfo, lastPresentationTime);
                    }

                    // Stops once a decoded frame is past endUs, or at the decoder's end of stream.
                    if(lastPresentationTime > endUs || decoderEnded) {
                        break;
                    }
                } else if (inputResult == -1) {
                    // Later passes skip queueDecoderInput and only take the frames the decoder
                    // still holds.
                    inputEnded = true;
                } else {
                    try {
                        // No input buffer was free: the loop waits 50 ms before the next try.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A surface-input encoder is given end-of-stream through this call and not through an
            // input buffer.
            videoEncoder.signalEndOfInputStream();
            // The encoder still holds the last frames: they are drained up to its end of stream.
            MediaCodec.BufferInfo drainInfo = new MediaCodec.BufferInfo();
            // drainOutput fills drainInfo, so the loop ends once the encoder reports
            // end-of-stream. Every buffer drained here gets lastPresentationTime as its time.
            while ((drainInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                drainOutput(videoEncoder, drainInfo, lastPresentationTime);
            }
            // The renderer is released on the GL thread, where it was set up.
            glHandler.post(() -> {
                renderer.release();
            });

            videoDecoder.stop();
            videoDecoder.release();
            videoDecoder = null;

            videoExtractor.release();
            videoExtractor = null;
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;

            // videoEncoder is null by now, so this call can finish the muxer if the audio side is
            // already done.
            releaseMuxer();
        });

        if (audioEncoder == null) {
            return;
        }
        // Audio decode loop: it queues one sample and handles at most one decoded chunk per pass.
        audioDecodeHandler.post(() -> {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            for(;;) {
                queueExtractorSample(audioExtractor, audioDecoder);

                int outputIndex = audioDecoder.dequeueOutputBuffer(bufferInfo, 10000);
                if(outputIndex >= 0 ) {
                    ByteBuffer outData;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        outData = audioDecoder.getOutputBuffer(outputIndex);
                    }else {
                        outData = audioDecoder.getOutputBuffers()[outputIndex];
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        // The seek can land before startUs; decoded chunks earlier than startUs
                        // are not given to the encoder.
                        if(bufferInfo.presentationTimeUs >= startUs) {
                            outData.position(bufferInfo.offset);
                            outData.limit(bufferInfo.offset + bufferInfo.size);
                            feedEncoderInput(outData, audioEncoder, bufferInfo);
                        }

                        //release the decoder output buffer
                        audioDecoder.releaseOutputBuffer(outputIndex, false);

                        // The chunk past endUs has already been fed to the encoder, which lets the
                        // encode loop reach a time past endUs as well.
                        if(bufferInfo.presentationTimeUs > endUs) {
                            break;
                        }
                    }
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            // Only the decoder side is released here; releaseMuxer waits on the encoders, so it is
            // not called.
            audioDecoder.stop();
            audioDecoder.release();

            audioExtractor.release();
            audioExtractor = null;

            audioDecoder = null;
        });

        // Audio encode loop: it writes encoded AAC once the muxer has started, and adds the audio
        // track on the format change.
        audioEncodeHandler.post(() -> {
            // Only a counter for the log line below.
            int inputIndex = 0;
            MediaCodec.BufferInfo encodeOutputInfo = new MediaCodec.BufferInfo();
            for(;;) {
                int outputBufferIndex = audioEncoder.dequeueOutputBuffer(encodeOutputInfo, 1000);
                if(outputBufferIndex >= 0) {
                    ByteBuffer encodedData;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        encodedData = audioEncoder.getOutputBuffer(outputBufferIndex);
                    }else {
                        encodedData = audioEncoder.getOutputBuffers()[outputBufferIndex];
                    }

                    if ((encodeOutputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encodeOutputInfo.size = 0;
                    }

                    if (encodeOutputInfo.size != 0) {
                        long presentationUs = encodeOutputInfo.presentationTimeUs;
                        if ((presentationUs >= startUs && presentationUs <= endUs)) {
                            // Encoded audio is written only to a running muxer: it waits for the
                            // video side to start it. The encoder gets its input meanwhile, since
                            // it may give its output format (the audio track) only after input.
                            while (!muxerStarted) {
                                synchronized (audioLock) {
                                    try {
                                        audioLock.wait(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            encodeOutputInfo.presentationTimeUs = presentationUs - startUs;
                            encodedData.position(encodeOutputInfo.offset);
                            encodedData.limit(encodeOutputInfo.offset + encodeOutputInfo.size);
                            muxer.writeSampleData(muxerAudioTrack, encodedData, encodeOutputInfo);
                        }
                        audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        // The first encoded buffer past endUs ends the loop, even if it came
                        // before end-of-stream.
                        if(presentationUs > endUs) {
                            break;
                        }
                    } else {
                        audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The video side adds its track only after encoderReady is set, so the audio
                    // track is added here while muxerVideoTrack is still -1.
                    if(muxerVideoTrack == -1) {
                        MediaFormat newFormat = audioEncoder.getOutputFormat();
                        muxerAudioTrack = muxer.addTrack(newFormat);
                        // Releases the video loop, which then adds the video track and starts the
                        // muxer.
                        encoderReady = true;
                    }
                } else {
                    // Any other negative result, such as no output within 1 ms, is only logged.
                    Log.i("VideoEncode", String.format(Locale.getDefault(), "inputIndex: %d [%d]", outputBufferIndex, inputIndex++));
                }

                if ((encodeOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }

            audioEncoder.stop();
            audioEncoder.release();
            audioEncoder= null;

            releaseMuxer();
        });
    }

    /**
     * Set by the video loop for each decoded frame. It is read by queueDecoderInput as the
     * end-of-stream time and by the final encoder drain.
     */
    private long lastPresentationTime;
}
