// Stand-in for androidx.databinding:viewbinding (androidx.viewbinding), which no registry here
// serves. It keeps only what this app calls; it is not the library.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: holds the views of one layout. */
public interface ViewBinding {
    /** The layout's outermost view. */
    @NonNull
    View getRoot();
}
