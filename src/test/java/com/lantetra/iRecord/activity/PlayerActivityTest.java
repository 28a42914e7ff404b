/*
 * Plays a one-second WAV clip through PlayerActivity under Robolectric. The clip is written to the
 * cache folder and its URI is passed as the intent's data. The test checks that the PlayerView's
 * player holds that URI, that the play button starts, pauses and restarts playback and hides while
 * playing, and that destroying the activity clears mPlayBtn. The player works on its own thread,
 * so await alternates moving the paused main looper with short real sleeps.
 */
package com.lantetra.iRecord.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lantetra.apps.irecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** The player's thread runs beside the paused main looper, which moves its clock by the step. */
    private static void await(long stepMillis, BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds. With a 100 ms step the main clock can move 50 s, far past the clip,
        // while the 10 ms sleeps give the player's thread real time. A step of 0 only runs what is
        // already due, and the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playsTheIntentsUriAndTheButtonTogglesPlayback() throws Exception {
        // One second of 8 kHz A-law in a WAV file: no decoder here, so the player's own clock runs it.
        File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.wav");
        // 44 header bytes plus 8000 data bytes: at 8000 one-byte samples per second that is
        // exactly one second.
        ByteBuffer data = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field, 36 + 8000. The fmt chunk is 16
        // bytes: tag 6, one channel, 8000 Hz, 8000 bytes per second, 1-byte blocks, 8 bits.
        data.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 6).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
        Files.write(wav.toPath(), data.array());
        Uri uri = Uri.fromFile(wav);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .setDataAndType(uri, "video/*");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();

        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(uri, player.getCurrentMediaItem().playbackProperties.uri);
        // setup alone leaves playback off; only the tap turns it on.
        assertFalse(player.getPlayWhenReady());
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue(player.getPlayWhenReady());

        // Played to its end, one tap plays it again from the start; a tap while playing pauses.
        // The debouncing click listener takes taps again once the main looper has run.
        await(100, () -> player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(View.VISIBLE, activity.mPlayBtn.getVisibility());
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue(player.getPlayWhenReady());
        // After the end, the tap seeks back to position 0 as well as playing.
        assertEquals(0, player.getCurrentPosition());
        await(0, player::isPlaying);
        assertEquals(View.INVISIBLE, activity.mPlayBtn.getVisibility());
        activity.findViewById(R.id.play_btn).performClick();
        assertFalse(player.getPlayWhenReady());

        controller.destroy();
        assertNull(activity.mPlayBtn);
    }
}
