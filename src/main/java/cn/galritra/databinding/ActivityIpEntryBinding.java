/*
 * Gives typed access to the activity_ip_entry layout: a connect button, an address EditText, a
 * horizontal scroller with a history container, an outer LinearLayout, a back TextView and the
 * ConstraintLayout root. inflate inflates the layout detached, attaches it by hand when asked,
 * then calls bind. bind resolves the ids in a fixed order and constructs the binding only when all
 * of them are present. The first missing id stops the lookups and is reported in a
 * NullPointerException.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityIpEntryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnIpConnect;

  @NonNull
  public final EditText etEntryIpAddress;

  @NonNull
  public final HorizontalScrollView hsHistory;

  @NonNull
  public final LinearLayout llHistoryContainer;

  @NonNull
  public final LinearLayout llOuter;

  /**
   * Same instance as rootView; bind takes it from the cast of the root view, not from an id
   * lookup.
   */
  @NonNull
  public final ConstraintLayout rootConstraint;

  @NonNull
  public final TextView tvIpEntryBack;

  private ActivityIpEntryBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnIpConnect, @NonNull EditText etEntryIpAddress,
      @NonNull HorizontalScrollView hsHistory, @NonNull LinearLayout llHistoryContainer,
      @NonNull LinearLayout llOuter, @NonNull ConstraintLayout rootConstraint,
      @NonNull TextView tvIpEntryBack) {
    this.rootView = rootView;
    this.btnIpConnect = btnIpConnect;
    this.etEntryIpAddress = etEntryIpAddress;
    this.hsHistory = hsHistory;
    this.llHistoryContainer = llHistoryContainer;
    this.llOuter = llOuter;
    this.rootConstraint = rootConstraint;
    this.tvIpEntryBack = tvIpEntryBack;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIpEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIpEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view the layout root; attachment is done separately
    // below, so bind sees the layout's own tree either way.
    View root = inflater.inflate(R.layout.activity_ip_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIpEntryBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be named in the exception.
    int id;
    // Order matters for reporting: if both hs_history and ll_outer are missing, the block stops at
    // hs_history and only that name reaches the message.
    missingId: {
      id = R.id.btn_ip_connect;
      MaterialButton btnIpConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnIpConnect == null) {
        break missingId;
      }

      id = R.id.et_entry_ip_address;
      EditText etEntryIpAddress = ViewBindings.findChildViewById(rootView, id);
      if (etEntryIpAddress == null) {
        break missingId;
      }

      id = R.id.hs_history;
      HorizontalScrollView hsHistory = ViewBindings.findChildViewById(rootView, id);
      if (hsHistory == null) {
        break missingId;
      }

      id = R.id.ll_history_container;
      LinearLayout llHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (llHistoryContainer == null) {
        break missingId;
      }

      id = R.id.ll_outer;
      LinearLayout llOuter = ViewBindings.findChildViewById(rootView, id);
      if (llOuter == null) {
        break missingId;
      }

      // The cast comes after the ll_outer lookup, so a root that is not a ConstraintLayout is
      // detected only once the first five ids resolve.
      ConstraintLayout rootConstraint = (ConstraintLayout) rootView;

      id = R.id.tv_ip_entry_back;
      TextView tvIpEntryBack = ViewBindings.findChildViewById(rootView, id);
      if (tvIpEntryBack == null) {
        break missingId;
      }

      return new ActivityIpEntryBinding((ConstraintLayout) rootView, btnIpConnect, etEntryIpAddress,
          hsHistory, llHistoryContainer, llOuter, rootConstraint, tvIpEntryBack);
    }
    // getResourceName needs rootView's Resources to know the id, and the message then carries that
    // full name instead of the bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
