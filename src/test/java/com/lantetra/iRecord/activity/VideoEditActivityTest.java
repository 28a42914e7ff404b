/*
 * Exercises the trim editor end to end. open registers a recording with Robolectric's extractor,
 * frame retriever and codec shadows, starts the activity through VideoEditActivity.start, and
 * swaps its player for DevicePlayer, whose position the tests set and read directly. Tests drive
 * the frame strip and its two markers by touch and d-pad, then read marker margins and the start,
 * length and end labels, with 280 px standing for 10 s. Saving runs on worker threads, so await
 * polls while idling the main looper, and the results are read from the record folder.
 */
package com.lantetra.iRecord.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;
import br.com.simplepass.loadingbutton.presentation.State;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.transcode.FrameExtractor;
import com.lantetra.iRecord.view.WaveformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The trim editor opened through VideoEditActivity.start on a recording in the record folder.
 * Robolectric's media shadows stand in for the device's extractor, frame retriever and codecs;
 * legacy graphics, because its Surface shadow hands the decoder's SurfaceTexture to the fake
 * decoder, which "renders" each frame into it as the device's decoder would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = {VideoEditActivityTest.TimedExtractor.class, VideoEditActivityTest.DeviceCodec.class})
public class VideoEditActivityTest {

    /** The extractor's sample times (native on the device): one second per sample. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Starts at 0 for each extractor, so samples read at 0 s, 1 s, 2 s and so on.
         */
        private long timeUs;

        @Implementation
        protected long getSampleTime() {
            return timeUs;
        }

