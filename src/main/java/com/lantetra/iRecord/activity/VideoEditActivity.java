/*
 * Video trimming screen: ExoPlayer plays the file onto a TextureView, a WaveformView strip shows
 * extracted frame thumbnails, and two MarkerViews select the range that onConfirm hands to
 * ClipTrimmer. The shared state is a set of pixel positions along the strip (startPosition,
 * endPosition, scrollOffset, all bounded by maxPosition), which waveformView converts to
 * milliseconds or seconds. initViews creates the player and starts a message poll. When the player
 * knows its duration and format, the poll runs resetLayout and builds the texture view. Touch and
 * marker callbacks change the positions and call updateDisplay, and onDrawn keeps calling it while
 * playback or a fling is running.
 */
package com.lantetra.iRecord.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;
import br.com.simplepass.loadingbutton.presentation.State;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.base.BaseActivity;
import com.lantetra.iRecord.transcode.ClipTrimmer;
import com.lantetra.iRecord.transcode.FrameExtractor;
import com.lantetra.iRecord.util.AppUtils;
import com.lantetra.iRecord.util.MediaUtils;
import com.lantetra.iRecord.view.MarkerView;
import com.lantetra.iRecord.view.WaveformView;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoEditActivity extends BaseActivity implements
    MarkerView.MarkerListener,
    WaveformView.WaveformListener
{
  /**
   * Set from nowMillis at touch-down; onTouchUp treats a touch shorter than 300 ms as a tap.
   */
  private long touchDownTime;
  /**
   * X of the last waveform touch-down or marker press. onDrag measures its delta from here, and
   * onTouchUp adds scrollOffset to it to find the tapped time.
   */
  private float touchDownX;
  /**
   * Display density, used as the waveform zoom and to scale the marker margins.
   */
  private float density;
  private int markerTopMargin;
  /**
   * Both marker margins compute to 0 in initViews, so a marker's x is its position minus
   * scrollOffset.
   */
  private int startMarkerMargin;
  private int endMarkerMargin;
  private CircularProgressButton saveButton;
  private RelativeLayout editArea;

  /**
   * Intent extra key shared by start() and onCreate.
   */
  private static String fileUriKey = "file_uri";

  /**
   * Runs frame extraction off the main thread. onDestroy shuts it down, and the frame callback
   * checks for that to stop early.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(4);

  // 展示视频的控件
  private TextureView textureView;

  /**
   * Selects the whole strip: the start goes to the pixel for 0 seconds and the end to maxPosition.
   */
  private void resetMarkers() {
    startPosition = waveformView.secondsToPixel(0);
    endPosition = maxPosition;
  }

  private void centerOnEndMarkerAndUpdate() {
    // Offset that puts the end marker in the middle of the strip; for example, endPosition 600
    // with waveformWidth 800 gives 200.
    int offset = endPosition - waveformWidth / 2;
    scrollToAndUpdate(offset);
  }

  private void scrollToEndMarkerCenter() {
    int offset = endPosition - waveformWidth / 2;
    scrollTo(offset);
  }

  private void centerOnStartMarkerAndUpdate() {
    int offset = startPosition - waveformWidth / 2;
    scrollToAndUpdate(offset);
  }

  private void scrollToStartMarkerCenter() {
    int offset = startPosition - waveformWidth / 2;
    scrollTo(offset);
  }

  // Utilities:

  private int clampPosition(int pos) {
    if (pos < 0) {
      return 0;
    }
    if (pos > maxPosition) {
      return maxPosition;
    }
    return pos;
  }

  /**
   * Redraws the strip, places both markers and fills the time labels from the current positions.
   * It shares this object's lock with startPlayback and stopPlayback.
   */
  synchronized private void updateDisplay() {
    if (isPlaying) {
      // Maps the player's millisecond position to a pixel for the playback cursor and scrolls the
      // strip to keep that cursor centred.
      int now = (int) player.getCurrentPosition();
      long playPos = now;
      int pos = waveformView.timeToPixel(playPos);
      waveformView.setPlayback(pos);
      scrollTo(pos - waveformWidth / 2);
      // The end of playback is detected only here. onDrawn keeps calling updateDisplay
      // while isPlaying is set, and that drives this check.
      if (playPos >= playEndMs) {
        stopPlayback();
      }
    }

    if (!isTouching) {
      // Fling decay: each call moves the strip by velocity/30 and brings the velocity 80 closer to
      // zero. For example, 400 moves 13 px and drops to 320, while 60 moves 2 px and then stops.
      if (flingVelocity != 0) {
        int deltaV = flingVelocity / 30;

        if (flingVelocity > 80) {
          flingVelocity -= 80;
        } else if (flingVelocity < -80) {
          flingVelocity += 80;
        } else {
          flingVelocity = 0;
        }

        scrollOffset += deltaV;

        // Ends the fling at either edge: the strip's centre can't pass maxPosition and the offset
        // can't go below 0.
        if (scrollOffset + waveformWidth / 2 > maxPosition) {
          scrollOffset = maxPosition - waveformWidth / 2;
          flingVelocity = 0;
        }
        if (scrollOffset < 0) {
          scrollOffset = 0;
          flingVelocity = 0;
        }
        // Matching the previous offset means onDrawn stops asking for redraws once the fling has
        // reached zero.
        prevScrollOffset = scrollOffset;
      } else {
        int offsetDelta = prevScrollOffset - scrollOffset;

        if (offsetDelta > 10 || offsetDelta < -10) {
          offsetDelta = offsetDelta / 10;
        }
      }
    }

    waveformView.setRange(startPosition, endPosition, scrollOffset);
    waveformView.invalidate();

    // Accessibility text gives each marker's time in seconds with hundredths; the time part stays
    // empty until the waveform is loaded.
    startMarker.setContentDescription(
        getResources().getText(R.string.start_marker) + " " +
            pixelsToTimeString(startPosition));
    endMarker.setContentDescription(
        getResources().getText(R.string.end_marker) + " " +
            pixelsToTimeString(endPosition));

    // startX becomes the marker's left margin. A marker lying wholly left of the visible strip is
    // made transparent and pinned at 0, and making it visible again is posted to the handler.
    int startX = startPosition - scrollOffset - startMarkerMargin;
    if (startX + startMarker.getWidth() >= 0) {
      if (!startMarkerVisible) {
        handler.postDelayed(() -> {
          startMarkerVisible = true;
          startMarker.setAlpha(1.0f);
        }, 0);
      }
    } else {
      if (startMarkerVisible) {
        startMarker.setAlpha(0.0f);
        startMarkerVisible = false;
      }
      startX = 0;
    }

    // The end marker follows the same hide-and-pin rule.
    int endX = endPosition - scrollOffset + endMarkerMargin;
    if (endX + endMarker.getWidth() >= 0) {
      if (!endMarkerVisible) {
        handler.postDelayed(() -> {
          endMarkerVisible = true;
          endMarker.setAlpha(1.0f);
        }, 0);
      }
    } else {
      if (endMarkerVisible) {
        endMarker.setAlpha(0.0f);
        endMarkerVisible = false;
      }
      endX = 0;
    }

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(
        startX,
        markerTopMargin,
        -startMarker.getWidth(),
        -startMarker.getHeight()
    );
    startMarker.setLayoutParams(params);

    params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // Shifted by the start marker's width, the same left margin the waveform gets below, so marker
    // positions and strip pixels share one origin.
    int margin = endX + startMarker.getWidth();
    params.setMargins(
        margin,
        markerTopMargin,
        -endMarker.getWidth(),
        -endMarker.getHeight()
    );
    endMarker.setLayoutParams(params);

    // Waveform width is the edit area's content width minus both marker widths, the same span
    // resetLayout uses for maxPosition.
    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
            editArea.getMeasuredWidth() - editArea.getPaddingLeft() - editArea.getPaddingRight()
                    - startMarker.getWidth() - endMarker.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
    params2.setMargins(startMarker.getWidth(), 0, endMarker.getWidth(), 0);
    waveformView.setLayoutParams(params2);

    long start = Math.round(waveformView.pixelToSeconds(waveformView.getStart()));
    long end = Math.round(waveformView.pixelToSeconds(waveformView.getEnd()));
    long len = end - start;

    startTimeText.setText(MediaUtils.formatDuration(start));
    endTimeText.setText(MediaUtils.formatDuration(end));
    durationText.setText(MediaUtils.formatDuration(len));
  }

  /**
   * Formats seconds with two decimals, rounding the hundredths half up. 3.456 gives "3.46" and
   * 2.04 gives "2.04". A carry such as 1.996 gives 100 hundredths, which becomes intTime 2 and
   * "2.00".
   */
  private String formatSeconds(double seconds) {
    int intTime = (int) seconds;
    int hundredths = (int) ((seconds - intTime) * 100.0 + 0.5);
    if (hundredths >= 100) {
      intTime++;
      hundredths -= 100;
      if (hundredths < 10) hundredths *= 10;
    }

    if (hundredths < 10) {
      return intTime + ".0" + hundredths;
    }
    return intTime + "." + hundredths;
  }

  /**
   * Returns an empty string until the waveform is loaded. onConfirm parses this result with
   * Double.valueOf, so saving needs a loaded waveform.
   */
  private String pixelsToTimeString(int pixels) {
    if (waveformView == null || !waveformView.isLoaded()){
      return "";
    }
    double seconds = waveformView.pixelToSeconds(pixels);
    return formatSeconds(seconds);
  }

  // Cursor timer

  private Runnable tickRunnable = new Runnable() {
    public void run() {
      if (startPosition != prevStartPosition) {
        prevStartPosition = startPosition;
      }

      if (endPosition != prevEndPosition) {
        prevEndPosition = endPosition;
      }

      handler.postDelayed(tickRunnable, 100);
    }
  };

  // 播放器
  private SimpleExoPlayer player;
  /**
   * Sized in videoLayoutHandler to the video's aspect ratio; holds the TextureView and the play
   * button.
   */
  private RelativeLayout videoContainer;
  private WaveformView waveformView;
  private TextView startTimeText;
  private TextView durationText;
  private TextView endTimeText;
  /**
   * Created once the texture is available; released in onDestroy.
   */
  private Surface surface;
  private ImageButton playButton;
  private MarkerView startMarker;
  private MarkerView endMarker;
  /**
   * Parsed from the launching intent; the source for playback, frame extraction and trimming.
   */
  private Uri fileUri;
  private FirebaseAnalytics analytics;

  /**
   * Pauses without seeking and hides the cursor with -1. Clearing isPlaying ends updateDisplay's
   * cursor tracking and end check.
   */
  synchronized private void stopPlayback() {
    if (player != null) {
      if (player.getPlayWhenReady()) {
        player.setPlayWhenReady(false);
      }
    }
    waveformView.setPlayback(-1);
    isPlaying = false;
  }

  /**
   * Works as a toggle: a call made while playing stops playback instead of restarting it.
   */
  synchronized private void startPlayback(int start) {
    if (isPlaying) {
      stopPlayback();
      return;
    }
    if (player == null) {
      return;
    }

    try {
      // The end depends on where playback starts: before the selection it stops at startPosition,
      // past it at maxPosition, inside it at endPosition. With a selection of 100..500 px,
      // starting at 50 plays up to 100 px.
      playStartMs = waveformView.pixelToTime(start);
      if(start < startPosition) {
        // 点击在起始位置之前
        playEndMs = waveformView.pixelToTime(startPosition);
      } else {
        // 点击在结束位置之后
        if(start > endPosition) {
          playEndMs = waveformView.pixelToTime(maxPosition);
        } else {
          playEndMs = waveformView.pixelToTime(endPosition);
        }
      }

      // Set before updateDisplay so the first redraw already tracks the cursor.
      isPlaying = true;
      player.seekTo(playStartMs);
      player.setPlayWhenReady(true);
      updateDisplay();
    } catch (Exception e) {
      return;
    }
  }

  private void scrollToAndUpdate(int scrollOffset) {
    scrollTo(scrollOffset);
    updateDisplay();
  }

  private void scrollTo(int scrollOffset) {

  }

  /**
   * Once the video is known, fits the container to the video's aspect ratio inside its measured
   * size and attaches a fresh TextureView for output.
   */
  private Handler videoLayoutHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Retries every 100 ms with message 100 until the player reports a positive duration and a
      // video format. onDestroy removes pending messages to end the loop.
      if (player != null && player.getDuration() > 0 && player.getVideoFormat() != null) {
        // Runs first so the strip and markers are sized from the duration that is now known.
        resetLayout();

        // 得到视频长宽 去设置textureview的长宽
        int videoWidth = player.getVideoFormat().width;
        int videoHeight = player.getVideoFormat().height;
        // For 90 or 270 degree rotation, width and height are swapped so the layout uses the
        // orientation as displayed.
        if (player.getVideoFormat().rotationDegrees % 180 == 90) {
          videoWidth = videoHeight;
          videoHeight = player.getVideoFormat().width;
        }

        int parentWidth = videoContainer.getMeasuredWidth();
        int parentHeight = videoContainer.getMeasuredHeight();
        float videoWHRatio = videoWidth * 1.0f / videoHeight;
        float parentWHRatio = parentWidth * 1.0f / parentHeight;

        int resultWidth;
        int resultHeight;
        int marginLeft;
        int marginTop;
        // Fit inside the container. A 1080x1200 container (ratio 0.9) and a 1920x1080 video (1.78)
        // give width 1080, height 1080/1920*1080 = 607 and a top margin of (1200-607)/2 = 296.
        if (parentWHRatio < videoWHRatio) {
          resultWidth = parentWidth;
          resultHeight = (int) (videoHeight * 1.0f / videoWidth * resultWidth);
          marginLeft = 0;
          marginTop = (parentHeight - resultHeight) / 2;
        } else {
          // Otherwise height fills and width follows the ratio, centred horizontally.
          resultHeight = parentHeight;
          resultWidth = (int) (videoWHRatio * resultHeight);
          marginLeft = (parentWidth - resultWidth) / 2;
          marginTop = 0;
        }

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(resultWidth, resultHeight);
        llParams.leftMargin = marginLeft;//距离左边的距离
        llParams.topMargin = marginTop;//距离上面的距离
        // The bottom margin takes the rest of the measured height.
        llParams.bottomMargin = videoContainer.getMeasuredHeight() - marginTop - resultHeight;//距离下面的距离
        videoContainer.setLayoutParams(llParams);

        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textureView = new TextureView(VideoEditActivity.this);

        // 屏幕保持常亮
        textureView.setKeepScreenOn(true);
        // 监听
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
          @Override
          public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The player gets its output surface only once the texture exists; onDestroy releases
            // this Surface.
            VideoEditActivity.this.surface = new Surface(surface);
            player.setVideoSurface(VideoEditActivity.this.surface);
          }

          @Override
          public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

          }

          @Override
          public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
          }

          @Override
          public void onSurfaceTextureUpdated(SurfaceTexture surface) {

          }
        });
        videoContainer.addView(textureView, rlParams);
        // Re-adding the play button after the texture view makes it draw on top, centred.
        if (playButton.getParent() == videoContainer) {
          videoContainer.removeView(playButton);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          params.addRule(RelativeLayout.CENTER_IN_PARENT);
          videoContainer.addView(playButton, params);
        }
      } else {
        Message m = videoLayoutHandler.obtainMessage();
        m.what = 100;
        videoLayoutHandler.sendMessageDelayed(m, 100);
      }
    }
  };

  /**
   * Reads the density, binds the views, creates the player for fileUri if none exists, then starts
   * the layout poll with message 100.
   */
  private void initViews() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    density = metrics.density;
    startMarkerMargin = (int) (density * 0.0f);
    endMarkerMargin = (int) (0.0f * density);
    markerTopMargin = (int) (density * 10.0f);

    videoContainer = findViewById(R.id.video_view);
    waveformView = findViewById(R.id.waveform);
    waveformView.setListener(this);

    startTimeText = findViewById(R.id.tv_start);
    durationText = findViewById(R.id.tv_curr);
    endTimeText = findViewById(R.id.tv_end);
    editArea = findViewById(R.id.edit_area);

    // maxPosition stays 0 and the prev positions -1 until resetLayout supplies real values.
    maxPosition = 0;
    prevStartPosition = -1;
    prevEndPosition = -1;

    // On the call from onCreate the player is still null, so this branch is skipped and
    // resetLayout does the work later.
    if (player != null && player.getDuration() != 0 && !waveformView.hasDuration()) {
      waveformView.setDuration(player.getDuration());
      waveformView.setZoom(density);
      maxPosition = waveformView.getViewWidth();
    }

    startMarker = findViewById(R.id.start_marker);
    startMarker.setListener(this);
    startMarker.setAlpha(1f);
    startMarker.setFocusable(true);
    startMarker.setFocusableInTouchMode(true);
    startMarkerVisible = true;

    endMarker = findViewById(R.id.end_marker);
    endMarker.setListener(this);
    endMarker.setAlpha(1f);
    endMarker.setFocusable(true);
    endMarker.setFocusableInTouchMode(true);
    endMarkerVisible = true;

    // 播放控制按钮
    playButton = findViewById(R.id.playButton);
    // The listener hides the play button while the player is playing and shows it otherwise.
    if (player == null) {
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
      AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
      // Create the player
      player = new SimpleExoPlayer.Builder(this)
              .setTrackSelector(new DefaultTrackSelector(this, videoTrackSelectionFactory))
              .setBandwidthMeter(bandwidthMeter).build();
      player.addListener(new Player.EventListener() {
        @Override
        public void onIsPlayingChanged(boolean playing) {
          playButton.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
        }
      });
      DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
              this,
              Util.getUserAgent(this, "ExoPlayerTime"), bandwidthMeter);

      ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
              .createMediaSource(fileUri);
      // prepare starts loading; duration and format arrive later, which is what the message poll
      // waits for.
      player.prepare(mediaSource);
    }
    Message m = videoLayoutHandler.obtainMessage();
    m.what = 100;
    videoLayoutHandler.sendMessageDelayed(m, 100);
  }

  /**
   * 传给当前Activity开始编辑的文件的uri
   * @param context 上下文环境
   * @param uri uri
   */
  public static void start(Context context, String uri) {
    Intent intent = new Intent(context, VideoEditActivity.class);
    intent.setPackage(context.getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(fileUriKey, uri);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    analytics = FirebaseAnalytics.getInstance(this);
    setContentView(R.layout.activity_video_edit);
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setTitle(R.string.video_edit_title);

    isPlaying = false;
    saveButton = findViewById(R.id.btn_save);
    uiHandler = new Handler();
    // Requires extras on the intent; without them requireNonNull throws.
    fileUri = Uri.parse(Objects.requireNonNull(getIntent().getExtras()).getString(fileUriKey));

    isDragging = false;
    handler = new Handler();

    initViews();

    // 加载帧缩略图
    executor.execute(() ->{
      FrameExtractor frameExtractor = new FrameExtractor(this, fileUri);
      long duration = frameExtractor.getDuration();
      waveformView.updatePictureNum(frameExtractor.getWidth(), frameExtractor.getHeight());
      frameExtractor.extractFrames(waveformView.getPictureNum(), 50, 50, (index, bitmap) -> {
        // 在线程池shutdown后或者Activity finish后，直接销毁线程
        if(executor.isShutdown()){
          frameExtractor.release();
          return;
        }
        SparseArray<Bitmap> bitmaps = waveformView.getBitmaps();
        if(bitmaps != null) {
          Log.e("VideoEditActivity", String.format("putBitmap: [%d] / (index: %d), picNum:%d", duration, index, waveformView.getPictureNum()));
          bitmaps.put(index, bitmap);
        }
        waveformView.postInvalidate();
      });
    });
    handler.postDelayed(tickRunnable, 100);
  }

  /**
   * Pauses and releases the player, releases the surface, stops the layout poll and the tick loop,
   * then shuts the executor so the frame callback releases its extractor, and recycles the
   * thumbnails.
   */
  protected void onDestroy() {
    Log.v("Ringdroid", "EditActivity OnDestroy");
    if (player != null) {
      if (player.getPlayWhenReady()) {
        player.setPlayWhenReady(false);
      }
      player.release();
      player = null;
    }
    if (surface != null) {
      surface.release();
    }
    videoLayoutHandler.removeMessages(100);
    handler.removeCallbacks(tickRunnable);
    //关闭线程池
    executor.shutdown();
    waveformView.recycleBitmaps();
    super.onDestroy();
  }

  /**
   * The up arrow finishes the activity; the item still goes on to super.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    //ActionBar点击事件
    if(item.getItemId() == android.R.id.home){
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Pauses the player but leaves isPlaying set, so onResume resumes playback.
   */
  protected void onPause() {
    super.onPause();
    if (player == null) {
      return;
    }
    player.setPlayWhenReady(false);
  }

  private boolean startMarkerVisible;

  /**
   * Milliseconds from the monotonic nanoTime clock, unaffected by wall-clock changes.
   */
  private long nowMillis(){
    return System.nanoTime() / 1000000L;
  }

  // WaveformListener
  @Override
  public void onTouchDown(float x) {
    isTouching = true;
    touchDownX = x;
    flingVelocity = 0;
    touchDownTime = nowMillis();

    // 按下之后，就应该直接跳到collision position
    onTouchMove(x);
  }

  @Override
  public void onTouchMove(float x) {
    if (x >= startPosition && x <= Math.min(endPosition, maxPosition)) {
      // 跳到对应位置并暂停
      long seekPos = waveformView.pixelToTime((int)(x));
      player.seekTo(seekPos);
      player.setPlayWhenReady(false);
      // 刷新视频进度
      waveformView.setPlayback(waveformView.timeToPixel(seekPos));
    }
    updateDisplay();
  }
  @Override
  public void onMarkerDrawn() {
  }

  /**
   * Marker positions at press time; onDrag adds the total drag delta to these, not to the current
   * positions.
   */
  private int startPositionAtDown;
  private int endPositionAtDown;
  private boolean isTouching;

  @Override
  public void onPress(MarkerView marker, float x) {
    isTouching = true;
    touchDownX = x;
    startPositionAtDown = startPosition;
    endPositionAtDown = endPosition;
  }

  @Override
  public void onDrag(MarkerView marker, float x) {
    float delta = x - touchDownX;

    if (marker == startMarker) {
      long endTime = waveformView.pixelToTime(endPosition);
      int newStart = clampPosition((int) (startPositionAtDown + delta));
      if (endTime - waveformView.pixelToTime(newStart) < 1000) {
        return;
      }
      startPosition = newStart;
    } else {
      long startTime = waveformView.pixelToTime(startPosition);
      int newEnd = clampPosition((int)(endPositionAtDown + delta));
      if (waveformView.pixelToTime(newEnd) - startTime < 1000) {
        return;
      }
      endPosition = newEnd;
      // Keeps the end from falling before the start.
      if (endPosition < startPosition) {
        endPosition = startPosition;
      }
    }
    updateDisplay();
  }

  @Override
  public void onRelease(MarkerView marker) {
    isTouching = false;
    if (marker == startMarker) {
      centerOnStartMarkerAndUpdate();
    } else {
      centerOnEndMarkerAndUpdate();
    }
  }

  @Override
  public void onFocused(MarkerView marker) {
  }

  /**
   * Decayed by updateDisplay; reset on touch-down and in resetLayout.
   */
  private int flingVelocity;

  @Override
  public void onTouchUp() {
    isTouching = false;
    prevScrollOffset = scrollOffset;

    // 点击
    if (nowMillis() - touchDownTime < 300){
      if(isPlaying) {
        long touchTime = waveformView.pixelToTime((int) (touchDownX + scrollOffset));
        if (touchTime >= playStartMs && touchTime < playEndMs) {
          player.seekTo(touchTime);
        } else {
          stopPlayback();
        }
      } else {
        player.seekTo(waveformView.pixelToTime((int) (touchDownX + scrollOffset)));
      }

    }
  }

  // MarkerListener
  @Override
  public void onSelect(MarkerView marker) {
    isDragging = false;
    if (marker == startMarker) {
      scrollToStartMarkerCenter();
    } else {
      scrollToEndMarkerCenter();
    }
    handler.postDelayed(() -> updateDisplay(), 100);
  }
  @Override
  public void onKeyReleased() {
    isDragging = false;
    updateDisplay();
  }

  /**
   * Main-thread handler from onCreate; runs the tick loop and delayed redraws.
   */
  private Handler handler;
  private Handler uiHandler;
  /**
   * Set while keys move a marker; it stops onDrawn's scroll-driven redraws until onSelect or
   * onKeyReleased clears it.
   */
  private boolean isDragging;

  @Override
  public void moveRight(MarkerView marker, int velocity) {
    isDragging = true;
    if (marker == startMarker) {
      int saveStart = startPosition;
      startPosition += velocity;
      if (startPosition > maxPosition){
        startPosition = maxPosition;
      }
      endPosition += (startPosition - saveStart);
      if (endPosition > maxPosition){
        endPosition = maxPosition;
      }
      centerOnStartMarkerAndUpdate();
    }

    if (marker == endMarker) {
      endPosition += velocity;
      if (endPosition > maxPosition){
        endPosition = maxPosition;
      }
      centerOnEndMarkerAndUpdate();
    }

    updateDisplay();
  }

  @Override
  public void moveLeft(MarkerView marker, int velocity) {
    isDragging = true;
    if (marker == startMarker) {
      int saveStart = startPosition;
      startPosition = clampPosition(startPosition - velocity);
      endPosition = clampPosition(endPosition - (saveStart - startPosition));
      centerOnStartMarkerAndUpdate();
    }
    if (marker == endMarker) {
      // When the two markers coincide, moving the end left carries the start along; otherwise the
      // end stops at the start. Either way the end never falls before the start.
      if (endPosition == startPosition) {
        startPosition = clampPosition(startPosition - velocity);
        endPosition = startPosition;
      } else {
        endPosition = Math.max(startPosition, clampPosition(endPosition - velocity));
      }
      centerOnEndMarkerAndUpdate();
    }
    updateDisplay();
  }

  @Override
  public void onDrawn() {
    waveformWidth = waveformView.getMeasuredWidth();

    if (prevScrollOffset != scrollOffset && !isDragging || isPlaying || flingVelocity != 0) {
      updateDisplay();
    }
  }


  /**
   * Positions below are pixels along the strip within 0..maxPosition, and maxPosition is the strip
   * width set by resetLayout.
   */
  private boolean endMarkerVisible;
  private int waveformWidth;
  private int maxPosition;
  private int startPosition;         // 开始裁剪的位置
  private int endPosition;           // 结束裁剪的位置
  private int scrollOffset = 0;
  private int prevStartPosition;
  private int prevEndPosition;

  private int prevScrollOffset;

  // data member
  private long playStartMs;
  private long playEndMs;
  private boolean isPlaying;

  /**
   * Needs measured views. maxPosition is the content width minus the marker widths; for example,
   * 1080 wide with 32 px padding on each side and 48 px markers gives 1080-64-96 = 920. It resets
   * scroll and fling and selects the full strip.
   */
  private void resetLayout() {
    waveformView.setDuration(player.getDuration());
    waveformView.setZoom(density);
    maxPosition =  editArea.getMeasuredWidth() - editArea.getPaddingLeft() - editArea.getPaddingRight()
                    - startMarker.getWidth() - endMarker.getWidth();
    prevStartPosition = -1;
    prevEndPosition = -1;
    isTouching = false;
    scrollOffset = 0;
    prevScrollOffset = 0;
    flingVelocity = 0;

    resetMarkers();
    if (endPosition > maxPosition) {
      endPosition = maxPosition;
    }

    updateDisplay();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (isPlaying && player != null) {
      player.setPlayWhenReady(true);
    }
  }

  /**
   * 播放按钮点击事件
   */
  public void onPlayButtonClick(View v){
    startPlayback(startPosition);
  }

  /**
   * 保存按钮点击事件
   */
  public void onConfirm(View v){
    Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.ITEM_ID, "editPageSaveClick");
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, "编辑页面点击保存按钮");
    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
    analytics.logEvent("编辑页点击保存按钮", params);

    playEndMs = waveformView.pixelToTime(endPosition);
    playStartMs = waveformView.pixelToTime(startPosition);

    Log.i("VideoEditActivity", String.format("剪辑开始时间：%d，" +
            " 结束时间：%d，间隔：%d", playStartMs, playEndMs, playEndMs - playStartMs));

    // This is the same 1000 ms minimum that onDrag enforces while dragging.
    if(playEndMs - playStartMs < 1000) {
      Log.i("VideoEditActivity", String.format("剪辑开始时间：%d，" +
              " 结束时间：%d，间隔：%d 小于1秒，" +
              " 不能保存", playStartMs, playEndMs, playEndMs - playStartMs));
      AppUtils.showToast(
              getBaseContext(),
              getResources().getString(R.string.edit_confirm_fail));
      return;
    }
    ClipTrimmer trimmer = new ClipTrimmer();
    trimmer.setListener(new ClipTrimmer.TrimListener() {
      @Override
      public void onProgress(int progress) {
        // Trim callbacks post to the main handler; progress is shown only while the button is in a
        // progress, morphing or waiting state.
        AppUtils.getMainHandler().post(() -> {
          State state = saveButton.getState();
          if (state == State.PROGRESS
                  || state == State.MORPHING
                  || state == State.WAITING_PROGRESS) {
            saveButton.setProgress(progress);
          }
        });
      }

      @Override
      public void onFailure() {
        AppUtils.getMainHandler().post(() -> saveButton.revertAnimation());
      }

      @Override
      public void onSuccess() {
        // After the done animation the screen finishes 1 s later.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_done_white_48dp);
        AppUtils.getMainHandler().post(() -> {
          saveButton.doneLoadingAnimation(getResources().getColor(R.color.colorPrimary), icon);
          AppUtils.getMainHandler().postDelayed(() -> finish(), 1000);
        });
        AppUtils.showToast(
                getBaseContext(),
                getResources().getString(R.string.success_save));
      }
    });

    // The output size comes from the video format, swapped for 90 or 270 degree rotation and
    // rounded down to even sizes, so 1081x721 becomes 1080x720.
    Format format = player.getVideoFormat();
    int width = format.width;
    int height = format.height;
    if (format.rotationDegrees % 180 == 90) {
      width = height;
      height = format.width;
    }
    // 宽高取偶数
    if (width % 2 != 0 ) width -= 1;
    if (height % 2 != 0) height -= 1;
    // Start and end are passed in microseconds, parsed from the two-decimal seconds strings, so
    // trim points fall on hundredths of a second; "3.46" gives roughly 3,460,000.
    trimmer.trim(
            context,
            fileUri,
            (long)(Double.valueOf(pixelsToTimeString(startPosition)) * 1000 * 1000),
            (long)(Double.valueOf(pixelsToTimeString(endPosition)) * 1000 * 1000),
            width,
            height,
            new float[]{1, 0, 0, 0, 1, 1, 0, 1} );

  }



}
