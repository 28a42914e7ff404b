package com.lantetra.iRecord.util;

import android.net.Uri;

public class TimestampedUri {

    /**
     * Inserts "-" and the Unix time in seconds before the extension, so "a.mp4" at second 1234
     * becomes "a-1234.mp4" and "a.b.mp4" becomes "a.b-1234.mp4". The last path segment must
     * contain a dot.
     */
    public static Uri withTimestamp(Uri uri) {
        // Split at the last dot only, so the extension is kept whole.
        String[] nameSplit = uri.getLastPathSegment().split("\\.(?=[^.]*$)");
        long unixTime = System.currentTimeMillis() / 1000;
        return new Uri.Builder().scheme(uri.getScheme())
                .authority(uri.getAuthority())
                .path(uri.getPath()
                        .replace(uri.getLastPathSegment(),
                                nameSplit[0] + "-" + unixTime + "." + nameSplit[1]))
                .build();
    }
}