        @Implementation
        @Override
        protected boolean advance() {
            // The time moves on every call, even when the shadow reports no further sample.
            timeUs += 1_000_000;
            return super.advance();
        }
    }

    /**
     * The device's codecs: an audio codec gives its output format only after its first input, and
     * an encoder fed by a surface ends its output when told the input ended.
     */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        /**
         * Set by the first queued input and never cleared, so it marks a codec that has taken any
         * input at all.
         */
        private boolean fed;

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            fed = true;
            super.native_queueInputBuffer(index, offset, size, timeUs, flags);
        }

        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // Video codecs always fall through to the shadow. Only an audio codec not yet fed
            // answers try-again-later, so code waiting for its output format must queue input
            // first.
            boolean audio = getInputFormat().getString(MediaFormat.KEY_MIME).startsWith("audio/");
            return audio && !fed ? MediaCodec.INFO_TRY_AGAIN_LATER : super.native_dequeueOutputBuffer(info, timeoutUs);
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Queues an empty end-of-stream buffer into the next free input slot, waiting without
            // limit for one, so the encoder's output then ends.
            native_queueInputBuffer(native_dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /** Reports what the device's player would; ExoPlayer under Robolectric decodes nothing. */
    static class DevicePlayer extends SimpleExoPlayer {
        /**
         * Fixed at construction; markers and labels scale against it.
         */
        final long durationMs;
        /**
         * Moved only by seekTo or by a test writing it, never by playback.
         */
        long positionMs;

        DevicePlayer(Context context, long durationMs) {
            super(new SimpleExoPlayer.Builder(context));
            this.durationMs = durationMs;
        }

        @Override
        public long getDuration() {
            return durationMs;
        }

        @Override
        public long getCurrentPosition() {
            return positionMs;
        }

        @Override
        public Format getVideoFormat() {
            return new Format.Builder().setWidth(1280).setHeight(720).build();
        }

        @Override
        public void seekTo(int windowIndex, long positionMs) {
            // The window index is ignored; only the position is kept.
            this.positionMs = positionMs;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private File source;
    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity activity;
    private DevicePlayer player;
    private WaveformView strip;

    private void open(long durationMs) throws Exception {
        open(durationMs, true);
    }

    private void open(long durationMs, boolean withSound) throws Exception {
        // FileProvider keeps the root it found in an earlier test's files folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // 100 zero bytes in the app's external record folder; the shadows supply all of the media
        // content.
        source = new File(app.getExternalFilesDir("record"), "clip.mp4");
        Files.write(source.toPath(), new byte[100]);
        // This content URI is what start receives, and it keys every shadow registration below.
        Uri uri = FileProvider.getUriForFile(app, "com.lantetra.apps.irecord.fileProvider", source);
        DataSource data = DataSource.toDataSource(app, uri);
        // ClipTrimmer reads through a file descriptor: the same video.
        DataSource.setFileDescriptorTransform((fd, offset) -> uri.toString());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        // Microseconds: 10 000 ms becomes 10 000 000.
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        if (withSound) {
            // the recording without sound gives no frame rate either
            video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        }
        // Each track carries 60 bytes of sample data, which TimedExtractor times at one second per
        // sample.
        ShadowMediaExtractor.addTrack(data, video, new byte[60]);
        if (withSound) {
            ShadowMediaExtractor.addTrack(data, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[60]);
        }
        for (long i = 0; i < 10; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            // Frame times are i·duration/10: for 10 000 ms that is 0, 1 000 000 … 9 000 000 µs,
            // one per second, giving the ten tiles the first test waits for.
            ShadowMediaMetadataRetriever.addFrame(data, i * durationMs / 10 * 1000, frame);
        }
        // Only the video decoder renders into its surface; the other three codecs just copy
        // buffers.
        ShadowMediaCodec.addDecoder("video/avc", codec(true));
        ShadowMediaCodec.addEncoder("video/avc", codec(false));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", codec(false));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", codec(false));

        VideoEditActivity.start(app, uri.toString());
        // Building from the intent that start issued gives the activity the extras start put in.
        controller = Robolectric.buildActivity(VideoEditActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        // The activity's own player is released before DevicePlayer takes its field, so only
        // DevicePlayer remains.
        ReflectionHelpers.<SimpleExoPlayer>getField(activity, "player").release();
        player = new DevicePlayer(app, durationMs);
        ReflectionHelpers.setField(activity, "player", player);
        // 100 ms of main-looper time lets posted setup run before the strip is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        strip = activity.findViewById(R.id.waveform);
    }

    /** Copies each buffer; the video decoder also renders it to its output surface. */
    private static ShadowMediaCodec.CodecConfig codec(boolean renders) {
        // process copies every input byte straight into the output buffer.
        return new ShadowMediaCodec.CodecConfig(4, 4, new ShadowMediaCodec.CodecConfig.Codec() {
            private Surface output;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                output = surface;
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
                if (renders) {
                    SurfaceTexture texture = shadowOf(output).getSurfaceTexture();
                    // Calls the hook the native side uses to announce a new frame on the texture,
                    // which fires its frame-available listener.
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                }
            }
        });
    }

    /** Frame extraction and the trimmer run on worker threads beside the paused main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, so at least 10 s before the assert fails. Sleeping before each idle
        // lets worker threads post work, which the idle then runs.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void touch(View view, float x, float... moves) {
        // Down at x, the moves in order, then up back at x, all at y 10. The marker keeps the last
        // move's place, so the up position does not move it.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (float to : moves) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private int left(int id) {
        // Markers are placed by left margin. The start marker's margin is its offset on the strip;
        // the end marker's is that offset plus 12.
        return ((RelativeLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).leftMargin;
    }

    /** Start, length and end. */
    private String labels() {
        return ((TextView) activity.findViewById(R.id.tv_start)).getText() + " "
                + ((TextView) activity.findViewById(R.id.tv_curr)).getText() + " "
                + ((TextView) activity.findViewById(R.id.tv_end)).getText();
    }

    @Test
    public void opensWithTitleFrameStripMarkersAndLabels() throws Exception {
        open(10_000);
        assertEquals("Edit video", activity.getSupportActionBar().getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // one frame per second of the video, each scaled to a tile
        await(() -> strip.getBitmaps().size() == 10);
        for (int i = 0; i < 10; i++) {
            // The 64 px frames come out as 50 px tiles.
            assertEquals(50, strip.getBitmaps().get(i).getWidth());
        }
        // Robolectric's 320 dp screen: 304 dp inside the padding, less two 12 dp markers
        assertEquals(280, strip.getWidth());
        assertEquals(0, left(R.id.start_marker));
        // 10 s over 280 px is 28 px per second, and at full length the end marker sits 12 px past
        // the strip's width.
        assertEquals(280 + 12, left(R.id.end_marker));
        assertEquals("00:00 00:10 00:10", labels());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        Handler ticks = ReflectionHelpers.getField(activity, "handler");
        controller.destroy();
        // After destroy, the playback tick no longer sits on the handler.
        assertFalse(ticks.hasCallbacks(ReflectionHelpers.getField(activity, "tickRunnable")));
    }

    @Test
    public void markersFollowTouchAndDpadOnTheStripAndKeepOneSecondApart() throws Exception {
        open(10_000);
        touch(activity.findViewById(R.id.end_marker), 292, 152);
        // Dragged from 292 to 152, which is 140 px left: 140/280 of 10 s is 5 s, so length and end
        // both read 00:05.
        assertEquals(140 + 12, left(R.id.end_marker));
        assertEquals("00:00 00:05 00:05", labels());
        // 100 px is 3.57 s; 120 px would leave 0.71 s before the end marker
        touch(activity.findViewById(R.id.start_marker), 0, 100, 120);
        // 100 px is 3.57 s and shows as 00:04. The remaining 1.43 s shows as 00:01, so the labels
        // round to the nearest second.
        assertEquals(100, left(R.id.start_marker));
        assertEquals("00:04 00:01 00:05", labels());

        // Drags past either end clamp the markers: the start to 0, the end to full width plus 12.
        touch(activity.findViewById(R.id.start_marker), 100, -200);
        touch(activity.findViewById(R.id.end_marker), 152, 900);
        assertEquals(0, left(R.id.start_marker));
        assertEquals(280 + 12, left(R.id.end_marker));

        // held left: steps of 1, 2 and 3 px, 40 px in all
        for (int i = 0; i < 20; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        // The d-pad moved the end marker from 292 to 252. 240 px is 8.57 s, shown as 00:09.
        assertEquals(240 + 12, left(R.id.end_marker));
        assertEquals("00:00 00:09 00:09", labels());
    }

    @Test
    public void tapOnTheStripSeeksToTheTimeThere() throws Exception {
        open(10_000);
        touch(strip, 70);
        // 70 px of 280 is a quarter of 10 s, so 2 500 ms, and the strip's playhead sits at 70 px.
        assertEquals(2_500, player.getCurrentPosition());
        assertEquals(70, strip.getPlaybackPos());
    }

    @Test
    public void playPlaysFromTheStartMarkerAndStopsAtTheEndMarker() throws Exception {
        open(10_000);
        touch(activity.findViewById(R.id.start_marker), 0, 56);
        activity.findViewById(R.id.playButton).performClick();
        // Playback starts at the start marker: 56 px at 28 px per second is 2 s.
        assertEquals(2_000, player.getCurrentPosition());
        assertTrue(player.getPlayWhenReady());

        // each frame the strip draws checks the position
        Canvas frame = new Canvas(Bitmap.createBitmap(280, 80, Bitmap.Config.ARGB_8888));
        player.positionMs = 9_999;
        strip.draw(frame);
        assertTrue(player.getPlayWhenReady());
        // 10 000 ms is the end marker's time, so this draw pauses; at 9 999 the draw did not.
        player.positionMs = 10_000;
        strip.draw(frame);
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void framesComeOnePerIndexAndNoneFromAnUnreadableFile() throws Exception {
        open(10_000);
        Uri uri = FileProvider.getUriForFile(app, "com.lantetra.apps.irecord.fileProvider", source);
        // Three more frames, at about a third, two thirds and the end of the clip.
        for (long ms : new long[]{3_333, 6_666, 9_999}) {
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, uri), ms * 1000,
                    Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        }
        List<Integer> indexes = new ArrayList<>();
        new FrameExtractor(app, uri).extractFrames(3, 50, 50, (index, bitmap) -> indexes.add(index));
        // Callbacks arrive in index order, one per requested frame.
        assertEquals(Arrays.asList(0, 1, 2), indexes);
        new FrameExtractor(app, Uri.fromFile(new File(source.getParent(), "gone.mp4")))
                .extractFrames(3, 50, 50, (index, bitmap) -> indexes.add(index));
        // A file that does not exist yields no callback and throws nothing.
        assertEquals(3, indexes.size());
    }

    @Test
    public void saveUnderOneSecondIsRefusedAndWritesNothing() throws Exception {
        // The whole clip is 0.8 s, under the one-second minimum, so save is refused with a toast.
        open(800);
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.edit_confirm_fail), ShadowToast.getTextOfLatestToast());
        // Only the source is in the folder: no copy was written, not even an empty one.
        assertArrayEquals(new String[] {"clip.mp4"}, source.getParentFile().list());
    }

    @Test
    public void saveWritesATimestampedCopyBesideTheSourceThenCloses() throws Exception {
        saveWritesATimestampedCopyBesideTheSourceThenCloses(true);
    }

    @Test
    public void saveOfARecordingWithoutSoundOrFrameRateWritesTheVideoAlone() throws Exception {
        saveWritesATimestampedCopyBesideTheSourceThenCloses(false);
    }

    private void saveWritesATimestampedCopyBesideTheSourceThenCloses(boolean withSound) throws Exception {
        open(10_000, withSound);
        // Epoch seconds taken before and after the save bracket the stamp in the copy's name.
        long before = System.currentTimeMillis() / 1000;
        CircularProgressButton save = activity.findViewById(R.id.btn_save);
        save.performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        long after = System.currentTimeMillis() / 1000;

        File[] copies = source.getParentFile().listFiles((dir, name) -> !name.equals("clip.mp4"));
        assertEquals(1, copies.length);
        // The name is clip-<seconds>.mp4: the source's base name, a dash, then the save time in
        // seconds.
        long stamp = Long.parseLong(copies[0].getName().replaceAll("^clip-(\\d+)\\.mp4$", "$1"));
        assertTrue(stamp >= before && stamp <= after);
        // Only the audio samples reach the copy here: the stand-in encoder cannot read GL frames.
        assertEquals(withSound, copies[0].length() > 0);
        assertEquals(app.getString(R.string.success_save), ShadowToast.getTextOfLatestToast());
        // Running posted work sets the button to DONE, but the activity closes only after one more
        // second.
        shadowOf(getMainLooper()).idle();
        assertEquals(State.DONE, save.getState());
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveThatCannotWriteTheCopyBringsTheButtonBack() throws Exception {
        open(10_000);
        // With the source and its folder gone the copy cannot be written, so the button returns to
        // IDLE with its save text.
        Files.delete(source.toPath());
        Files.delete(source.getParentFile().toPath());
        CircularProgressButton save = activity.findViewById(R.id.btn_save);
        save.performClick();
        await(() -> save.getState() == State.IDLE);
        assertEquals(app.getString(R.string.save), save.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
