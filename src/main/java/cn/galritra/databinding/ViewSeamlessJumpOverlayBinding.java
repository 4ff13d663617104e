/*
 * Inflates view_seamless_jump_overlay or binds an existing tree, keeping its FrameLayout root and
 * five child views, one of them typed only as View. bind takes the root itself as
 * flSeamlessOverlay, then looks up ivJumpShot, llLoading, pbLoading, tvLoading and vScrim in that
 * order. The first absent id ends the block and is reported by resource name in a
 * NullPointerException.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

public final class ViewSeamlessJumpOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The root itself, not a child, so it is the same instance that getRoot returns.
   */
  @NonNull
  public final FrameLayout flSeamlessOverlay;

  @NonNull
  public final ImageView ivJumpShot;

  @NonNull
  public final LinearLayout llLoading;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final View vScrim;

  private ViewSeamlessJumpOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout flSeamlessOverlay, @NonNull ImageView ivJumpShot,
      @NonNull LinearLayout llLoading, @NonNull ProgressBar pbLoading, @NonNull TextView tvLoading,
      @NonNull View vScrim) {
    this.rootView = rootView;
    this.flSeamlessOverlay = flSeamlessOverlay;
    this.ivJumpShot = ivJumpShot;
    this.llLoading = llLoading;
    this.pbLoading = pbLoading;
    this.tvLoading = tvLoading;
    this.vScrim = vScrim;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSeamlessJumpOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflater ignores the layout params declared on the layout's root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSeamlessJumpOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so bind always receives the layout root rather than the parent.
    // parent only lends layout params here, and it must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_seamless_jump_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSeamlessJumpOverlayBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a FrameLayout fails with ClassCastException
      // before any missing-id report.
      FrameLayout flSeamlessOverlay = (FrameLayout) rootView;

      id = R.id.ivJumpShot;
      ImageView ivJumpShot = ViewBindings.findChildViewById(rootView, id);
      if (ivJumpShot == null) {
        break missingId;
      }

      id = R.id.llLoading;
      LinearLayout llLoading = ViewBindings.findChildViewById(rootView, id);
      if (llLoading == null) {
        break missingId;
      }

      id = R.id.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      // Typed as View, so any view with this id passes the check.
      id = R.id.vScrim;
      View vScrim = ViewBindings.findChildViewById(rootView, id);
      if (vScrim == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as flSeamlessOverlay.
      return new ViewSeamlessJumpOverlayBinding((FrameLayout) rootView, flSeamlessOverlay,
          ivJumpShot, llLoading, pbLoading, tvLoading, vScrim);
    }
    // id still holds the last id searched, so this names the view that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
