/*
 * Gives typed access to every required view of the activity_search_device layout, covering the
 * list, its refresh wrapper, the empty-state panel, the loading animation, the buttons and the
 * text labels. The inflate overloads build the view tree and pass its root to bind, which resolves
 * each child by id in a fixed order and builds the binding only when all are found. A missing
 * child stops the search at that point and raises a NullPointerException carrying that view's
 * resource name. The root is reached both through getRoot and through linSearchDeviceRoot.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class ActivitySearchDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout consNoData;

  @NonNull
  public final ExtendedFloatingActionButton fabQuestion;

  @NonNull
  public final AppCompatImageButton ivHomeAddMore;

  @NonNull
  public final AppCompatImageButton ivHomeSetting;

  /**
   * Holds the same object as rootView, published as a public field next to the child views.
   */
  @NonNull
  public final ConstraintLayout linSearchDeviceRoot;

  @NonNull
  public final LottieAnimationView lottieHomeSearchLoading;

  @NonNull
  public final RecyclerView recyclerViewAmrDiscoverRobot;

  @NonNull
  public final SmartRefreshLayout smartRefreshAmrDiscoverRobot;

  @NonNull
  public final TextView tvHomeSearchIng;

  @NonNull
  public final TextView tvHomeTopInfo;

  private ActivitySearchDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout consNoData, @NonNull ExtendedFloatingActionButton fabQuestion,
      @NonNull AppCompatImageButton ivHomeAddMore, @NonNull AppCompatImageButton ivHomeSetting,
      @NonNull ConstraintLayout linSearchDeviceRoot,
      @NonNull LottieAnimationView lottieHomeSearchLoading,
      @NonNull RecyclerView recyclerViewAmrDiscoverRobot,
      @NonNull SmartRefreshLayout smartRefreshAmrDiscoverRobot, @NonNull TextView tvHomeSearchIng,
      @NonNull TextView tvHomeTopInfo) {
    this.rootView = rootView;
    this.consNoData = consNoData;
    this.fabQuestion = fabQuestion;
    this.ivHomeAddMore = ivHomeAddMore;
    this.ivHomeSetting = ivHomeSetting;
    this.linSearchDeviceRoot = linSearchDeviceRoot;
    this.lottieHomeSearchLoading = lottieHomeSearchLoading;
    this.recyclerViewAmrDiscoverRobot = recyclerViewAmrDiscoverRobot;
    this.smartRefreshAmrDiscoverRobot = smartRefreshAmrDiscoverRobot;
    this.tvHomeSearchIng = tvHomeSearchIng;
    this.tvHomeTopInfo = tvHomeTopInfo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, leaving the root detached and without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater only for layout params; attaching is done by the
    // explicit addView, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_search_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in this order, and id always holds the id being searched, so the exception after
    // the block names the first missing view, not every missing one.
    missingId: {
      id = R.id.cons_no_data;
      ConstraintLayout consNoData = ViewBindings.findChildViewById(rootView, id);
      if (consNoData == null) {
        break missingId;
      }

      id = R.id.fab_question;
      // The result type is inferred from the variable, so a view found under fab_question that is
      // not an ExtendedFloatingActionButton fails with ClassCastException rather than yielding
      // null.
      ExtendedFloatingActionButton fabQuestion = ViewBindings.findChildViewById(rootView, id);
      if (fabQuestion == null) {
        break missingId;
      }

      id = R.id.iv_home_add_more;
      AppCompatImageButton ivHomeAddMore = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeAddMore == null) {
        break missingId;
      }

      id = R.id.iv_home_setting;
      AppCompatImageButton ivHomeSetting = ViewBindings.findChildViewById(rootView, id);
      if (ivHomeSetting == null) {
        break missingId;
      }

      // No search here: the root itself stands for this field, so a missing child cannot be
      // reported under this name, and a root that is not a ConstraintLayout throws
      // ClassCastException.
      ConstraintLayout linSearchDeviceRoot = (ConstraintLayout) rootView;

      id = R.id.lottie_home_search_loading;
      LottieAnimationView lottieHomeSearchLoading = ViewBindings.findChildViewById(rootView, id);
      if (lottieHomeSearchLoading == null) {
        break missingId;
      }

      id = R.id.recycler_view_amr_discover_robot;
      RecyclerView recyclerViewAmrDiscoverRobot = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewAmrDiscoverRobot == null) {
        break missingId;
      }

      id = R.id.smart_refresh_amr_discover_robot;
      SmartRefreshLayout smartRefreshAmrDiscoverRobot = ViewBindings.findChildViewById(rootView, id);
      if (smartRefreshAmrDiscoverRobot == null) {
        break missingId;
      }

      id = R.id.tv_home_search_ing;
      TextView tvHomeSearchIng = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeSearchIng == null) {
        break missingId;
      }

      id = R.id.tv_home_top_info;
      TextView tvHomeTopInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvHomeTopInfo == null) {
        break missingId;
      }

      // Reached only after all nine child lookups returned non-null, so every child argument
      // passed to the constructor is non-null.
      return new ActivitySearchDeviceBinding((ConstraintLayout) rootView, consNoData, fabQuestion,
          ivHomeAddMore, ivHomeSetting, linSearchDeviceRoot, lottieHomeSearchLoading,
          recyclerViewAmrDiscoverRobot, smartRefreshAmrDiscoverRobot, tvHomeSearchIng, tvHomeTopInfo);
    }
    // Runs only after a break; id still holds the failed lookup, e.g. tv_home_top_info when only
    // that label is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
