/*
 * Binds a PlayerActivity's player view and play button from the inflated layout and sends
 * debounced clicks on the button to the activity's OnClick method. The constructor throws if
 * either view is missing. unbind clears both fields and the click listener, and it can run only
 * once: a second call finds the target already null and throws.
 */
package com.lantetra.iRecord.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lantetra.apps.irecord.R;
import com.google.android.exoplayer2.ui.PlayerView;

public class PlayerActivity_ViewBinding implements Unbinder {
  private PlayerActivity target;

  private View playBtnView;

  public PlayerActivity_ViewBinding(final PlayerActivity target, View source) {
    this.target = target;
    target.playerView = Utils.findRequiredViewAsType(source, R.id.player_view, "field 'playerView'", PlayerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.play_btn, "field 'mPlayBtn' and method 'OnClick'");
    target.mPlayBtn = Utils.castView(view, R.id.play_btn, "field 'mPlayBtn'", ImageView.class);
    // Kept so that unbind can remove the click listener.
    playBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.OnClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PlayerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.playerView = null;
    target.mPlayBtn = null;

    playBtnView.setOnClickListener(null);
    playBtnView = null;
  }
}
