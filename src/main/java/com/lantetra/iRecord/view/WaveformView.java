/*
 * Draws a timeline strip for a media file with four layers: a row of thumbnails stretched into
 * equal slots, a dim overlay on pixel columns outside the start-to-end selection, a playback line,
 * and two dashed selection borders. Nothing past the base view is drawn until setDuration sets a
 * nonzero duration. That call sizes a zero-filled sample array with one entry per usable pixel
 * column, and onDraw builds its heights from this array when it first needs them. Times and pixels
 * convert linearly through duration and usable width, and start, end, offset and playbackPos are
 * all pixel columns. Nothing in this class adds to the bitmaps map: it is exposed through
 * getBitmaps and read by slot index in onDraw.
 */
package com.lantetra.iRecord.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.lantetra.apps.irecord.R;

import java.io.IOException;
import java.util.concurrent.Executors;

public class WaveformView extends View {
    private int channel;
    private Paint gridLinePaint;
    private Paint selectedPaint;
    private Paint unselectedPaint;
    private Paint unselectedOverlayPaint;
    private Paint borderPaint;
    private Paint playbackPaint;
    private Paint timecodePaint;
    private Rect srcRect;
    private RectF destRect;
    private int[] widths;
    /**
     * Sample arrays, one row per channel with one value per pixel column. The row length is kept
     * in widths.
     */
    private double[][] samples;
    private int[] heights;
    /**
     * Index of the leftmost visible data column: screen column ix shows data column ix + offset.
     */
    private int offset;
    private int start;
    private int end;
    /**
     * A value of -1 means no playback position. setRange pulls it into the range [start, end].
     */
    private int playbackPos;
    private WaveformListener listener;
    private float zoom;
    private boolean loaded;
    private MediaMetadataRetriever metadataRetriever;
    /**
     * Wanted number of thumbnail slots. getPictureNum never reports fewer than 10.
     */
    private int pictureNum = 10;
    private long duration = 0;
    private SparseArray<Bitmap> bitmaps;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Executors.newFixedThreadPool(3);
        // Every thumbnail is drawn from the top-left 50 by 50 pixels of its bitmap, stretched into
        // its slot.
        this.srcRect = new Rect(0, 0, 50, 50);
        this.destRect = new RectF();

        setFocusable(false);

        Resources res = getResources();
        gridLinePaint = new Paint();
        gridLinePaint.setAntiAlias(false);
        gridLinePaint.setColor(res.getColor(R.color.grid_line));

        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(false);
        selectedPaint.setColor(res.getColor(R.color.waveform_selected));

        unselectedPaint = new Paint();
        unselectedPaint.setAntiAlias(false);
        unselectedPaint.setColor(res.getColor(R.color.waveform_unselected));

        unselectedOverlayPaint = new Paint();
        unselectedOverlayPaint.setAntiAlias(false);
        unselectedOverlayPaint.setColor(res.getColor(R.color.waveform_unselected_bkgnd_overlay));

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(1.5f);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
        borderPaint.setColor(res.getColor(R.color.selection_border));

        playbackPaint = new Paint();
        playbackPaint.setAntiAlias(false);
        playbackPaint.setColor(res.getColor(R.color.playback_indicator));
        playbackPaint.setStrokeWidth(4);

        timecodePaint = new Paint();
        timecodePaint.setTextSize(12);
        timecodePaint.setAntiAlias(true);
        timecodePaint.setColor(res.getColor(R.color.timecode));
        timecodePaint.setShadowLayer(2, 1, 1, res.getColor(R.color.timecode_shadow));

