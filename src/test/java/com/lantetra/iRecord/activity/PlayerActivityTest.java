package com.lantetra.iRecord.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lantetra.apps.irecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void playsTheIntentsUriAndTheButtonTogglesPlayback() {
        Uri uri = Uri.parse("content://com.lantetra.apps.irecord.fileProvider/record/a.mp4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .setDataAndType(uri, "video/*");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity activity = controller.get();

        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(uri, player.getCurrentMediaItem().playbackProperties.uri);
        assertFalse(player.getPlayWhenReady());
        activity.findViewById(R.id.play_btn).performClick();
        assertTrue(player.getPlayWhenReady());
        // The debouncing click listener takes taps again once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.play_btn).performClick();
        assertFalse(player.getPlayWhenReady());

        controller.destroy();
        assertNull(activity.mPlayBtn);
    }
}
