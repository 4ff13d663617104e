// Stand-in for XXPermissions (com.hjq.permissions), which no registry here serves. It keeps only
// what this app calls; it is not the library.
package com.hjq.permissions;

import java.util.List;

/** Result of {@link XXPermissions#request}. */
public interface OnPermissionCallback {

    /**
     * Called with the permissions that are granted; {@code allGranted} says whether that is every
     * permission asked for.
     */
    void onGranted(List<String> permissions, boolean allGranted);

    /**
     * Called with the permissions that are denied; {@code doNotAskAgain} is true when at least one
     * of them may no longer be asked for (denied and no rationale to show), so only the app's
     * settings page can grant it.
     */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
