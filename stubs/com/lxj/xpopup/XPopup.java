// Stand-in for XPopup (com.lxj.xpopup), which no registry here serves. It keeps only what this app
// calls; it is not the library.
package com.lxj.xpopup;

import android.content.Context;
import android.graphics.Color;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.PopupInfo;
import com.lxj.xpopup.enums.PopupAnimation;

/** Entry point: {@code new XPopup.Builder(context).options(...).asCustom(popup).show()}. */
public class XPopup {

    private static final int DEFAULT_SHADOW_BG_COLOR = Color.parseColor("#7F000000");
    private static final int ANIMATION_DURATION = 300;

    private XPopup() {
    }

    /** The shadow colour behind a popup when none is given. */
    public static int getShadowBgColor() {
        return DEFAULT_SHADOW_BG_COLOR;
    }

    /** Length of the show / dismiss animations, in ms. */
    public static int getAnimationDuration() {
        return ANIMATION_DURATION;
    }

    public static class Builder {
        private final PopupInfo popupInfo = new PopupInfo();
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** Whether the back key dismisses the popup (otherwise it is swallowed while showing). */
        public Builder dismissOnBackPressed(boolean dismiss) {
            popupInfo.isDismissOnBackPressed = dismiss;
            return this;
        }

        /** Whether a tap outside the popup's content dismisses it. */
        public Builder dismissOnTouchOutside(boolean dismiss) {
            popupInfo.isDismissOnTouchOutside = dismiss;
            return this;
        }

        /** Whether the screen behind the popup is dimmed. */
        public Builder hasShadowBg(boolean hasShadowBg) {
            popupInfo.hasShadowBg = hasShadowBg;
            return this;
        }

        public Builder shadowBgColor(int color) {
            popupInfo.shadowBgColor = color;
            return this;
        }

        public Builder isLightStatusBar(boolean lightStatusBar) {
            popupInfo.isLightStatusBar = lightStatusBar;
            return this;
        }

        public Builder hasNavigationBar(boolean hasNavigationBar) {
            popupInfo.hasNavigationBar = hasNavigationBar;
            return this;
        }

        /** Whether the first text field of the popup gets the focus when it shows. */
        public Builder autoFocusEditText(boolean autoFocus) {
            popupInfo.autoFocusEditText = autoFocus;
            return this;
        }

        public Builder popupAnimation(PopupAnimation animation) {
            popupInfo.popupAnimation = animation;
            return this;
        }

        /** Gives the popup these options; call {@link BasePopupView#show()} on the result. */
        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.popupInfo = popupInfo;
            return popupView;
        }
    }
}
