/*
 * Gives typed access to the activity_empty_web layout, whose only required child is linEmptyWeb
 * under a ConstraintLayout root. inflate builds the tree detached, optionally adds it to a parent
 * and passes it to bind, which returns a binding only if that child is found and otherwise throws
 * a NullPointerException naming the missing id.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

public final class ActivityEmptyWebBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout linEmptyWeb;

  private ActivityEmptyWebBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout linEmptyWeb) {
    this.rootView = rootView;
    this.linEmptyWeb = linEmptyWeb;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmptyWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmptyWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_empty_web, parent, false);
    // A true flag with a null parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmptyWebBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.lin_empty_web;
      LinearLayout linEmptyWeb = ViewBindings.findChildViewById(rootView, id);
      if (linEmptyWeb == null) {
        break missingId;
      }

      // The root is cast without any lookup, so a layout whose top element is not a
      // ConstraintLayout fails here with a ClassCastException.
      return new ActivityEmptyWebBinding((ConstraintLayout) rootView, linEmptyWeb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
