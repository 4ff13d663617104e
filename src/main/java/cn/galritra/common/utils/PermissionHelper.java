/*
 * Checks and requests Android runtime permissions and passes the results on to registered
 * callbacks. The static methods read the current grant state directly. An instance holds a fixed
 * permission list with optional descriptions matched by index; request asks the system only for
 * the permissions still denied and posts an immediate granted result for the rest. The host must
 * then forward its own onRequestPermissionsResult here, where the stored request code filters out
 * unrelated replies. Matching results are posted on the main thread to every callback in a
 * copy-on-write list, so callbacks can be added or removed while a notification is running.
 */
package cn.galritra.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cn.galritra.common.concurrent.ExecutorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @apiNote 权限请求辅助类
 */
@Deprecated
@SuppressWarnings("unused")
public final class PermissionHelper {

    public static final String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Copy-on-write, so the main-thread loop in notifyPermissionResult walks a snapshot even if
     * callbacks are added or removed during the loop.
     */
    private final List<PermissionCallback> mPermissionCallbackList = new CopyOnWriteArrayList<>();
    private final String[] mRequiredPermissions;
    /**
     * Matched to mRequiredPermissions by index. It may be null or shorter than that array; any
     * missing entry counts as no description.
     */
    private final String[] mRequirePermissionDesc;
    private final Context mContext;
    /**
     * Set only when request actually asks the system for something. It starts at 0, so a reply
     * with request code 0 is accepted even before any request has been made.
     */
    private int mRequestCode;

    public interface PermissionCallback {

        void onPermissionResult(PermissionHelper helper, String permission, boolean isGranted);
    }

    public PermissionHelper(Context context, String[] permissions
            , String[] descriptions) {
        // If UIUtils.getSafeContext returns null, construction fails here with
        // NullPointerException instead of in a later check. Both arrays are kept by reference.
        mContext = Objects.requireNonNull(UIUtils.getSafeContext(context));
        mRequiredPermissions = permissions;
        mRequirePermissionDesc = descriptions;
    }

    public static boolean isGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when every permission is granted, checked in order and stopping at the first one
     * that is not. An empty array gives true.
     */
    public static boolean isAllGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only an explicit PERMISSION_DENIED entry fails. An empty result array gives true.
     */
    public static boolean isAllGranted(int[] grantResult) {
        for (int it : grantResult) {
            if (PackageManager.PERMISSION_DENIED == it) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one permission needs no rationale. A permission that has never been
     * requested also has the rationale flag false, so it counts as denied forever here too.
     */
    public static boolean isPermissionDeniedForever(
            Fragment fragment, String[] permissions) {
        for (String permission : permissions) {
            if (!fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDenied(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Returns true when nothing needs to be asked, either because every listed permission is
     * already granted or because the list is null. Callbacks for granted permissions are still
     * posted and run later. Returns false after the system dialog is launched, and the results
     * come back through onRequestPermissionsResult. Example: with {CAMERA, RECORD_AUDIO} and only
     * CAMERA granted, CAMERA is reported granted, RECORD_AUDIO is requested, and the method
     * returns false.
     */
    public boolean request(Activity activity, int requestCode) {
        Objects.requireNonNull(activity);
        List<String> requestList = new ArrayList<>();
        if (mRequiredPermissions != null) {
            int length = mRequiredPermissions.length;
            for (int i = 0; i < length; i++) {
                String permission = mRequiredPermissions[i];
                String desc = null;
                // Same bounds check as getPermissionDesc, written inline.
                if (mRequirePermissionDesc != null && mRequirePermissionDesc.length > i) {
                    desc = mRequirePermissionDesc[i];
                }
                if (isDenied(mContext, permission)) {
                    requestList.add(permission);
                    if (!TextUtils.isEmpty(desc)) {
                        requestList.add(desc);
                    }
                } else {
                    // Posted to the main thread, so the callback runs after request has returned.
                    notifyPermissionResult(permission, true);
                }
            }
        }
        if (requestList.isEmpty()) {
            return true;
        } else {
            // The code is remembered only when a request is really sent, so that the later reply
            // can be matched.
            mRequestCode = requestCode;
            ActivityCompat.requestPermissions(activity
                    , requestList.toArray(new String[0]), requestCode);
            return false;
        }
    }

    /**
     * Same flow as the Activity overload, but the request goes through the Fragment, so the system
     * reply arrives at that Fragment's onRequestPermissionsResult.
     */
    public boolean request(Fragment fragment, int requestCode) {
        Objects.requireNonNull(fragment);
        List<String> requestList = new ArrayList<>();
        if (mRequiredPermissions != null) {
            int length = mRequiredPermissions.length;
            for (int i = 0; i < length; i++) {
                String permission = mRequiredPermissions[i];
                String desc = getPermissionDesc(i);
                if (isDenied(mContext, permission)) {
                    requestList.add(permission);
                    if (!TextUtils.isEmpty(desc)) {
                        requestList.add(desc);
                    }
                } else {
                    notifyPermissionResult(permission, true);
                }
            }
        }
        if (requestList.isEmpty()) {
            return true;
        } else {
            mRequestCode = requestCode;
            fragment.requestPermissions(requestList.toArray(new String[0]), requestCode);
            return false;
        }
    }

    private String getPermissionDesc(int index) {
        if (mRequirePermissionDesc != null && mRequirePermissionDesc.length > index) {
            return mRequirePermissionDesc[index];
        } else {
            return null;
        }
    }

    /**
     * Each callback receives this helper as well, so one callback shared by several helpers can
     * tell them apart. Null entries are skipped.
     */
    private void notifyPermissionResult(String permission, boolean isGranted) {
        ExecutorHelper.postInMain(() -> {
            for (PermissionCallback callback : mPermissionCallbackList) {
                if (callback == null) {
                    continue;
                }
                callback.onPermissionResult(this, permission, isGranted);
            }
        });
    }

    public void addPermissionCallback(PermissionCallback callback) {
        // A null callback is rejected at once. Adding the same callback twice means it is notified
        // twice.
        mPermissionCallbackList.add(Objects.requireNonNull(callback));
    }

    public void removePermissionCallback(PermissionCallback callback) {
        if (callback == null) {
            return;
        }
        // Removes only one occurrence of the callback.
        mPermissionCallbackList.remove(callback);
    }

    /**
     * Has to be forwarded from the host's own onRequestPermissionsResult. The loop follows
     * grantResults, so permissions must be at least as long. Only the helper's own permissions are
     * reported, not the descriptions sent with them.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A reply with a different code belongs to another request made by the host, so it is
        // dropped.
        if (mRequestCode != requestCode) {
            return;
        }
        int size = grantResults.length;
        for (int i = 0; i < size; i++) {
            // A description rides in the request after its permission (see request); the system
            // answers it as a denied name, which is no permission to report.
            if (mRequiredPermissions == null
                    || !Arrays.asList(mRequiredPermissions).contains(permissions[i])) {
                continue;
            }
            notifyPermissionResult(
                    permissions[i],
                    grantResults[i] == PackageManager.PERMISSION_GRANTED
            );
        }
    }

}
