/*
 * Gives typed access to the activity_ssh_terminal layout: connection inputs for host, port,
 * username and password, a command field with its send button, a scrolling output label with its
 * status label, and the surrounding cards and bars. Callers obtain an instance through an inflate
 * overload, which inflates the layout and calls bind, or through bind on a root they already hold.
 * bind looks up sixteen children by id in a fixed order and builds the binding only when all are
 * present; the first absent one ends the search with a NullPointerException naming its resource.
 * Only the root is cast, and it is kept just for getRoot.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivitySshTerminalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSshConnect;

  @NonNull
  public final MaterialButton btnSshSend;

  @NonNull
  public final MaterialCardView cardSshConnection;

  @NonNull
  public final MaterialCardView cardTerminal;

  @NonNull
  public final LinearLayout commandBar;

  /**
   * Typed as EditText, so any EditText subclass under et_ssh_command satisfies the lookup.
   */
  @NonNull
  public final EditText etSshCommand;

  @NonNull
  public final TextInputEditText etSshHost;

  @NonNull
  public final TextInputEditText etSshPassword;

  @NonNull
  public final TextInputEditText etSshPort;

  @NonNull
  public final TextInputEditText etSshUsername;

  @NonNull
  public final NestedScrollView sshOutputScroll;

  /**
   * Typed as plain View, so the lookup accepts any view class under ssh_top_bar and can never fail
   * with ClassCastException.
   */
  @NonNull
  public final View sshTopBar;

  /**
   * Also a plain View, so only its presence is checked, not its class.
   */
  @NonNull
  public final View terminalDivider;

  @NonNull
  public final TextView tvSshBack;

  @NonNull
  public final TextView tvSshOutput;

  @NonNull
  public final TextView tvSshStatus;

  private ActivitySshTerminalBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSshConnect, @NonNull MaterialButton btnSshSend,
      @NonNull MaterialCardView cardSshConnection, @NonNull MaterialCardView cardTerminal,
      @NonNull LinearLayout commandBar, @NonNull EditText etSshCommand,
      @NonNull TextInputEditText etSshHost, @NonNull TextInputEditText etSshPassword,
      @NonNull TextInputEditText etSshPort, @NonNull TextInputEditText etSshUsername,
      @NonNull NestedScrollView sshOutputScroll, @NonNull View sshTopBar,
      @NonNull View terminalDivider, @NonNull TextView tvSshBack, @NonNull TextView tvSshOutput,
      @NonNull TextView tvSshStatus) {
    this.rootView = rootView;
    this.btnSshConnect = btnSshConnect;
    this.btnSshSend = btnSshSend;
    this.cardSshConnection = cardSshConnection;
    this.cardTerminal = cardTerminal;
    this.commandBar = commandBar;
    this.etSshCommand = etSshCommand;
    this.etSshHost = etSshHost;
    this.etSshPassword = etSshPassword;
    this.etSshPort = etSshPort;
    this.etSshUsername = etSshUsername;
    this.sshOutputScroll = sshOutputScroll;
    this.sshTopBar = sshTopBar;
    this.terminalDivider = terminalDivider;
    this.tvSshBack = tvSshBack;
    this.tvSshOutput = tvSshOutput;
    this.tvSshStatus = tvSshStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySshTerminalBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root stays detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySshTerminalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false takes layout params from parent while the addView below does the
    // attaching; attachToParent true with a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.activity_ssh_terminal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySshTerminalBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup first assigns id, so after a break id holds the first missing view in this
    // order; if both et_ssh_host and tv_ssh_status are absent, only et_ssh_host is reported.
    missingId: {
      id = R.id.btn_ssh_connect;
      // The lookup's result type comes from the variable, so a view under btn_ssh_connect of
      // another class throws ClassCastException instead of returning null.
      MaterialButton btnSshConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnSshConnect == null) {
        break missingId;
      }

      id = R.id.btn_ssh_send;
      MaterialButton btnSshSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSshSend == null) {
        break missingId;
      }

      id = R.id.card_ssh_connection;
      MaterialCardView cardSshConnection = ViewBindings.findChildViewById(rootView, id);
      if (cardSshConnection == null) {
        break missingId;
      }

      id = R.id.card_terminal;
      MaterialCardView cardTerminal = ViewBindings.findChildViewById(rootView, id);
      if (cardTerminal == null) {
        break missingId;
      }

      id = R.id.command_bar;
      LinearLayout commandBar = ViewBindings.findChildViewById(rootView, id);
      if (commandBar == null) {
        break missingId;
      }

      id = R.id.et_ssh_command;
      EditText etSshCommand = ViewBindings.findChildViewById(rootView, id);
      if (etSshCommand == null) {
        break missingId;
      }

      id = R.id.et_ssh_host;
      TextInputEditText etSshHost = ViewBindings.findChildViewById(rootView, id);
      if (etSshHost == null) {
        break missingId;
      }

      id = R.id.et_ssh_password;
      TextInputEditText etSshPassword = ViewBindings.findChildViewById(rootView, id);
      if (etSshPassword == null) {
        break missingId;
      }

      id = R.id.et_ssh_port;
      TextInputEditText etSshPort = ViewBindings.findChildViewById(rootView, id);
      if (etSshPort == null) {
        break missingId;
      }

      id = R.id.et_ssh_username;
      TextInputEditText etSshUsername = ViewBindings.findChildViewById(rootView, id);
      if (etSshUsername == null) {
        break missingId;
      }

      id = R.id.ssh_output_scroll;
      NestedScrollView sshOutputScroll = ViewBindings.findChildViewById(rootView, id);
      if (sshOutputScroll == null) {
        break missingId;
      }

      id = R.id.ssh_top_bar;
      // The last two structural lookups accept any View; only their presence matters here.
      View sshTopBar = ViewBindings.findChildViewById(rootView, id);
      if (sshTopBar == null) {
        break missingId;
      }

      id = R.id.terminal_divider;
      View terminalDivider = ViewBindings.findChildViewById(rootView, id);
      if (terminalDivider == null) {
        break missingId;
      }

      id = R.id.tv_ssh_back;
      TextView tvSshBack = ViewBindings.findChildViewById(rootView, id);
      if (tvSshBack == null) {
        break missingId;
      }

      id = R.id.tv_ssh_output;
      TextView tvSshOutput = ViewBindings.findChildViewById(rootView, id);
      if (tvSshOutput == null) {
        break missingId;
      }

      id = R.id.tv_ssh_status;
      TextView tvSshStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSshStatus == null) {
        break missingId;
      }

      // Runs only when all sixteen lookups succeeded; the root cast throws ClassCastException if
      // the inflated root is not a ConstraintLayout.
      return new ActivitySshTerminalBinding((ConstraintLayout) rootView, btnSshConnect, btnSshSend,
          cardSshConnection, cardTerminal, commandBar, etSshCommand, etSshHost, etSshPassword,
          etSshPort, etSshUsername, sshOutputScroll, sshTopBar, terminalDivider, tvSshBack,
          tvSshOutput, tvSshStatus);
    }
    // Only a break reaches here; the full resource name of the missing id goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
