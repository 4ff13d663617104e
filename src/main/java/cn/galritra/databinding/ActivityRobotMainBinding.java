/*
 * Gives typed access to the views of the activity_robot_main layout, so callers reach them without
 * repeated lookups. Both inflate overloads end in bind, and a caller that already has the inflated
 * root can call bind directly. bind looks up each required child by id and throws, naming the id,
 * at the first one it cannot find, so every child field of a returned binding is set.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.airbnb.lottie.LottieAnimationView;

public final class ActivityRobotMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout flSplashView;

  @NonNull
  public final LinearLayout linMainWeb;

  @NonNull
  public final LottieAnimationView lottieReconnectLoading;

  @NonNull
  public final FrameLayout rootContainer;

  @NonNull
  public final TextView tvCustomLoadingTip;

  private ActivityRobotMainBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout flSplashView, @NonNull LinearLayout linMainWeb,
      @NonNull LottieAnimationView lottieReconnectLoading, @NonNull FrameLayout rootContainer,
      @NonNull TextView tvCustomLoadingTip) {
    this.rootView = rootView;
    this.flSplashView = flSplashView;
    this.linMainWeb = linMainWeb;
    this.lottieReconnectLoading = lottieReconnectLoading;
    this.rootContainer = rootContainer;
    this.tvCustomLoadingTip = tvCustomLoadingTip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRobotMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRobotMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent while the attach
    // step stays below; parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_robot_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRobotMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so a break leaves id naming the first view not
    // found; if lin_main_web is absent, lottie_reconnect_loading is never searched and the message
    // names lin_main_web.
    missingId: {
      id = R.id.fl_splash_view;
      FrameLayout flSplashView = ViewBindings.findChildViewById(rootView, id);
      if (flSplashView == null) {
        break missingId;
      }

      id = R.id.lin_main_web;
      LinearLayout linMainWeb = ViewBindings.findChildViewById(rootView, id);
      if (linMainWeb == null) {
        break missingId;
      }

      id = R.id.lottie_reconnect_loading;
      LottieAnimationView lottieReconnectLoading = ViewBindings.findChildViewById(rootView, id);
      if (lottieReconnectLoading == null) {
        break missingId;
      }

      // The root is taken by cast instead of a child lookup, so rootContainer and rootView are the
      // same object; the cast throws ClassCastException if the root is not a FrameLayout.
      FrameLayout rootContainer = (FrameLayout) rootView;

      id = R.id.tv_custom_loading_tip;
      TextView tvCustomLoadingTip = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomLoadingTip == null) {
        break missingId;
      }

      return new ActivityRobotMainBinding((FrameLayout) rootView, flSplashView, linMainWeb,
          lottieReconnectLoading, rootContainer, tvCustomLoadingTip);
    }
    // Reached only through a break; getResourceName turns the numeric id into its package:id/entry
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
