// Stand-in for XPopup (com.lxj.xpopup), which no registry here serves. It keeps only what this app
// calls; it is not the library.
package com.lxj.xpopup.core;

import com.lxj.xpopup.enums.PopupAnimation;

/** The options an {@link com.lxj.xpopup.XPopup.Builder} gives a popup. */
public class PopupInfo {
    public boolean isDismissOnBackPressed = true;
    public boolean isDismissOnTouchOutside = true;
    public boolean hasShadowBg = true;
    /** 0 means the default shadow colour. */
    public int shadowBgColor = 0;
    public boolean isLightStatusBar = false;
    public boolean hasNavigationBar = true;
    public boolean autoFocusEditText = true;
    /** null means the popup's own default animation. */
    public PopupAnimation popupAnimation = null;
}
