/*
 * Gives typed access to the views of the activity_app_upgrade layout, with one public final field
 * per required view plus the ConstraintLayout root. Callers get an instance through inflate, which
 * inflates the layout and hands the new tree to bind, or by calling bind directly on a tree that
 * is already inflated. bind resolves every id in turn and builds the object only once all of them
 * are found, so every field is non-null afterwards. If any id is absent, no binding is created and
 * a NullPointerException naming the missing resource is thrown instead.
 */
package cn.galritra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.galritra.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.kyleduo.switchbutton.SwitchButton;

public final class ActivityAppUpgradeBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it holds the same object as rootConstraint, because
   * bind passes the cast root view into both constructor parameters.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCheckForUpdates;

  @NonNull
  public final MaterialButton btnRunPing;

  @NonNull
  public final MaterialCardView cardSshEntry;

  @NonNull
  public final MaterialCardView cardUpgradeBottom;

  @NonNull
  public final MaterialCardView cardUpgradeTop;

  @NonNull
  public final ScrollView diagnosticsContent;

  @NonNull
  public final TextInputEditText etDiagnosticHost;

  @NonNull
  public final TextInputEditText etDiagnosticPort;

  @NonNull
  public final FrameLayout languageContent;

  @NonNull
  public final LinearLayout languageSelector;

  @NonNull
  public final LinearLayout linVersionUpgradeContent;

  @NonNull
  public final TextView navDiagnostics;

  @NonNull
  public final TextView navLanguage;

  @NonNull
  public final TextView navSoftwareUpgrade;

  @NonNull
  public final TextView navTheme;

  /**
   * Not looked up by id: bind fills it by casting the root view itself, so it is the same instance
   * that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootConstraint;

  @NonNull
  public final FrameLayout settingsContentContainer;

  @NonNull
  public final LinearLayout settingsNavigation;

  @NonNull
  public final View settingsTopBar;

  /**
   * Typed as the third-party SwitchButton, so the view under this id in the layout must be of that
   * class for the lookup to assign.
   */
  @NonNull
  public final SwitchButton switchFollowSystem;

  @NonNull
  public final FrameLayout themeContent;

  @NonNull
  public final LinearLayout themeSelector;

  @NonNull
  public final TextView tvApkPublishTime;

  @NonNull
  public final TextView tvApkSize;

  @NonNull
  public final TextView tvAppUpgradeBack;

  @NonNull
  public final TextView tvChangelog;

  @NonNull
  public final TextView tvFindNewVersion;

  @NonNull
  public final TextView tvNowAppVersionName;

  @NonNull
  public final TextView tvPingResult;

  @NonNull
  public final TextView tvSelectedLanguage;

  @NonNull
  public final TextView tvSelectedTheme;

  @NonNull
  public final TextView tvSystemSettingsTitle;

  @NonNull
  public final ConstraintLayout upgradeContent;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; it stores each
   * argument as given, with no further checks.
   */
  private ActivityAppUpgradeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCheckForUpdates, @NonNull MaterialButton btnRunPing,
      @NonNull MaterialCardView cardSshEntry, @NonNull MaterialCardView cardUpgradeBottom,
      @NonNull MaterialCardView cardUpgradeTop, @NonNull ScrollView diagnosticsContent,
      @NonNull TextInputEditText etDiagnosticHost, @NonNull TextInputEditText etDiagnosticPort,
      @NonNull FrameLayout languageContent, @NonNull LinearLayout languageSelector,
      @NonNull LinearLayout linVersionUpgradeContent, @NonNull TextView navDiagnostics,
      @NonNull TextView navLanguage, @NonNull TextView navSoftwareUpgrade,
      @NonNull TextView navTheme, @NonNull ConstraintLayout rootConstraint,
      @NonNull FrameLayout settingsContentContainer, @NonNull LinearLayout settingsNavigation,
      @NonNull View settingsTopBar, @NonNull SwitchButton switchFollowSystem,
      @NonNull FrameLayout themeContent, @NonNull LinearLayout themeSelector,
      @NonNull TextView tvApkPublishTime, @NonNull TextView tvApkSize,
      @NonNull TextView tvAppUpgradeBack, @NonNull TextView tvChangelog,
      @NonNull TextView tvFindNewVersion, @NonNull TextView tvNowAppVersionName,
      @NonNull TextView tvPingResult, @NonNull TextView tvSelectedLanguage,
      @NonNull TextView tvSelectedTheme, @NonNull TextView tvSystemSettingsTitle,
      @NonNull ConstraintLayout upgradeContent) {
    this.rootView = rootView;
    this.btnCheckForUpdates = btnCheckForUpdates;
    this.btnRunPing = btnRunPing;
    this.cardSshEntry = cardSshEntry;
    this.cardUpgradeBottom = cardUpgradeBottom;
    this.cardUpgradeTop = cardUpgradeTop;
    this.diagnosticsContent = diagnosticsContent;
    this.etDiagnosticHost = etDiagnosticHost;
    this.etDiagnosticPort = etDiagnosticPort;
    this.languageContent = languageContent;
    this.languageSelector = languageSelector;
    this.linVersionUpgradeContent = linVersionUpgradeContent;
    this.navDiagnostics = navDiagnostics;
    this.navLanguage = navLanguage;
    this.navSoftwareUpgrade = navSoftwareUpgrade;
    this.navTheme = navTheme;
    this.rootConstraint = rootConstraint;
    this.settingsContentContainer = settingsContentContainer;
    this.settingsNavigation = settingsNavigation;
    this.settingsTopBar = settingsTopBar;
    this.switchFollowSystem = switchFollowSystem;
    this.themeContent = themeContent;
    this.themeSelector = themeSelector;
    this.tvApkPublishTime = tvApkPublishTime;
    this.tvApkSize = tvApkSize;
    this.tvAppUpgradeBack = tvAppUpgradeBack;
    this.tvChangelog = tvChangelog;
    this.tvFindNewVersion = tvFindNewVersion;
    this.tvNowAppVersionName = tvNowAppVersionName;
    this.tvPingResult = tvPingResult;
    this.tvSelectedLanguage = tvSelectedLanguage;
    this.tvSelectedTheme = tvSelectedTheme;
    this.tvSystemSettingsTitle = tvSystemSettingsTitle;
    this.upgradeContent = upgradeContent;
  }

  /**
   * Returns the top-level ConstraintLayout of the bound tree; the narrower return type still
   * satisfies the View return of ViewBinding.getRoot.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent: with a null root, LayoutInflater has nothing to generate
   * layout parameters from, so the root's layout attributes from the XML do not take effect until
   * the caller attaches it.
   */
  @NonNull
  public static ActivityAppUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and attaches by hand below, so the returned view is the
    // layout root rather than the parent; a non-null parent still supplies the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_app_upgrade, parent, false);
    // With attachToParent true, a null parent throws a NullPointerException at addView, so true
    // must be paired with a real ViewGroup.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a layout missing a required id throws only after its root
    // has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAppUpgradeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up so a missing one can be named in the exception.
    int id;
    // Labelled block: each failed lookup breaks out to the exception code below with id still set
    // to the id that failed, and reaching the return means every lookup succeeded. The lookups run
    // in this fixed order, so when several ids are missing only the first in the sequence is
    // reported. For example, if btn_check_for_updates is present but btn_run_ping and
    // card_ssh_entry are both absent, the message names btn_run_ping.
    missingId: {
      id = R.id.btn_check_for_updates;
      // findChildViewById searches beneath rootView and returns null when no view has the id; the
      // generic result is cast to the declared type on assignment, so a view of a different class
      // under this id would surface as a ClassCastException rather than the missing-id message.
      MaterialButton btnCheckForUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckForUpdates == null) {
        break missingId;
      }

      id = R.id.btn_run_ping;
      MaterialButton btnRunPing = ViewBindings.findChildViewById(rootView, id);
      if (btnRunPing == null) {
        break missingId;
      }

      id = R.id.card_ssh_entry;
      MaterialCardView cardSshEntry = ViewBindings.findChildViewById(rootView, id);
      if (cardSshEntry == null) {
        break missingId;
      }

      id = R.id.card_upgrade_bottom;
      MaterialCardView cardUpgradeBottom = ViewBindings.findChildViewById(rootView, id);
      if (cardUpgradeBottom == null) {
        break missingId;
      }

      id = R.id.card_upgrade_top;
      MaterialCardView cardUpgradeTop = ViewBindings.findChildViewById(rootView, id);
      if (cardUpgradeTop == null) {
        break missingId;
      }

      id = R.id.diagnostics_content;
      ScrollView diagnosticsContent = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticsContent == null) {
        break missingId;
      }

      id = R.id.et_diagnostic_host;
      TextInputEditText etDiagnosticHost = ViewBindings.findChildViewById(rootView, id);
      if (etDiagnosticHost == null) {
        break missingId;
      }

      id = R.id.et_diagnostic_port;
      TextInputEditText etDiagnosticPort = ViewBindings.findChildViewById(rootView, id);
      if (etDiagnosticPort == null) {
        break missingId;
      }

      id = R.id.language_content;
      FrameLayout languageContent = ViewBindings.findChildViewById(rootView, id);
      if (languageContent == null) {
        break missingId;
      }

      id = R.id.language_selector;
      LinearLayout languageSelector = ViewBindings.findChildViewById(rootView, id);
      if (languageSelector == null) {
        break missingId;
      }

      id = R.id.lin_version_upgrade_content;
      LinearLayout linVersionUpgradeContent = ViewBindings.findChildViewById(rootView, id);
      if (linVersionUpgradeContent == null) {
        break missingId;
      }

      id = R.id.nav_diagnostics;
      TextView navDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (navDiagnostics == null) {
        break missingId;
      }

      id = R.id.nav_language;
      TextView navLanguage = ViewBindings.findChildViewById(rootView, id);
      if (navLanguage == null) {
        break missingId;
      }

      id = R.id.nav_software_upgrade;
      TextView navSoftwareUpgrade = ViewBindings.findChildViewById(rootView, id);
      if (navSoftwareUpgrade == null) {
        break missingId;
      }

      id = R.id.nav_theme;
      TextView navTheme = ViewBindings.findChildViewById(rootView, id);
      if (navTheme == null) {
        break missingId;
      }

      // The root is cast directly rather than looked up, which throws ClassCastException if the
      // layout's top element is not a ConstraintLayout; since the cast sits after the nav_theme
      // lookup, that exception appears only when all earlier ids were found.
      ConstraintLayout rootConstraint = (ConstraintLayout) rootView;

      id = R.id.settings_content_container;
      FrameLayout settingsContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContentContainer == null) {
        break missingId;
      }

      id = R.id.settings_navigation;
      LinearLayout settingsNavigation = ViewBindings.findChildViewById(rootView, id);
      if (settingsNavigation == null) {
        break missingId;
      }

      id = R.id.settings_top_bar;
      // Looked up as a plain View, so any view class under this id is accepted.
      View settingsTopBar = ViewBindings.findChildViewById(rootView, id);
      if (settingsTopBar == null) {
        break missingId;
      }

      id = R.id.switch_follow_system;
      SwitchButton switchFollowSystem = ViewBindings.findChildViewById(rootView, id);
      if (switchFollowSystem == null) {
        break missingId;
      }

      id = R.id.theme_content;
      FrameLayout themeContent = ViewBindings.findChildViewById(rootView, id);
      if (themeContent == null) {
        break missingId;
      }

      id = R.id.theme_selector;
      LinearLayout themeSelector = ViewBindings.findChildViewById(rootView, id);
      if (themeSelector == null) {
        break missingId;
      }

      id = R.id.tv_apk_publish_time;
      TextView tvApkPublishTime = ViewBindings.findChildViewById(rootView, id);
      if (tvApkPublishTime == null) {
        break missingId;
      }

      id = R.id.tv_apk_size;
      TextView tvApkSize = ViewBindings.findChildViewById(rootView, id);
      if (tvApkSize == null) {
        break missingId;
      }

      id = R.id.tv_app_upgrade_back;
      TextView tvAppUpgradeBack = ViewBindings.findChildViewById(rootView, id);
      if (tvAppUpgradeBack == null) {
        break missingId;
      }

      id = R.id.tv_changelog;
      TextView tvChangelog = ViewBindings.findChildViewById(rootView, id);
      if (tvChangelog == null) {
        break missingId;
      }

      id = R.id.tv_find_new_version;
      TextView tvFindNewVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFindNewVersion == null) {
        break missingId;
      }

      id = R.id.tv_now_app_version_name;
      TextView tvNowAppVersionName = ViewBindings.findChildViewById(rootView, id);
      if (tvNowAppVersionName == null) {
        break missingId;
      }

      id = R.id.tv_ping_result;
      TextView tvPingResult = ViewBindings.findChildViewById(rootView, id);
      if (tvPingResult == null) {
        break missingId;
      }

      id = R.id.tv_selected_language;
      TextView tvSelectedLanguage = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedLanguage == null) {
        break missingId;
      }

      id = R.id.tv_selected_theme;
      TextView tvSelectedTheme = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedTheme == null) {
        break missingId;
      }

      id = R.id.tv_system_settings_title;
      TextView tvSystemSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemSettingsTitle == null) {
        break missingId;
      }

      id = R.id.upgrade_content;
      ConstraintLayout upgradeContent = ViewBindings.findChildViewById(rootView, id);
      if (upgradeContent == null) {
        break missingId;
      }

      // rootView is cast again for the rootView parameter and passed alongside rootConstraint, so
      // both fields end up referring to the same object.
      return new ActivityAppUpgradeBinding((ConstraintLayout) rootView, btnCheckForUpdates,
          btnRunPing, cardSshEntry, cardUpgradeBottom, cardUpgradeTop, diagnosticsContent,
          etDiagnosticHost, etDiagnosticPort, languageContent, languageSelector,
          linVersionUpgradeContent, navDiagnostics, navLanguage, navSoftwareUpgrade, navTheme,
          rootConstraint, settingsContentContainer, settingsNavigation, settingsTopBar,
          switchFollowSystem, themeContent, themeSelector, tvApkPublishTime, tvApkSize,
          tvAppUpgradeBack, tvChangelog, tvFindNewVersion, tvNowAppVersionName, tvPingResult,
          tvSelectedLanguage, tvSelectedTheme, tvSystemSettingsTitle, upgradeContent);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full resource
    // name, so the message ends with an entry such as id/btn_run_ping, and it throws
    // Resources.NotFoundException if rootView's resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Because this is an unchecked exception, callers of bind and inflate get no compile-time
    // prompt to handle a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
