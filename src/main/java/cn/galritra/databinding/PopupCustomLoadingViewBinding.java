/*
 * Inflates popup_custom_loading_view or binds an existing tree, keeping its ConstraintLayout root,
 * a LottieAnimationView and a TextView. bind looks up both children by id. The first one missing
 * aborts with a NullPointerException carrying its resource name, so the private constructor only
 * receives views that were found.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.airbnb.lottie.LottieAnimationView;

public final class PopupCustomLoadingViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LottieAnimationView lottieReconnectLoading;

  @NonNull
  public final TextView tvCustomLoadingTip;

  private PopupCustomLoadingViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull LottieAnimationView lottieReconnectLoading, @NonNull TextView tvCustomLoadingTip) {
    this.rootView = rootView;
    this.lottieReconnectLoading = lottieReconnectLoading;
    this.tvCustomLoadingTip = tvCustomLoadingTip;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupCustomLoadingViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater ignores the layout params declared on the layout's root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupCustomLoadingViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends layout params to the inflated root; attaching happens next, so bind gets
    // the layout root rather than the parent.
    View root = inflater.inflate(R.layout.popup_custom_loading_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupCustomLoadingViewBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    missingId: {
      // Checked first, so if both ids are absent the error names lottie_reconnect_loading.
      id = R.id.lottie_reconnect_loading;
      LottieAnimationView lottieReconnectLoading = ViewBindings.findChildViewById(rootView, id);
      if (lottieReconnectLoading == null) {
        break missingId;
      }

      id = R.id.tv_custom_loading_tip;
      TextView tvCustomLoadingTip = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomLoadingTip == null) {
        break missingId;
      }

      // The cast to ConstraintLayout throws ClassCastException if the bound root has any other
      // type.
      return new PopupCustomLoadingViewBinding((ConstraintLayout) rootView, lottieReconnectLoading,
          tvCustomLoadingTip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
