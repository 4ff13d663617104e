// Stand-in for the MIUI device-identifier SDK (com.miui.deviceid), which no registry here serves.
// It is a device service this build has no ROM for: every identifier is unavailable (null).
package com.miui.deviceid;

import android.content.Context;

/** The ROM's advertising / vendor identifiers; none are available here. */
public final class IdentifierManager {

    private IdentifierManager() {
    }

    /** Vendor advertising id, or null when the ROM offers none. */
    public static String getVAID(Context context) {
        return null;
    }

    /** Open advertising id, or null when the ROM offers none. */
    public static String getOAID(Context context) {
        return null;
    }
}
