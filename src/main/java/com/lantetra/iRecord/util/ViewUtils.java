package com.lantetra.iRecord.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ViewUtils {

    /**
     * <p>Converts density independent pixels to regular pixels. Most layout metrics
     * are based on regular sized pixels. However, the actual size of the layout
     * metrics on the screen depends on the screen you are displaying on. In other
     * words, the actual size of a <em>px</em> is different on a high density than
     * on a low density screens.</p>
     * @param context Context (for display metrics).
     * @param dp DIP.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * If the id is not found, nothing happens and no exception is thrown.
     */
    public static void setClickListenerById(Activity dialog, int id, View.OnClickListener clickListener) {
        View button = dialog.findViewById(id);
        setClickListener(button, clickListener);
    }

    public static void setClickListenerById(View view, int id, View.OnClickListener clickListener) {
        View button = view.findViewById(id);
        setClickListener(button, clickListener);
    }

    /**
     * A null view is ignored, so lookups by id may pass their result straight in.
     */
    public static void setClickListener(View button, View.OnClickListener clickListener) {
        if (button != null) {
            button.setOnClickListener(clickListener);
        }
    }
}
