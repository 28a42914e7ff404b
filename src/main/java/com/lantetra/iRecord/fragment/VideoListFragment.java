/*
 * Home screen that lists saved recordings vertically, with an empty view holding a start button,
 * plus a native ad slot. onAttach registers a local receiver for record-pre-started and
 * record-stopped, which hide and show the start button, and starts an ad load; onDetach
 * unregisters the receiver. onCreateView inflates a menu layout that onViewCreated hands to the
 * adapter, and every onResume reloads the recordings from RecordService. setFiles lets other code
 * replace the list contents once the adapter exists.
 */
package com.lantetra.iRecord.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.MyApplication;
import com.lantetra.iRecord.adapter.VideoAdapter;
import com.lantetra.iRecord.nativetemplates.StyleConfig;
import com.lantetra.iRecord.nativetemplates.TemplateView;
import com.lantetra.iRecord.record_libs.RecordService;
import com.lantetra.iRecord.util.ViewUtils;
import com.lantetra.iRecord.widgets.EmptyRecyclerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;

import java.io.File;

public class VideoListFragment extends LayoutFragment {
    /**
     * Created in onViewCreated; until then it is null, which setFiles checks for.
     */
    private VideoAdapter adapter;
    private StatusReceiver statusReceiver;
    private LocalBroadcastManager broadcastManager; // 通知中心
    /**
     * Inflated in onCreateView with no parent and given to the adapter in onViewCreated.
     */
    private View menuView;
    /**
     * Assigned in onViewCreated; the receiver toggles its visibility.
     */
    private Button startButton;

    public VideoListFragment() {
        super(R.layout.videos_fragment);
    }

    /**
     * record-stopped shows the start button again. Any other broadcast with no "result" extra
     * counts as a failure and only gets logged.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // record-stopped is handled before the result extra is read, so it needs no result
            // flag.
            if ("com.lantetra.notice.record-stopped".equals(intent.getAction())) {
                startButton.setVisibility(View.VISIBLE);
                return;
            }
            // A missing result extra reads as false. For example, record-pre-started sent without
            // result=true is logged as a failure and leaves the button visible.
            boolean result = intent.getBooleanExtra("result", false);
            if (!result) {
                Log.i("VideoListFragment", "首页空页面 收到一个执行失败的本地通知:" + intent.getAction());
            } else {
                // Only a successful record-pre-started broadcast hides the start button, until
                // record-stopped shows it again.
                if ("com.lantetra.notice.record-pre-started".equals(intent.getAction())) {
                    startButton.setVisibility(View.GONE);
                }
                Log.i("VideoListFragment", "首页空页面 收到一个本地通知:" + intent.getAction());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The receiver registered in onAttach is removed after super.onDetach() runs.
        broadcastManager.unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        // The recordings are read again on every resume, so files added or deleted elsewhere
        // appear when the user returns.
        super.onResume();
        // 执行视频data数据刷新
        adapter.setData(RecordService.listRecordings(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout id given to the LayoutFragment constructor.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with a null parent, so its root layout params are not applied. It must exist
        // before onViewCreated, which passes it to the adapter.
        menuView = inflater.inflate(R.layout.draw_video_menus, null);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // record-pre-started hides the start button and record-stopped shows it again.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        statusReceiver = new StatusReceiver();

        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.lantetra.notice.record-pre-started");
        localIntentFilter.addAction("com.lantetra.notice.record-stopped");
        broadcastManager.registerReceiver(statusReceiver, localIntentFilter);

        // Any exception while building or starting the ad load is swallowed, so attaching still
        // succeeds without an ad.
        try {
            loadAd(context);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyRecyclerView list = view.findViewById(R.id.video_list);
        // Relies on menuView, which onCreateView set before this runs.
        adapter = new VideoAdapter(getContext(), menuView);
        list.setAdapter(adapter);

        list.setEmptyView(view.findViewById(R.id.empty_view));
        startButton = view.findViewById(R.id.start_btn_in_empty_view);
        // Tapping start asks the app's recorder to show its countdown. The button is hidden later,
        // when a successful record-pre-started broadcast arrives.
        ViewUtils.setClickListenerById(view, R.id.start_btn_in_empty_view, btn -> {
            MyApplication.getInstance().getRecorder().showCountDown();
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(list.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Has no effect before onViewCreated has created the adapter.
     */
    public void setFiles(File[] files) {
        if (adapter != null)
            adapter.setData(files);
    }

    private void loadAd(Context context) {
        String adUnitId = "ca-app-pub-0000000000000000/0000000000";
        Log.i("VideoListFragment", "获取到的广告id为：" + adUnitId);

        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);

        // 设置广告成功加载的回调函数
        builder.forUnifiedNativeAd(nativeAd -> {
            //这个回调函数将在原生广告格式加载成功时被调用。
            Log.i("VideoListFragment", "获取到一个广告" + nativeAd.toString());
            StyleConfig.StyleConfigBuilder styleBuilder = new StyleConfig.StyleConfigBuilder();
            styleBuilder.setCardBackground(null);
            StyleConfig styles = styleBuilder.build();

            // The ad can arrive while no view exists, for example after the view is destroyed.
            // getView() is null then and the ad is dropped.
            View view = getView();
            if (view == null) return;
            TemplateView template = view.findViewById(R.id.ad_template);

            template.setStyles(styles);
            template.setNativeAd(nativeAd);
        });

        //为了构建adLoader构建一个AdListener
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                //处理广告加载失败，并记录错误信息
                Log.i("VideoListFragment", "广告失败回调:" + errorCode);
            }
        });

        //为了构建adLoader构建了NativeAdOptions.Builder
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                .build();
        builder.withNativeAdOptions(nativeAdOptions);

        //获取配置好的adLoader类
        AdLoader adLoader = builder.build();

        // The load runs asynchronously; results arrive only through the callbacks set on the
        // builder above.
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
