/*
 * Settings screen that reacts to changes in shared preferences. Turning the floating-window
 * preference on or off starts or stops the app's floating service. When overlays are not yet
 * allowed, it also shows a toast and opens the system overlay permission screen with request code
 * 0, and onActivityResult starts the service again once permission exists. The change listener is
 * registered in onAttach and removed in onDetach, so it only fires while the fragment is attached.
 * The version row shows a fixed version and copies it to the clipboard when tapped.
 */
package com.lantetra.iRecord.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.lantetra.apps.irecord.R;
import com.yarolegovich.mp.MaterialStandardPreference;
import com.yarolegovich.mp.io.SharedPrefsStorage;
import com.lantetra.iRecord.util.AppUtils;

import java.util.Objects;

public class SettingFragment extends LayoutFragment {

    public SettingFragment() {
        super(R.layout.settings_fragment);
    }

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners, and the same instance must be passed to unregister. It runs for every changed key
     * but acts only on the floating-show key, which reads as false when absent.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = (prefs, key) -> {
        // 浮窗开关
        if (getString(R.string.pref_floating_show).equals(key)) {
            boolean isChecked = prefs.getBoolean(key, false);
            Log.i("SettingFragment", "key: " + key + ", value: " + isChecked);
            Intent intentFloat = new Intent("com.lantetra.notice.floating-status-changed");
            // The intent is made explicit with the app's own package, since Android rejects
            // implicit intents for startService and stopService.
            intentFloat.setPackage(Objects.requireNonNull(getContext()).getPackageName());
            Context context = getContext();
            // The service is started or stopped before the permission check, so checking the box
            // starts it even when overlays are still denied.
            if (isChecked) {
                context.startService(intentFloat);
            } else {
                context.stopService(intentFloat);
            }
            // Example: checked with overlays denied shows the toast and opens the permission
            // screen; checked with overlays allowed only starts the service; unchecked never asks.
            if (isChecked && !Settings.canDrawOverlays(getContext())) {
                AppUtils.showToast(getContext(), R.string.ask_auth);
                Uri uri = Uri.parse("package:" + getContext().getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                startActivityForResult(intent, 0);
            }
        }
    };

    /**
     * Back from the overlay permission screen, which answers RESULT_CANCELED whatever was chosen:
     * once overlays are allowed, the floating service is started again so that it shows the bar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; only a fresh canDrawOverlays check decides whether to start the
        // service again.
        if (requestCode == 0 && Settings.canDrawOverlays(getContext())) {
            Intent intentFloat = new Intent("com.lantetra.notice.floating-status-changed");
            intentFloat.setPackage(getContext().getPackageName());
            getContext().startService(intentFloat);
        }
    }

    @Override
    public void onDetach() {
        // Removes the listener that onAttach registered before calling super.onDetach().
        SharedPrefsStorage.of(getContext()).getPreferences()
                .unregisterOnSharedPreferenceChangeListener(prefChangeListener);
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Uses the context passed in rather than getContext(); the same listener field is removed
        // again in onDetach.
        SharedPrefsStorage.of(context).getPreferences()
                .registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialStandardPreference versionPref = view.findViewById(R.id.pref_version);
        // The summary and the text copied to the clipboard below are separate literals, the copied
        // one without the V prefix, so both must be edited together.
        versionPref.setSummary("V0.3.0");

        versionPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                // getContext() is null once the fragment is detached, so the tap is ignored then.
                if (context == null) return;

                copyVersionToClipboard(context);
                AppUtils.showToast(context, "Version Name copied to clipboard!");
            }

            private void copyVersionToClipboard(Context context) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                String text = "0.3.0";
                ClipData clip = ClipData.newPlainText("Label", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }
}
