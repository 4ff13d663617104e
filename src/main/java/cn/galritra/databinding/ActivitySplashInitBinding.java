/*
 * Gives typed access to the views of the activity_splash_init layout: an image, a linear container
 * and the tv_splash_version label. The inflate overloads inflate that layout and hand the root to
 * bind, which finds each child by id and throws a NullPointerException naming the first id it
 * cannot find. The root is held twice, privately for getRoot and publicly as layoutSplashRoot.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

public final class ActivitySplashInitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  /**
   * Same object as rootView; it is filled by casting the root, not by a lookup.
   */
  @NonNull
  public final ConstraintLayout layoutSplashRoot;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final TextView tvSplashVersion;

  private ActivitySplashInitBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageView, @NonNull ConstraintLayout layoutSplashRoot,
      @NonNull LinearLayout linearLayout, @NonNull TextView tvSplashVersion) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.layoutSplashRoot = layoutSplashRoot;
    this.linearLayout = linearLayout;
    this.tvSplashVersion = tvSplashVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashInitBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached, since no parent is given.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashInitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_splash_init, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashInitBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The id is set before each lookup so that, after a break, it names the view that was not
    // found; imageView is checked first, then linearLayout, then tv_splash_version.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // Cast rather than searched, since this field is the root itself; a root of another class
      // throws ClassCastException here.
      ConstraintLayout layoutSplashRoot = (ConstraintLayout) rootView;

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.tv_splash_version;
      TextView tvSplashVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashVersion == null) {
        break missingId;
      }

      return new ActivitySplashInitBinding((ConstraintLayout) rootView, imageView,
          layoutSplashRoot, linearLayout, tvSplashVersion);
    }
    // Converts the failed id into its full resource name, so the message shows a readable id
    // rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
