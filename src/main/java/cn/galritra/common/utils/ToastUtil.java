/*
 * Shows short or long toasts from string resources or plain text, and can join a resource string
 * before or after given text. Every path ends in the private showToast, which reuses one static
 * Toast, so a new message replaces the text of the current toast instead of queueing another one.
 */
package cn.galritra.common.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

@SuppressWarnings("unused")
public class ToastUtil {

    /**
     * Created with the application context from AppUtil on the first message and reused
     * afterwards. It is used on whatever thread calls showToast, so code running off the UI thread
     * should go through showToastNotUI.
     */
    private static Toast sToast;

    public static void showToastNotUI(Activity activity, int resId) {
        // A null or finishing activity skips the toast entirely.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showToast(resId));
    }

    public static void showToastNotUI(Activity activity, String text) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> showToast(text));
    }

    public static void showToast(int resId) {
        showShortToast(resId);
    }

    public static void showToast(String text) {
        showShortToast(text);
    }

    public static void showShortToast(int resId) {
        showShortToast(AppUtil.getApp().getString(resId));
    }

    public static void showShortToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(int resId) {
        showLongToast(AppUtil.getApp().getString(resId));
    }

    public static void showLongToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public static void showMergeToast(String text, int baseTextResId) {
        // The given text comes first and the resource string follows with no separator: text "5"
        // and a resource reading "min" give "5min".
        showShortToast(String.format("%s%s", text, AppUtil.getApp().getString(baseTextResId)));
    }

    public static void showLongMergeToast(String text, int baseTextResId) {
        showLongToast(String.format("%s%s", text, AppUtil.getApp().getString(baseTextResId)));
    }

    public static void showMergeToast(int baseTextResId, String text) {
        showShortToast(String.format("%s%s", AppUtil.getApp().getString(baseTextResId), text));
    }

    public static void showLongMergeToast(int baseTextResId, String text) {
        showLongToast(String.format("%s%s", AppUtil.getApp().getString(baseTextResId), text));
    }

    private static void showToast(String text, int duration) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (sToast == null) {
            sToast = Toast.makeText(AppUtil.getApp(), text, duration);
            sToast.show();
        } else {
            sToast.setText(text);
            // The duration is set before show, so the reused toast takes the new length.
            sToast.setDuration(duration);
            sToast.show();
        }
    }
}
