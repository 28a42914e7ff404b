/*
 * Reads a video's duration, display size and rotation through MediaMetadataRetriever and packs
 * them into a VideoInfo, together with the file name, size and modification time from the given
 * File. extractMediaInfo returns null on any failure but still releases the retriever.
 * formatDuration turns the stored seconds into a clock string, and VideoInfo sorts newest first by
 * modification time.
 */
package com.lantetra.iRecord.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class MediaUtils {

    /**
     * Metadata comes only from the Uri, while the File is read only for its name, length and
     * timestamp, so the two are expected to describe the same video.
     */
    public static VideoInfo extractMediaInfo(Context context, Uri videoUri, File f) {
        VideoInfo info = new VideoInfo();
        int r = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(context, videoUri);
            String duration =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            // rotation 为真实的播放时应旋转角度，若为 90的奇数倍，应该交换宽高
            if (!Strings.isEmptyOrWhitespace(rotation)) {
                r = Integer.valueOf(rotation);
                info.setRotation(r);
            }
            // 视频显示的宽与高要进行变换
            if (r % 180 == 90) {
                String temp = width;
                width = height;
                height = temp;
            }

            info.setUri(videoUri);

            // Metadata duration is in milliseconds, and integer division keeps whole seconds, so
            // 12345 becomes 12; a missing field leaves VideoInfo's default of 0.
            if (!Strings.isEmptyOrWhitespace(duration)) {
                info.setDuration(Long.parseLong(duration) / 1000);
            }

            if (!Strings.isEmptyOrWhitespace(width)) {
                info.setWidth(Integer.valueOf(width));
            }

            if (!Strings.isEmptyOrWhitespace(height)) {
                info.setHeight(Integer.valueOf(height));
            }

            info.setFileName(f.getName());
            info.setFile(f);
            info.setSize(f.length());
            info.setLastModified(f.lastModified());
        } catch (Exception e) {
            Log.e("TAG", "MediaMetadataRetriever exception ", e);
            return null;
        } finally {
            // The finally block runs on both the success path and the null-returning path, so the
            // retriever is released either way.
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e("TAG", "MediaMetadataRetriever release exception ", e);
            }
        }
        return info;
    }

    /**
     * 格式化时长（秒）
     */
    public static String formatDuration(long durationS) {
        // Example: 3725 seconds gives minute 62 and second 5, and since it is at least 3600 it
        // prints "01:02:05"; 45 prints "00:45"; zero or negative input prints "00:00".
        long minute = durationS / 60;
        long second = durationS % 60;
        return durationS <= 0 ? "00:00" :
                durationS < 60 ? String.format(Locale.getDefault(),"00:%02d",(second < 0 ? 0 : second))
                        : durationS < 60 * 60 ? String.format(Locale.getDefault(),"%02d:%02d", minute,second)
                        : String.format(Locale.getDefault(),"%02d:%02d:%02d",
                        minute / 60, minute % 60, second);
    }

    /**
     * Holds one video's metadata; compareTo orders by lastModified descending, so a sorted list
     * starts with the most recent file.
     */
    public static class VideoInfo implements Comparable<VideoInfo> {
        private long lastModified;
        /**
         * Whole seconds, as set by extractMediaInfo.
         */
        private long duration;
        private long size;
        /**
         * Display width and height, already swapped for a 90 or 270 rotation by extractMediaInfo.
         */
        private int width;
        private int height;
        private Uri uri;
        private String fileName;
        private File file;
        private int rotation; // 视频旋转角度

        public long getDuration() {
            return duration;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setUri(Uri videoUri) {
            this.uri = videoUri;
        }

        public void setFile(File f) {
            this.file = f;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public File getFile() {
            return file;
        }

        public void setRotation(int r) {
            this.rotation = r;
        }

        public void setLastModified(long lastModified) {
            this.lastModified = lastModified;
        }

        public String getFileName() {
            return fileName;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public int getHeight() {
            return height;
        }

        public long getLastModified() {
            return lastModified;
        }

        @Override
        public int compareTo(VideoInfo o) {
            // Negating Long.compare's result of -1, 0 or 1 reverses the order without overflow, so
            // a larger timestamp, the newer file, sorts first.
            return Long.compare(lastModified, o.getLastModified()) * -1;
        }

        public long getSize() {
            return size;
        }

        public Uri getUri() {
            return uri;
        }

        public int getWidth() {
            return width;
        }
    }
}
