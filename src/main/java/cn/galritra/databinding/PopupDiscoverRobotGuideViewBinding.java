/*
 * Inflates popup_discover_robot_guide_view or binds an existing tree, keeping typed references to
 * its ConstraintLayout root and five child views. bind first takes the root itself as
 * clDiscoverGuideRootView. It then looks up the children in a fixed order and breaks out at the
 * first absent id, throwing a NullPointerException with that id's resource name. viewHomeSetting
 * is held only as a plain View, so callers need a cast to reach any type-specific methods on it.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class PopupDiscoverRobotGuideViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clDiscoverGuideRootView;

  @NonNull
  public final FloatingActionButton fabClose;

  @NonNull
  public final ImageView ivHomeAddMore;

  @NonNull
  public final TextView tvDiscoverRobotEmpty;

  @NonNull
  public final TextView tvTooltip;

  @NonNull
  public final View viewHomeSetting;

  private PopupDiscoverRobotGuideViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clDiscoverGuideRootView, @NonNull FloatingActionButton fabClose,
      @NonNull ImageView ivHomeAddMore, @NonNull TextView tvDiscoverRobotEmpty,
      @NonNull TextView tvTooltip, @NonNull View viewHomeSetting) {
    this.rootView = rootView;
    this.clDiscoverGuideRootView = clDiscoverGuideRootView;
    this.fabClose = fabClose;
    this.ivHomeAddMore = ivHomeAddMore;
    this.tvDiscoverRobotEmpty = tvDiscoverRobotEmpty;
    this.tvTooltip = tvTooltip;
    this.viewHomeSetting = viewHomeSetting;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupDiscoverRobotGuideViewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the root's layout params from the layout file are dropped until
    // a container supplies new ones.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupDiscoverRobotGuideViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the result is always the layout root. parent, if given,
    // still sets the root's layout params, and it must exist when attachToParent is true because
    // addView is called on it.
    View root = inflater.inflate(R.layout.popup_discover_robot_guide_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupDiscoverRobotGuideViewBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root of any other type fails with
      // ClassCastException before the missing-id check can report anything.
      ConstraintLayout clDiscoverGuideRootView = (ConstraintLayout) rootView;

      id = R.id.fab_close;
      FloatingActionButton fabClose = ViewBindings.findChildViewById(rootView, id);
      if (fabClose == null) {
        break missingId;
      }

      id = R.id.iv_home_add_more;
      ImageView ivHomeAddMore = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeAddMore == null) {
        break missingId;
      }

      id = R.id.tv_discover_robot_empty;
      TextView tvDiscoverRobotEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvDiscoverRobotEmpty == null) {
        break missingId;
      }

      id = R.id.tvTooltip;
      TextView tvTooltip = ViewBindings.findChildViewById(rootView, id);
      if (tvTooltip == null) {
        break missingId;
      }

      // Looked up last, and because it is typed as View, any view carrying this id satisfies it.
      id = R.id.view_home_setting;
      View viewHomeSetting = ViewBindings.findChildViewById(rootView, id);
      if (viewHomeSetting == null) {
        break missingId;
      }

      // The root is passed twice, as rootView and as clDiscoverGuideRootView.
      return new PopupDiscoverRobotGuideViewBinding((ConstraintLayout) rootView,
          clDiscoverGuideRootView, fabClose, ivHomeAddMore, tvDiscoverRobotEmpty, tvTooltip,
          viewHomeSetting);
    }
    // Converts the int id left by the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
