/*
 * RecyclerView adapter that lists recordings and shares one popup menu among all rows. setData
 * turns each File into a FileProvider Uri, reads its metadata through MediaUtils, drops unreadable
 * files and sorts the rest. Tapping a row records it in selected and shows the popup under it. The
 * popup's buttons act on selected, playing, editing or sharing it, or deleting its file and
 * removing it from the list.
 */
package com.lantetra.iRecord.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.activity.PlayerActivity;
import com.lantetra.iRecord.activity.VideoEditActivity;
import com.lantetra.iRecord.util.AppUtils;
import com.lantetra.iRecord.util.ImageUtils;
import com.lantetra.iRecord.util.MediaUtils;
import com.lantetra.iRecord.util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row per recording, newest first. Tapping a row opens the menu view for that recording.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private final Context context;
    /**
     * The last argument makes the popup focusable, so it takes input while shown and can be
     * dismissed by touching outside it.
     */
    private final PopupWindow menu;
    private final List<MediaUtils.VideoInfo> videos = new ArrayList<>();
    /**
     * Set on each row tap, before the menu shows, so every menu action reads the row that opened
     * it.
     */
    private MediaUtils.VideoInfo selected;

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final TextView duration;
        final TextView size;

        ViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.iv_thumb);
            name = view.findViewById(R.id.tv_name);
            duration = view.findViewById(R.id.tv_duration);
            size = view.findViewById(R.id.tv_size);
        }
    }

    public VideoAdapter(Context context, View menuView) {
        this.context = context;
        menu = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        ViewUtils.setClickListenerById(menuView, R.id.menu_play, v -> {
            Intent intent = new Intent(context, PlayerActivity.class);
            // The read grant lets the player open the FileProvider Uri.
            intent.setDataAndType(selected.getUri(), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            menu.dismiss();
        });
        ViewUtils.setClickListenerById(menuView, R.id.menu_edit, v -> {
            VideoEditActivity.start(context, selected.getUri().toString());
            menu.dismiss();
        });
        ViewUtils.setClickListenerById(menuView, R.id.menu_share, v -> {
            AppUtils.share(context, selected.getUri());
            menu.dismiss();
        });
        ViewUtils.setClickListenerById(menuView, R.id.menu_remove, v -> {
            // The row disappears only if the file was actually deleted; on failure the menu just
            // closes.
            if (selected.getFile().delete()) {
                videos.remove(selected);
                notifyDataSetChanged();
            }
            menu.dismiss();
        });
    }

    /**
     * Null means no recordings. Files whose metadata cannot be read are left out.
     */
    public void setData(File[] files) {
        videos.clear();
        if (files != null) {
            for (File file : files) {
                // The authority is the package name plus ".fileProvider" and must match the
                // provider declared in the manifest, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                MediaUtils.VideoInfo info = MediaUtils.extractMediaInfo(context, uri, file);
                if (info != null) {
                    videos.add(info);
                }
            }
        }
        // Sorting uses VideoInfo's own ordering.
        Collections.sort(videos);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MediaUtils.VideoInfo info = videos.get(position);
        ImageUtils.loadImage(context, holder.thumb, info.getUri());
        holder.name.setText(info.getFileName());
        holder.duration.setText(MediaUtils.formatDuration(info.getDuration()));
        holder.size.setText(ImageUtils.formatFileSize(info.getSize()));
        // The listener is rebound on every bind, so a recycled view always selects the item now at
        // its position.
        holder.itemView.setOnClickListener(v -> {
            selected = info;
            menu.showAsDropDown(v);
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }
}
