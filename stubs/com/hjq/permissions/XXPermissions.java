// Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves. It keeps only
// what this app calls; it is not the library.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks and requests Android runtime permissions:
 * {@code XXPermissions.with(activity).permission(...).request(callback)}.
 * <p>
 * Permissions already granted are reported at once. The others are requested from the activity
 * (through its androidx activity-result registry, or a headless framework fragment for a plain
 * activity) and the answer is reported as granted / denied; "do not ask again" means denied with no
 * rationale to show.
 */
public final class XXPermissions {

    private static final String TAG = "XXPermissions";
    private static final AtomicInteger SEQ = new AtomicInteger();

    private final Context context;
    private final LinkedHashSet<String> permissions = new LinkedHashSet<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        if (permissions != null) this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public XXPermissions permission(String[]... groups) {
        if (groups != null) {
            for (String[] group : groups) {
                if (group != null) permissions.addAll(Arrays.asList(group));
            }
        }
        return this;
    }

    public XXPermissions permission(List<String> permissions) {
        if (permissions != null) this.permissions.addAll(permissions);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        final List<String> all = new ArrayList<>(permissions);
        final List<String> toRequest = new ArrayList<>();
        for (String permission : all) {
            if (!isGranted(context, permission)) toRequest.add(permission);
        }
        if (toRequest.isEmpty()) {
            if (callback != null) callback.onGranted(all, true);
            return;
        }

        final Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "no live activity to ask for " + toRequest);
            report(null, all, null, callback);
            return;
        }
        // Permissions the system cannot ask for on this version are reported as they are.
        final List<String> askable = new ArrayList<>();
        for (String permission : toRequest) {
            if (isRequestable(permission)) askable.add(permission);
        }
        if (askable.isEmpty()) {
            report(activity, all, null, callback);
            return;
        }
        String[] ask = askable.toArray(new String[0]);
        if (activity instanceof ComponentActivity) {
            ActivityResultRegistry registry = ((ComponentActivity) activity).getActivityResultRegistry();
            @SuppressWarnings("unchecked")
            final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = registry.register(
                    "XXPermissions#" + SEQ.incrementAndGet(),
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        launcher[0].unregister();
                        report(activity, all, result, callback);
                    });
            launcher[0].launch(ask);
        } else {
            PermissionFragment.request(activity, ask, result -> report(activity, all, result, callback));
        }
    }

    /**
     * Opens the app's details page in the system settings, where the user can grant what was
     * permanently denied.
     */
    public static void startPermissionActivity(Context context, List<String> permissions) {
        if (context == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (findActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "cannot open the app settings page for " + permissions, e);
        }
    }

    private static void report(Activity activity, List<String> all, Map<String, Boolean> result,
                               OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        Context ctx = activity;
        for (String permission : all) {
            Boolean answer = result == null ? null : result.get(permission);
            boolean ok = answer != null ? answer : (ctx != null && isGranted(ctx, permission));
            (ok ? granted : denied).add(permission);
        }
        if (callback == null) return;
        if (denied.isEmpty()) {
            callback.onGranted(granted, true);
            return;
        }
        if (!granted.isEmpty()) callback.onGranted(granted, false);
        boolean never = false;
        if (activity != null) {
            for (String permission : denied) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    never = true;
                    break;
                }
            }
        }
        callback.onDenied(denied, never);
    }

    private static boolean isGranted(Context context, String permission) {
        int sdk = Build.VERSION.SDK_INT;
        if (Permission.POST_NOTIFICATIONS.equals(permission) && sdk < Build.VERSION_CODES.TIRAMISU) {
            // Before Android 13 notifications are no runtime permission but a per-app switch.
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        if (Permission.WRITE_EXTERNAL_STORAGE.equals(permission) && sdk >= Build.VERSION_CODES.R
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R) {
            // With scoped storage (Android 11+, target 30+) the permission grants nothing more and
            // the system no longer hands it out: the app's own storage needs none.
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isRequestable(String permission) {
        return !(Permission.POST_NOTIFICATIONS.equals(permission)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU);
    }

    private static Activity findActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) return (Activity) c;
            if (!(c instanceof ContextWrapper)) return null;
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == c) return null;
            c = base;
        }
        return null;
    }
}
