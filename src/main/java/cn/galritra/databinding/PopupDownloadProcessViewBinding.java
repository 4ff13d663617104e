/*
 * Inflates popup_download_process_view or binds an existing tree, keeping its LinearLayout root
 * plus two LinearLayout containers, a ProgressBar and three TextViews. inflate defers to bind.
 * bind checks six child ids in order and throws a NullPointerException naming the first one
 * absent. All found views go to the private constructor, and every field is final, so the
 * references never change afterward.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

public final class PopupDownloadProcessViewBinding implements ViewBinding {
  /**
   * Private and returned only through getRoot; it stores the view that bind was given.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout linDownloadFail;

  @NonNull
  public final LinearLayout linDownloadProcess;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvConfirmDismiss;

  @NonNull
  public final TextView tvProgressSpeed;

  @NonNull
  public final TextView tvProgressText;

  private PopupDownloadProcessViewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linDownloadFail, @NonNull LinearLayout linDownloadProcess,
      @NonNull ProgressBar progressBar, @NonNull TextView tvConfirmDismiss,
      @NonNull TextView tvProgressSpeed, @NonNull TextView tvProgressText) {
    this.rootView = rootView;
    this.linDownloadFail = linDownloadFail;
    this.linDownloadProcess = linDownloadProcess;
    this.progressBar = progressBar;
    this.tvConfirmDismiss = tvConfirmDismiss;
    this.tvProgressSpeed = tvProgressSpeed;
    this.tvProgressText = tvProgressText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupDownloadProcessViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the root carries no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupDownloadProcessViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done below rather than by the inflater, so bind receives the layout root and
    // not the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.popup_download_process_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupDownloadProcessViewBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    missingId: {
      // The order of these checks decides which id is reported: with lin_download_fail and
      // progress_bar both absent, the message names lin_download_fail.
      id = R.id.lin_download_fail;
      LinearLayout linDownloadFail = ViewBindings.findChildViewById(rootView, id);
      if (linDownloadFail == null) {
        break missingId;
      }

      id = R.id.lin_download_process;
      LinearLayout linDownloadProcess = ViewBindings.findChildViewById(rootView, id);
      if (linDownloadProcess == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_confirm_dismiss;
      TextView tvConfirmDismiss = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmDismiss == null) {
        break missingId;
      }

      id = R.id.tv_progress_speed;
      TextView tvProgressSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressSpeed == null) {
        break missingId;
      }

      id = R.id.tv_progress_text;
      TextView tvProgressText = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all six lookups, so a root of another
      // type throws ClassCastException at this point.
      return new PopupDownloadProcessViewBinding((LinearLayout) rootView, linDownloadFail,
          linDownloadProcess, progressBar, tvConfirmDismiss, tvProgressSpeed, tvProgressText);
    }
    // id holds the value from the failed lookup because each step assigns it before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
