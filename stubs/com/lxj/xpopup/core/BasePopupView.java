// Stand-in for XPopup (com.lxj.xpopup), which no registry here serves. It keeps only what this app
// calls; it is not the library.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.enums.PopupStatus;

/**
 * A popup shown as a full-screen layer over the activity's content ({@code android.R.id.content}):
 * the layer is the (optional) shadow, {@link #getPopupContentView()} sits in it.
 * <p>
 * Lifecycle: the first {@link #show()} inflates the content and calls {@link #onCreate()}; the
 * popup counts as shown once the show animation ends. {@link #dismiss()}
 * animates out, removes the layer and calls {@link #onDismiss()}. When the activity is destroyed
 * the popup is removed and {@link #onDestroy()} is called.
 */
public abstract class BasePopupView extends FrameLayout {

    public PopupInfo popupInfo;
    protected PopupStatus popupStatus = PopupStatus.Dismiss;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isCreated;
    private OnBackPressedCallback backCallback;
    private Activity boundActivity;
    private final Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (activity == boundActivity) destroy();
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }
    };

    public BasePopupView(@NonNull Context context) {
        super(context);
    }

    /** Layout of the popup's own content; 0 for none. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Puts the popup's content into this layer; runs once, before {@link #onCreate()}. */
    protected void initPopupContent() {
    }

    /** The view that holds the popup's content (what the animations move). */
    public View getPopupContentView() {
        return getChildCount() > 0 ? getChildAt(0) : this;
    }

    /** The view inflated from {@link #getImplLayoutId()}, or null. */
    public View getPopupImplView() {
        return null;
    }

    /** Called once, after the content was inflated on the first show. */
    protected void onCreate() {
    }

    /** Called after the popup was removed from the screen. */
    protected void onDismiss() {
    }

    /** Called when the activity the popup belongs to is destroyed. */
    protected void onDestroy() {
    }

    /** The default animation of this kind of popup when the builder names none. */
    protected PopupAnimation getDefaultAnimation() {
        return PopupAnimation.NoAnimation;
    }

    public boolean isShow() {
        return popupStatus != PopupStatus.Dismiss;
    }

    public BasePopupView show() {
        final Activity activity = findActivity(getContext());
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return this;
        if (popupStatus == PopupStatus.Showing || popupStatus == PopupStatus.Show) return this;
        popupStatus = PopupStatus.Showing;
        runOnMain(() -> attach(activity));
        return this;
    }

    public void dismiss() {
        dismissWith(null);
    }

    /** Dismisses the popup and runs {@code after} once it is gone. */
    public void dismissWith(final Runnable after) {
        if (popupStatus == PopupStatus.Dismissing || popupStatus == PopupStatus.Dismiss) return;
        popupStatus = PopupStatus.Dismissing;
        runOnMain(() -> animateOut(() -> {
            detach();
            if (after != null) after.run();
        }));
    }

    private void attach(Activity activity) {
        if (popupStatus != PopupStatus.Showing) return;
        if (activity.isFinishing() || activity.isDestroyed()) {
            popupStatus = PopupStatus.Dismiss;
            return;
        }
        if (popupInfo == null) popupInfo = new PopupInfo();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) content = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);

        int shadow = popupInfo.shadowBgColor != 0 ? popupInfo.shadowBgColor : XPopup.getShadowBgColor();
        setBackgroundColor(popupInfo.hasShadowBg ? shadow : Color.TRANSPARENT);
        setClickable(true);
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (!isCreated) {
            isCreated = true;
            initPopupContent();
            onCreate();
        }
        bindActivity(activity);
        View contentView = getPopupContentView();
        contentView.setVisibility(INVISIBLE);
        // After layout, so the animation knows the content's size.
        post(() -> animateIn(() -> {
            if (popupStatus != PopupStatus.Showing) return;
            popupStatus = PopupStatus.Show;
            if (popupInfo != null && popupInfo.autoFocusEditText) focusFirstEditText(getPopupImplView());
        }));
    }

    private void detach() {
        mainHandler.removeCallbacksAndMessages(null);
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
        boolean wasShown = popupStatus != PopupStatus.Dismiss;
        popupStatus = PopupStatus.Dismiss;
        if (wasShown) onDismiss();
    }

    private void destroy() {
        if (isShow()) {
            getPopupContentView().animate().cancel();
            detach();
        }
        if (boundActivity != null) {
            boundActivity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
            boundActivity = null;
        }
        isCreated = false;
        onDestroy();
    }

    private void bindActivity(Activity activity) {
        if (boundActivity != activity) {
            if (boundActivity != null) {
                boundActivity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
            }
            boundActivity = activity;
            activity.getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
        }
        if (activity instanceof ComponentActivity && backCallback == null) {
            // While the popup shows it takes the back key: it dismisses the popup or is swallowed.
            backCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (popupInfo == null || popupInfo.isDismissOnBackPressed) dismiss();
                }
            };
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(backCallback);
        }
    }

    private PopupAnimation animation() {
        PopupAnimation a = popupInfo == null ? null : popupInfo.popupAnimation;
        return a != null ? a : getDefaultAnimation();
    }

    private void animateIn(Runnable end) {
        View v = getPopupContentView();
        v.setVisibility(VISIBLE);
        switch (animation()) {
            case ScaleAlphaFromCenter:
                v.setAlpha(0f);
                v.setScaleX(0.85f);
                v.setScaleY(0.85f);
                v.animate().alpha(1f).scaleX(1f).scaleY(1f)
                        .setDuration(XPopup.getAnimationDuration()).withEndAction(end).start();
                break;
            case ScrollAlphaFromRight:
                v.setAlpha(0f);
                v.setTranslationX(Math.max(v.getWidth(), 1));
                v.animate().alpha(1f).translationX(0f)
                        .setDuration(XPopup.getAnimationDuration()).withEndAction(end).start();
                break;
            default:
                end.run();
        }
    }

    private void animateOut(Runnable end) {
        View v = getPopupContentView();
        v.animate().cancel();
        switch (animation()) {
            case ScaleAlphaFromCenter:
                v.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f)
                        .setDuration(XPopup.getAnimationDuration()).withEndAction(end).start();
                break;
            case ScrollAlphaFromRight:
                v.animate().alpha(0f).translationX(Math.max(v.getWidth(), 1))
                        .setDuration(XPopup.getAnimationDuration()).withEndAction(end).start();
                break;
            default:
                end.run();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The layer is modal: it takes every touch that the content does not.
        if (event.getAction() == MotionEvent.ACTION_UP && popupStatus == PopupStatus.Show
                && popupInfo != null && popupInfo.isDismissOnTouchOutside && isOutsideContent(event)) {
            dismiss();
        }
        return true;
    }

    private boolean isOutsideContent(MotionEvent event) {
        View v = getPopupContentView();
        if (v == this) return false;
        float x = event.getX();
        float y = event.getY();
        return x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom();
    }

    private static boolean focusFirstEditText(View view) {
        if (view instanceof EditText) return view.requestFocus();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (focusFirstEditText(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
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
