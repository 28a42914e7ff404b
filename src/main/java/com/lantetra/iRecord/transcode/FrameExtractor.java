/*
 * Reads a video's width, height and duration with MediaExtractor when constructed. extractFrames
 * then takes evenly spaced frames with MediaMetadataRetriever, scales and rotates each one, and
 * passes it to a listener with its index. release() frees only the extractor; the retriever is
 * released at the end of each extractFrames call.
 */
package com.lantetra.iRecord.transcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.lantetra.iRecord.util.ImageUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class FrameExtractor {
    public interface FrameListener {
        void onFrame(int index, Bitmap bitmap);
    }

    private MediaExtractor extractor;
    private MediaFormat videoFormat = null;
    /**
     * In milliseconds: the track's duration in µs divided by 1000.
     */
    private long durationMs = 0;
    private int width = 0;
    private int height = 0;
    private Uri uri;

    /**
     * An IOException is printed and the fields keep their defaults: zero size and duration, and
     * videoFormat null unless a track was read.
     */
    public FrameExtractor(Context context, Uri uri) {
        try {
            extractor = new MediaExtractor();
            Map<String, String> header = new HashMap<String, String>();
            extractor.setDataSource(context, uri, header);

            this.uri = uri;
            this.context = context;
            // The first video/ track is selected, and its duration and size are stored.
            for (int i = 0; i < extractor.getTrackCount(); i ++) {
                MediaFormat format = extractor.getTrackFormat(i);
                videoFormat = format;
                String  mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    durationMs = format.getLong(MediaFormat.KEY_DURATION)/1000;
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Safe to call twice: the extractor is nulled after release.
     */
    public void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    public long getDuration() {
        return durationMs;
    }

    private Context context;

    /**
     * Lombok's SneakyThrows rethrows checked exceptions from the retriever without declaring them.
     */
    @SneakyThrows
    public void extractFrames(int framesNumber, int targetW, int targetH, FrameListener listener) {
        // A source that could not be read has no video format, and so no frames.
        if (videoFormat == null) {
            return;
        }
        int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int rotation = videoFormat.containsKey(MediaFormat.KEY_ROTATION) ?
                videoFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;

        // Frames are taken at multiples of intval, framesNumber of them. 10,000 ms with 8 frames
        // gives 1250 and indexes 0..7. 10,000 with 3 gives 3333 and frames at 0, 3333 and 6666.
        long intval = durationMs / framesNumber;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            for (long t = 0; t < intval * framesNumber; t += intval) {
                // The retriever takes µs, so the millisecond time is multiplied by 1000.
                Bitmap bm = retriever.getFrameAtTime(t * 1000);
                // -1 in either target keeps a quarter of the source size: 1920x1080 gives 480x270.
                if (targetW != -1 && targetH != -1) {
                    bm = Bitmap.createScaledBitmap(bm, targetW, targetH, true);
                } else {
                    bm = Bitmap.createScaledBitmap(bm, width / 4, height / 4, true);
                }
                // Rotation comes after scaling, so the target size is the size before rotation.
                if(rotation != 0) {
                    bm = ImageUtils.rotateBitmap(bm, rotation);
                }
                if(listener != null) {
                    listener.onFrame((int) (t / intval), bm);
                }
            }
        } finally {
            retriever.release();
        }
    }

}
