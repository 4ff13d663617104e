// Stand-in for XPopup (com.lxj.xpopup), which no registry here serves. It keeps only what this app
// calls; it is not the library.
package com.lxj.xpopup.enums;

/** Where a popup is in its show / dismiss cycle. */
public enum PopupStatus {
    Showing, Show, Dismissing, Dismiss
}
