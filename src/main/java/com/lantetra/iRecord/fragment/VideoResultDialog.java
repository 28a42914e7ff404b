/*
 * Dialog shown after a recording, previewing one video URI passed in as an argument. showDialog
 * puts the URI string into the arguments, and onCreate parses it back. onCreateView wires five
 * buttons to onClick, and onStart loads the thumbnail and fixes the window size. onClick plays,
 * edits, shares or deletes the video, then dismisses the dialog for every known button.
 */
package com.lantetra.iRecord.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lantetra.apps.irecord.R;
import com.lantetra.iRecord.activity.MainActivity;
import com.lantetra.iRecord.activity.PlayerActivity;
import com.lantetra.iRecord.activity.VideoEditActivity;
import com.lantetra.iRecord.util.AppUtils;
import com.lantetra.iRecord.util.ImageUtils;
import com.lantetra.iRecord.util.ViewUtils;

import java.util.Objects;

/**
 * Uses the inherited context field, set in onAttach, for image loading, sizing and every click
 * action.
 */
public class VideoResultDialog extends ContextFragment implements View.OnClickListener {
    private Uri videoUri;
    private ImageView picView;

    public VideoResultDialog() {
        new Handler();
    }

    /**
     * The URI travels as a string under EXTRA_ORIGINATING_URI, and onCreate parses it back. uri must
     * not be null.
     */
    public static void showDialog(AppCompatActivity activity, Uri uri) {
        VideoResultDialog dialog = new VideoResultDialog();
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_ORIGINATING_URI, uri.toString());
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "v-dialog");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requested here, before the dialog's content is set, because a window feature cannot be
        // requested after that.
        Objects.requireNonNull(getDialog()).requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.video_result_dialog, container);
        picView = view.findViewById(R.id.iv_pic);
        // All five buttons share this fragment as their listener and are told apart by view id in
        // onClick.
        ViewUtils.setClickListenerById(view, R.id.dialog_close_btn, this);
        ViewUtils.setClickListenerById(view, R.id.dialog_play_btn, this);
        ViewUtils.setClickListenerById(view, R.id.op_share, this);
        ViewUtils.setClickListenerById(view, R.id.op_edit, this);
        ViewUtils.setClickListenerById(view, R.id.op_remove, this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onAttach runs before onStart, so context is set here. The image is loaded with a 15 dp
        // value converted to pixels for its transform.
        ImageUtils.loadImageWithTransform(context, picView, videoUri, ViewUtils.dpToPx(context, 15.0F));
        // Fixes the window at 300 by 300 dp, converted to pixels for the screen density; the
        // dialog itself is assumed non-null.
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(
                ViewUtils.dpToPx(context, 300.0F),
                ViewUtils.dpToPx(context, 300.0F));
        Objects.requireNonNull(getDialog()).setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.MyMiddleDialogStyle);
        // Reverses the toString in showDialog. requireNonNull fails at once if the dialog was
        // created without arguments.
        videoUri = Uri.parse(Objects.requireNonNull(this.getArguments()).getString(Intent.EXTRA_ORIGINATING_URI));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.dialog_play_btn:
                // 启动视频播放的 Activity
                Intent intent = new Intent(context, PlayerActivity.class);
                intent.setDataAndType(videoUri, "video/*");
                context.startActivity(intent);
                break;
            // Close does nothing itself and relies on the shared dismiss() after the switch.
            case R.id.dialog_close_btn:
                break;
            case R.id.op_edit:
                VideoEditActivity.start(context, videoUri.toString());
                break;
            case R.id.op_remove:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.delete_confirm_tip);
                builder.setIcon(R.mipmap.ic_launcher);
                // The file is deleted only when the user confirms, and the main screen's list is
                // read again. dismiss() runs as soon as the confirmation is shown.
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Deletes through the content resolver, so videoUri must be a URI the resolver
                    // can delete. The hosting context must be a MainActivity for the list refresh
                    // that follows.
                    context.getContentResolver().delete(videoUri, null, null);
                    ((MainActivity) context).refreshList();
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;
            case R.id.op_share:
                AppUtils.share(context, videoUri);
                break;
            // An unknown id returns without dismissing the dialog.
            default:
                return;
        }
        // Reached by every listed case, including remove, whose confirmation is a separate
        // AlertDialog that outlives this one.
        dismiss();
    }
}
