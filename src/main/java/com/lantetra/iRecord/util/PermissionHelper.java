/*
 * Checks and requests runtime permissions, counting a permission as granted only when its runtime
 * grant passes and, where an app-ops op name is mapped, its app-ops mode passes too. A caller's
 * requestPermissions on the singleton either returns 1 or starts a system request (Activity) or
 * broadcast (other contexts). The Activity's result is then forwarded to
 * onRequestPermissionsResult, which re-checks each permission and reports it to the granted or
 * denied listener. The static isPermissionAllowed and checkOrRequestPermission separately check
 * one vendor-specific app-op by reflection and send the user to settings when it is not allowed.
 */
package com.lantetra.iRecord.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lantetra.iRecord.floating.FloatingWindowHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 统一管理应用动态权限申请
 */
public class PermissionHelper {

    /**
     * Maps a permission name to the app-ops op name checked alongside it; a permission with no
     * entry is judged on its runtime grant alone.
     */
    private static final HashMap<String, String> permissionOps = new HashMap<>();
    /**
     * App-ops mode that counts as passing, and also the starting value of the op result, so an op
     * that is never checked passes.
     */
    private static int opResultOk = AppOpsManager.MODE_ALLOWED;

    private PermissionHelper(){

    }

    private static boolean isOpCheckEnabled() {
        return true;
    }

