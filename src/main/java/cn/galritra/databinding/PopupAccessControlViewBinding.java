/*
 * Inflates the popup_access_control_view layout, or takes a view tree that is already inflated,
 * and holds typed references to its root and the seventeen child views that bind looks up. Control
 * runs from inflate, which may add the root to a parent, into bind. bind searches for each child
 * id in a fixed order and stops at the first one it cannot find, throwing an exception with that
 * id's resource name. The private constructor runs only after every lookup has succeeded. The root
 * must be a LinearLayout, and llAccessControlRoot is that same root object, not a child.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class PopupAccessControlViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final TextInputEditText etPassword;

  /**
   * Not a child view: bind assigns the root view itself here, so this is the same instance that
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout llAccessControlRoot;

  @NonNull
  public final LinearLayout llBottomButtons;

  @NonNull
  public final LinearLayout llOptionAdminPwd;

  @NonNull
  public final LinearLayout llOptionAdminPwdText;

  @NonNull
  public final LinearLayout llOptionTakeover;

  @NonNull
  public final LinearLayout llOptionTakeoverText;

  @NonNull
  public final AppCompatRadioButton rbAdminPwd;

  @NonNull
  public final AppCompatRadioButton rbTakeover;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextView tvAdminPwdDesc;

  @NonNull
  public final TextView tvAdminPwdTitle;

  @NonNull
  public final TextView tvOnlyTakeoverText;

  @NonNull
  public final TextView tvTakeoverDesc;

  @NonNull
  public final TextView tvTakeoverTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private and reached only from bind once every lookup has returned a non-null view, so callers
   * obtain instances through inflate or bind.
   */
  private PopupAccessControlViewBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnConfirm,
      @NonNull TextInputEditText etPassword, @NonNull LinearLayout llAccessControlRoot,
      @NonNull LinearLayout llBottomButtons, @NonNull LinearLayout llOptionAdminPwd,
      @NonNull LinearLayout llOptionAdminPwdText, @NonNull LinearLayout llOptionTakeover,
      @NonNull LinearLayout llOptionTakeoverText, @NonNull AppCompatRadioButton rbAdminPwd,
      @NonNull AppCompatRadioButton rbTakeover, @NonNull TextInputLayout tilPassword,
      @NonNull TextView tvAdminPwdDesc, @NonNull TextView tvAdminPwdTitle,
      @NonNull TextView tvOnlyTakeoverText, @NonNull TextView tvTakeoverDesc,
      @NonNull TextView tvTakeoverTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirm = btnConfirm;
    this.etPassword = etPassword;
    this.llAccessControlRoot = llAccessControlRoot;
    this.llBottomButtons = llBottomButtons;
    this.llOptionAdminPwd = llOptionAdminPwd;
    this.llOptionAdminPwdText = llOptionAdminPwdText;
    this.llOptionTakeover = llOptionTakeover;
    this.llOptionTakeoverText = llOptionTakeoverText;
    this.rbAdminPwd = rbAdminPwd;
    this.rbTakeover = rbTakeover;
    this.tilPassword = tilPassword;
    this.tvAdminPwdDesc = tvAdminPwdDesc;
    this.tvAdminPwdTitle = tvAdminPwdTitle;
    this.tvOnlyTakeoverText = tvOnlyTakeoverText;
    this.tvTakeoverDesc = tvTakeoverDesc;
    this.tvTakeoverTitle = tvTakeoverTitle;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the view that bind received; after inflate that is the freshly inflated layout root,
   * whether or not it was added to a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater drops the layout params declared on the layout's root, so whoever
   * adds the root to a container later must supply them.
   */
  @NonNull
  public static PopupAccessControlViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent must be non-null when attachToParent is true, because addView is called on it directly.
   */
  @NonNull
  public static PopupAccessControlViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout params for the
    // root here. Attaching happens separately below, which means bind always receives the layout's
    // own root and never the parent.
    View root = inflater.inflate(R.layout.popup_access_control_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupAccessControlViewBinding bind(@NonNull View rootView) {
    // A missing child view breaks out to the exception below.
    int id;
    // id always holds the id tried last, so after a break it names the view that was absent.
    missingId: {
      // The lookups run in this order, so when several views are absent the exception reports only
      // the first one in this sequence; with both btn_confirm and tv_title missing, it names
      // btn_confirm.
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      // The root itself is reused instead of looked up. Once the first three lookups pass, this
      // cast throws ClassCastException if the root is some other view type.
      LinearLayout llAccessControlRoot = (LinearLayout) rootView;

      id = R.id.ll_bottom_buttons;
      LinearLayout llBottomButtons = ViewBindings.findChildViewById(rootView, id);
      if (llBottomButtons == null) {
        break missingId;
      }

      id = R.id.ll_option_admin_pwd;
      LinearLayout llOptionAdminPwd = ViewBindings.findChildViewById(rootView, id);
      if (llOptionAdminPwd == null) {
        break missingId;
      }

      id = R.id.ll_option_admin_pwd_text;
      LinearLayout llOptionAdminPwdText = ViewBindings.findChildViewById(rootView, id);
      if (llOptionAdminPwdText == null) {
        break missingId;
      }

      id = R.id.ll_option_takeover;
      LinearLayout llOptionTakeover = ViewBindings.findChildViewById(rootView, id);
      if (llOptionTakeover == null) {
        break missingId;
      }

      id = R.id.ll_option_takeover_text;
      LinearLayout llOptionTakeoverText = ViewBindings.findChildViewById(rootView, id);
      if (llOptionTakeoverText == null) {
        break missingId;
      }

      id = R.id.rb_admin_pwd;
      AppCompatRadioButton rbAdminPwd = ViewBindings.findChildViewById(rootView, id);
      if (rbAdminPwd == null) {
        break missingId;
      }

      id = R.id.rb_takeover;
      AppCompatRadioButton rbTakeover = ViewBindings.findChildViewById(rootView, id);
      if (rbTakeover == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tv_admin_pwd_desc;
      TextView tvAdminPwdDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvAdminPwdDesc == null) {
        break missingId;
      }

      id = R.id.tv_admin_pwd_title;
      TextView tvAdminPwdTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAdminPwdTitle == null) {
        break missingId;
      }

      id = R.id.tv_only_takeover_text;
      TextView tvOnlyTakeoverText = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlyTakeoverText == null) {
        break missingId;
      }

      id = R.id.tv_takeover_desc;
      TextView tvTakeoverDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvTakeoverDesc == null) {
        break missingId;
      }

      id = R.id.tv_takeover_title;
      TextView tvTakeoverTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTakeoverTitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when every lookup above has succeeded; the root is passed twice, once as the
      // root and once as llAccessControlRoot.
      return new PopupAccessControlViewBinding((LinearLayout) rootView, btnCancel, btnConfirm,
          etPassword, llAccessControlRoot, llBottomButtons, llOptionAdminPwd, llOptionAdminPwdText,
          llOptionTakeover, llOptionTakeoverText, rbAdminPwd, rbTakeover, tilPassword, tvAdminPwdDesc,
          tvAdminPwdTitle, tvOnlyTakeoverText, tvTakeoverDesc, tvTakeoverTitle, tvTitle);
    }
    // getResourceName turns the numeric id into its full resource name, so the
    // NullPointerException message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
