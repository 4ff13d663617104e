// Stand-in for XPopup (com.lxj.xpopup), which no registry here serves. It keeps only what this app
// calls; it is not the library.
package com.lxj.xpopup.enums;

/** How a popup's content enters and leaves the screen. */
public enum PopupAnimation {
    /** No animation. */
    NoAnimation,
    /** Grows from the centre while fading in (the centre popups' default). */
    ScaleAlphaFromCenter,
    /** Slides in from the right while fading in. */
    ScrollAlphaFromRight
}
