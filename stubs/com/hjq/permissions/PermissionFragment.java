// Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves. It keeps only
// what this app calls; it is not the library.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headless framework fragment that asks for permissions on behalf of an activity that has no
 * androidx activity-result registry, and removes itself once the answer is in.
 */
@SuppressWarnings("deprecation")
public final class PermissionFragment extends Fragment {

    interface ResultListener {
        void onResult(Map<String, Boolean> result);
    }

    private static final int REQUEST_CODE = 0x5A17;

    private String[] permissions;
    private ResultListener listener;

    public PermissionFragment() {
    }

    static void request(Activity activity, String[] permissions, ResultListener listener) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.listener = listener;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null || permissions == null) {
            // Recreated by the system without a caller to answer: nothing left to do.
            detach();
            return;
        }
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        ResultListener l = listener;
        listener = null;
        detach();
        if (l != null) l.onResult(result);
    }

    private void detach() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