        this.widths = null;
        this.samples = null;
        this.heights = null;
        this.offset = 0;
        this.playbackPos = -1;
        this.start = 0;
        this.end = 0;
        this.zoom = 1.0f;
        this.loaded = false;
        this.bitmaps = new SparseArray<>();
    }

    private int getPictureMargin() {
        // Vertical space left free around the thumbnails, growing with zoom. Zoom 1 gives 12+5 =
        // 17 px and zoom 2 gives 24+5 = 29 px.
        return (int) ((zoom * 12) + 5.0f);
    }

    //获取View的高度的方法
    private int getUsableHeight() {
        return (getMeasuredHeight() - getPaddingTop()) - getPaddingBottom();
    }

    //获取View的宽度的方法
    private int getUsableWidth() {
        return (getMeasuredWidth() - getPaddingLeft()) - getPaddingRight();
    }

    private void allocateSamples() {
        // Only channel 0 is held. Its length is the usable width at the time of the call, with one
        // zero per pixel column.
        this.channel = 0;
        this.widths = new int[1];
        this.samples = new double[1][];
        this.widths[0] = getUsableWidth();
        for (int i = 0; i < 1; i++) {
            this.samples[i] = new double[this.widths[i]];
            for (int j = 0; j < this.widths[i]; j++) {
                this.samples[i][j] = 0.0d;
            }
        }
        this.loaded = true;
    }

    private void computeHeights() {
        // Rebuilding the heights also sets the offset back to the left padding, which replaces any
        // offset set by setRange.
        this.offset = getPaddingLeft();
        // Each sample is scaled by half the measured height, so a sample of 1.0 reaches from the
        // centre to the top. Zero samples give zero heights.
        int centerY = (getMeasuredHeight() / 2) - 1;
        this.heights = new int[this.widths[this.channel]];
        for (int x = 0; x < this.widths[this.channel]; x++) {
            this.heights[x] = (int) (this.samples[this.channel][x] * centerY);
        }
    }

    public int timeToPixel(long msecs) {
        if (this.duration <= 0) {
            return 0;
        }
        // msecs is a long, so width times milliseconds cannot overflow int; 1000 px over 60000 ms
        // puts 30000 ms at pixel 500.
        return (int) (getUsableWidth() * msecs / this.duration);
    }

    public long pixelToTime(int pixel) {
        if (getUsableWidth() <= 0) {
            return 0;
        }
        // This is the inverse of timeToPixel. With 60000 ms spread over 1000 px, pixel 500 maps
        // back to 30000 ms. The multiplication is done in long before the division.
        return this.duration * pixel / getUsableWidth();
    }

    public void setZoom(float zoom) {
        // Clearing the heights makes the next onDraw build them again. The timecode text also
        // scales from a base size of 12, so zoom 1.5 gives 18.
        this.heights = null;
        this.zoom = zoom;
        this.timecodePaint.setTextSize((int) (12.0f * zoom));
        invalidate();
    }

    public void updatePictureNum(int sliderWidth, int itemWidth) {
        int num = 0;
        if (itemWidth == 0) {
            num = 10;
        } else {
            // itemWidth is reused for the scaled slot width: the sliderWidth/itemWidth ratio is
            // applied to the thumbnail height. With slider 100, item 50, usable height 117 and
            // margin 17, this gives 100*95/50 = 190 px. A usable width of 950 then gives 5 slots,
            // which getPictureNum raises to 10.
            itemWidth = sliderWidth * (getUsableHeight() - 5 - getPictureMargin()) / itemWidth;
            num = Math.round(getUsableWidth() / itemWidth);
        }
        this.pictureNum = num;
    }

    public void setRange(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
        // Clamping keeps the playback line inside the new selection. A position of -1 becomes
        // start.
        if (this.playbackPos < start) {
            this.playbackPos = start;
        } else if (this.playbackPos > end) {
            this.playbackPos = end;
        }
    }

    protected void drawVerticalLine(Canvas c, int x, int y1, int y2, Paint paint) {
        c.drawLine(x, y1, x, y2, paint);
    }

    public double pixelToSeconds(int pixel) {
        return pixelToTime(pixel) / 1000.0d;
    }

    public int secondsToPixel(long s) {
        // Seconds become milliseconds as a long and then go through timeToPixel.
        return timeToPixel(1000 * s);
    }

    public boolean hasDuration() {
        return this.duration != 0;
    }

    public SparseArray<Bitmap> getBitmaps() {
        return this.bitmaps;
    }

    public int getEnd() {
        return this.end;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getPictureNum() {
        return Math.max(this.pictureNum, 10);
    }

    public int getPlaybackPos() {
        return this.playbackPos;
    }

    public int getStart() {
        return this.start;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public int getViewWidth() {
        return getUsableWidth();
    }

    public void recycleBitmaps() {
        // Recycles each bitmap that is still live and then drops the map itself, so getBitmaps
        // returns null after this call.
        if (this.bitmaps != null) {
            final int size = this.bitmaps.size();
            for (int i = 0; i < size; i++) {
                final Bitmap bitmap = this.bitmaps.valueAt(i);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            this.bitmaps.clear();
            this.bitmaps = null;
        }
        // The retriever goes with the bitmaps: this is the view's teardown.
        if (this.metadataRetriever != null) {
            try {
                this.metadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.metadataRetriever = null;
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no duration there is no time axis, so only the base view is drawn.
        if (duration == 0)
            return;

        if (this.heights == null) {
            computeHeights();
        }

        final int width = getUsableWidth();
        int measuredHeight = getUsableHeight();
        // Drawing stops at the end of the data or at the usable width, whichever comes first. With
        // 1000 heights, offset 100 and width 800, maxX is 800.
        int maxX = Math.min(this.heights.length - this.offset, width);
        int centerY = measuredHeight / 2;

        // Slots divide the usable width evenly. A width of 1000 px with 10 slots gives 100 px
        // each, so slot k starts at pixel k*100.
        int itemWidth = getUsableWidth() / getPictureNum();
        int height = getUsableHeight() - 5 - getPictureMargin();
        int currWidth = 0;
        // The test is <=, so a slot that starts exactly at maxX is still looked up. A slot with no
        // bitmap is left as a gap.
        while (currWidth <= maxX) {
            // Thumbnails start half the margin down from the top. The other half of the margin
            // plus 5 px is left free below them.
            int top = getPictureMargin() / 2;
            Bitmap bitmap = bitmaps.get(currWidth / itemWidth);
            if (bitmap != null) {
                destRect.set(currWidth, top, currWidth + itemWidth, top + height);
                canvas.drawBitmap(bitmap, srcRect, destRect, this.selectedPaint);
            }
            Log.e("WaveformView", String.format("getBitmap: [%d], picNum:%d, curr:%d, width:%d", currWidth / itemWidth, getPictureNum(), currWidth, maxX));
            currWidth += itemWidth;
        }

        // shade columns outside the selection and mark the playback position
        int ix = 0;
        while (ix < maxX) {
            int x = ix + this.offset;
            // The selection is half-open: column start is inside it and column end is outside it.
            if (x < this.start || x >= this.end) {
                drawVerticalLine(canvas, ix, 0, measuredHeight, this.unselectedOverlayPaint);
            }
            if (x == this.playbackPos) {
                canvas.drawLine(ix, 0.0f, ix, measuredHeight, this.playbackPaint);
            }
            ix++;
        }

        // shade the area past the data, then draw the selection borders
        while (maxX < width) {
            drawVerticalLine(canvas, maxX, 0, measuredHeight, this.unselectedOverlayPaint);
            maxX++;
        }
        // Each border is drawn half a pixel right of its column in screen space. The start border
        // leaves the top 30 px empty and the end border leaves the bottom 30 px empty.
        canvas.drawLine(this.start - this.offset + 0.5f, 30.0f, this.start - this.offset + 0.5f, measuredHeight, this.borderPaint);
        canvas.drawLine(this.end - this.offset + 0.5f, 0.0f, this.end - this.offset + 0.5f, measuredHeight - 30, this.borderPaint);
        if (this.listener != null) {
            this.listener.onDrawn();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Positions are view-local X values, and every touch event is consumed.
                this.listener.onTouchDown(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                this.listener.onTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                this.listener.onTouchMove(event.getX());
                break;
        }
        return true;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Setting a duration allocates new zeroed samples and marks the view loaded. Clearing
        // heights makes onDraw rebuild them from the new array.
        allocateSamples();
        this.heights = null;
    }

    public void setFileName(String fileName) throws IOException {
        // Any earlier retriever is released before a new one opens the file.
        if (this.metadataRetriever != null) {
            this.metadataRetriever.release();
            this.metadataRetriever = null;
        }
        this.metadataRetriever = new MediaMetadataRetriever();
        this.metadataRetriever.setDataSource(fileName);
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setPlayback(int pos) {
        this.playbackPos = pos;
    }

    public interface WaveformListener {
        void onDrawn();

        void onTouchDown(float x);

        void onTouchMove(float x);

        void onTouchUp();
    }
}
