/*
 * Gives typed access to the item_discover_robots layout, a card whose children show a name, IP,
 * serial number, runtime status and a state chip. The inflate overloads build the card and pass it
 * to bind, which finds each of six children by id in a fixed order and builds the binding only
 * when every one is present. The first missing child raises a NullPointerException naming its
 * resource id. The card root is cast and returned by getRoot.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

public final class ItemDiscoverRobotsBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout linDiscoverRobotItem;

  @NonNull
  public final TextView tvRobotDiscoverIp;

  @NonNull
  public final TextView tvRobotDiscoverName;

  @NonNull
  public final TextView tvRobotDiscoverRobotRuntimeStatus;

  @NonNull
  public final TextView tvRobotDiscoverSerialNumber;

  /**
   * Typed as Chip despite the tv prefix, so the view under tv_robot_discover_state must be a Chip
   * or a subclass of it.
   */
  @NonNull
  public final Chip tvRobotDiscoverState;

  private ItemDiscoverRobotsBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout linDiscoverRobotItem, @NonNull TextView tvRobotDiscoverIp,
      @NonNull TextView tvRobotDiscoverName, @NonNull TextView tvRobotDiscoverRobotRuntimeStatus,
      @NonNull TextView tvRobotDiscoverSerialNumber, @NonNull Chip tvRobotDiscoverState) {
    this.rootView = rootView;
    this.linDiscoverRobotItem = linDiscoverRobotItem;
    this.tvRobotDiscoverIp = tvRobotDiscoverIp;
    this.tvRobotDiscoverName = tvRobotDiscoverName;
    this.tvRobotDiscoverRobotRuntimeStatus = tvRobotDiscoverRobotRuntimeStatus;
    this.tvRobotDiscoverSerialNumber = tvRobotDiscoverSerialNumber;
    this.tvRobotDiscoverState = tvRobotDiscoverState;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiscoverRobotsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the card gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiscoverRobotsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent gives the card layout params matching that container while attaching stays
    // explicit; addView throws NullPointerException when attachToParent is true but parent is
    // null.
    View root = inflater.inflate(R.layout.item_discover_robots, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiscoverRobotsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup so that a break leaves it naming the first child not found,
    // checked from lin_discover_robot_item through tv_robot_discover_state.
    missingId: {
      id = R.id.lin_discover_robot_item;
      LinearLayout linDiscoverRobotItem = ViewBindings.findChildViewById(rootView, id);
      if (linDiscoverRobotItem == null) {
        break missingId;
      }

      id = R.id.tv_robot_discover_ip;
      TextView tvRobotDiscoverIp = ViewBindings.findChildViewById(rootView, id);
      if (tvRobotDiscoverIp == null) {
        break missingId;
      }

      id = R.id.tv_robot_discover_name;
      TextView tvRobotDiscoverName = ViewBindings.findChildViewById(rootView, id);
      if (tvRobotDiscoverName == null) {
        break missingId;
      }

      id = R.id.tv_robot_discover_robot_runtime_status;
      TextView tvRobotDiscoverRobotRuntimeStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvRobotDiscoverRobotRuntimeStatus == null) {
        break missingId;
      }

      id = R.id.tv_robot_discover_serial_number;
      TextView tvRobotDiscoverSerialNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvRobotDiscoverSerialNumber == null) {
        break missingId;
      }

      id = R.id.tv_robot_discover_state;
      // The result type follows the variable, so a view under this id that is not a Chip throws
      // ClassCastException instead of giving null.
      Chip tvRobotDiscoverState = ViewBindings.findChildViewById(rootView, id);
      if (tvRobotDiscoverState == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root must be a MaterialCardView, or this
      // cast throws ClassCastException.
      return new ItemDiscoverRobotsBinding((MaterialCardView) rootView, linDiscoverRobotItem,
          tvRobotDiscoverIp, tvRobotDiscoverName, tvRobotDiscoverRobotRuntimeStatus,
          tvRobotDiscoverSerialNumber, tvRobotDiscoverState);
    }
    // Reached only via a break; the message carries the resource name of the first missing child,
    // e.g. tv_robot_discover_ip when that label is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