    /**
     * Returns true on any device where isXiaomi is false. Otherwise it calls the
     * checkOpNoThrow(int, int, String) overload by reflection with op code 10021, this app's uid
     * and its package name. Only MODE_ALLOWED passes, and a missing method or a failed call counts
     * as not allowed.
     */
    public static boolean isPermissionAllowed(Context ctxt) {
        if (!StatusBarHelper.isXiaomi()) {
            return true;
        }
        AppOpsManager appOpsManager = (AppOpsManager) ctxt.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Class clazz = appOpsManager.getClass();
            Method checkOp = clazz.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int op = (int) checkOp.invoke(appOpsManager, 10021, android.os.Process.myUid(), ctxt.getPackageName());
            return op == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e("PermissionHelper", "not support" , e);
            return false;
        }
    }

    private boolean checkPermission(Context ctxt, AppOpsManager opsMgr, String permission) {
        boolean granted = true;
        int permCheckResult;// 动态权限申请中结果
        int opCheckResult = opResultOk; //app ops 权限结果
        if (isOpCheckEnabled()) {
            permCheckResult = ContextCompat.checkSelfPermission(ctxt, permission);
            if (opsMgr != null) {
                String op = permissionOps.get(permission);
                if (!TextUtils.isEmpty(op)) {
                    try {
                        // If this throws, opCheckResult stays at opResultOk, so the answer falls
                        // back to the runtime check alone.
                        opCheckResult = opsMgr.checkOpNoThrow(op, Binder.getCallingUid(), ctxt.getPackageName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            permCheckResult = ContextCompat.checkSelfPermission(ctxt, permission);
        }
        // Both checks must pass: a runtime grant whose app-op is ignored or errored still yields
        // false.
        granted = ((permCheckResult == PackageManager.PERMISSION_GRANTED) && (opCheckResult == opResultOk));
        return granted;
    }

    /**
     * The JVM initializes the holder class on its first access, so the single instance is created
     * lazily and only once.
     */
    public static PermissionHelper getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static PermissionHelper instance = new PermissionHelper() ;
    }

    /**
     * 申请结果回调
     */
    public interface PermissionGrantedListener {
        void onGranted(int requestCode, String permission);
    }

    public interface PermissionDeniedListener {
        void onDenied(int requestCode, String permission);
    }

    /**
     * Every input, including the two listed permissions, ends in a return of null, and
     * requestPermissions does not use the result.
     */
    private static String resolvePermission(Context ctxt, String permission) {
        if (permission == null) {
            return null;
        }

        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case Manifest.permission.READ_PHONE_STATE:
            default:
                return null;
        }
    }

    /**
     * On denial it shows a toast, opens the settings screen through FloatingWindowHelper and
     * returns false at once without waiting, so the check has to be repeated after the user comes
     * back.
     */
    public static boolean checkOrRequestPermission(Context context) {
        if (!isPermissionAllowed(context)) {
            //权限被禁止，需后台启动权限
            Log.i("PermissionHelper", "操作被禁止，需后台启动权限");
            AppUtils.showToast(context, "请授权 后台启动权限");
            FloatingWindowHelper.openPermissionSettings(context);
            return false;
        }
        return true;
    }


    /**
     * do need to request new permission
     *
     * @return 1 if no request is needed, otherwise 0
     */
    public int requestPermissions(Context ctxt, int requestCode, String... permissions) {
        ArrayList<String> needRequestPermissions = new ArrayList<>();
        boolean needRequest = false;
        AppOpsManager appOpsManager = null;
        if (isOpCheckEnabled()) {
            appOpsManager = (AppOpsManager) ctxt.getSystemService(Context.APP_OPS_SERVICE);
        }

        // Each permission is checked on its own; with no arguments nothing is collected and the
        // method returns 1.
        for (String permission : permissions) {
            if (!checkPermission(ctxt, appOpsManager, permission)) {
                needRequest = true;
                needRequestPermissions.add(permission);
            }
        }

        if (!needRequest) {
            return 1;
        }

        // An Activity can host the system dialog, and its result arrives in the Activity's
        // onRequestPermissionsResult with the same requestCode, to be passed on to this class;
        // other contexts get one broadcast per missing permission instead.
        if (ctxt instanceof Activity) {
            Activity activity = (Activity) ctxt;
            for (String p : needRequestPermissions) {
                if (shouldShowRationale(activity, p)) {
                    resolvePermission(activity, p);
                }
            }
            if (needRequestPermissions.size() > 0)
                ActivityCompat.requestPermissions(activity, needRequestPermissions.toArray(new String[]{}), requestCode);
        } else {
            for (String p : needRequestPermissions) {
                sendPermissionBroadcast(ctxt, p);
            }
        }

        return 0;
    }

    public void onRequestPermissionsResult(Context ctxt, int requestCode,
                                           String[] permissions, int[] grantResults,
                                           PermissionGrantedListener grantedListener,
                                           PermissionDeniedListener deniedListener) {
        // Only index pairs present in both arrays are reported, and an empty result, as the system
        // delivers for an interrupted request, produces a single onDenied with a null permission.
        int count = Math.min(permissions.length, grantResults.length);
        if (count <= 0) {
            if (deniedListener != null)
                deniedListener.onDenied(requestCode, null);
            return;
        }
        AppOpsManager appOpsManager = null;
        if (isOpCheckEnabled()) {
            appOpsManager = (AppOpsManager) ctxt.getSystemService(Context.APP_OPS_SERVICE);
        }
        for (int i = 0; i < count; i++) {
            String permission = permissions[i];
            // A system grant is re-checked with checkPermission, so a permission whose app-op is
            // not allowed reaches deniedListener even though the dialog granted it.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED &&
                    checkPermission(ctxt, appOpsManager, permission)) {
                if (grantedListener != null)
                    grantedListener.onGranted(requestCode, permission);
            } else {
                if (deniedListener != null)
                    deniedListener.onDenied(requestCode, permission);
            }
        }
    }

    /**
     * Receivers must filter on the "permission_broad_cast" action, and the permission name, not a
     * numeric code, travels in the extra keyed "receiver_request_code".
     */
    public void sendPermissionBroadcast(Context context, String permission) {
        Intent intent = new Intent();
        intent.setAction("permission_broad_cast");
        intent.putExtra("receiver_request_code", permission);
        context.sendBroadcast(intent);
    }

    /**
     * Inverts the platform answer: true when the system says no explanation is needed, as before a
     * first request or after the user chose not to be asked again.
     */
    public boolean shouldShowRationale(Activity activity, String p) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
    }
}
