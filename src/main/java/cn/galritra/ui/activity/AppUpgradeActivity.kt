/*
 * A settings screen with four panes (software upgrade, theme, language, network diagnostics), of
 * which showSection shows one and marks its navigation entry selected; the pane index survives
 * recreation through the saved instance state. The upgrade button works in two steps: a tap with
 * no known release asks the view model for the latest one, the observer keeps it in newVersionInfo
 * only when its versionCode beats the installed one, and the next tap opens the download popup,
 * whose finished file goes to the system installer through a FileProvider URI. Theme and language
 * choices are written to their settings objects. The diagnostics pane checks host and port input,
 * then runs a blocking TCP connect on the IO dispatcher and shows the outcome.
 */
package cn.galritra.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import cn.galritra.R
import cn.galritra.agv_landscape.ui.widget.DownloadProcessPopupView
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.ext.immersive
import cn.galritra.baseframe.ext.setNavigationBar
import cn.galritra.baseframe.ext.toStartActivity
import cn.galritra.baseframe.util.Logger
import cn.galritra.config.NativeThemeConfig
import cn.galritra.data.repository.AppUpgradeInfoData
import cn.galritra.databinding.ActivityAppUpgradeBinding
import cn.galritra.util.FrontendLanguageSettings
import cn.galritra.util.FrontendLanguageSettings.SupportedLanguage
import cn.galritra.util.FrontendThemeSettings
import cn.galritra.viewmodel.AppUpgradeViewModel
import com.lxj.xpopup.XPopup
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 系统设置页面：软件升级、主题、语言、网络诊断（TCP 检测与 SSH 入口）。
 * The left navigation shows one content at a time.
 */
class AppUpgradeActivity : BaseActivity<AppUpgradeViewModel, ActivityAppUpgradeBinding>() {

    /** The latest release offered by the server, set only when it is newer than this app. */
    private var newVersionInfo: AppUpgradeInfoData? = null
    /**
     * Index of the shown pane, one of the SECTION_ constants; written by showSection and saved in
     * onSaveInstanceState.
     */
    private var currentSection = SECTION_UPGRADE

    override fun initView(savedInstanceState: Bundle?) {
        immersive(0, true)
        setNavigationBar(false)
        mBind.tvAppUpgradeBack.setOnClickListener { finish() }

        mBind.navSoftwareUpgrade.setOnClickListener { showSection(SECTION_UPGRADE) }
        mBind.navTheme.setOnClickListener { showSection(SECTION_THEME) }
        mBind.navLanguage.setOnClickListener { showSection(SECTION_LANGUAGE) }
        mBind.navDiagnostics.setOnClickListener { showSection(SECTION_DIAGNOSTICS) }
        // A language change recreates the activity; the section shown before is kept.
        showSection(savedInstanceState?.getInt(KEY_SECTION, SECTION_UPGRADE) ?: SECTION_UPGRADE)

        initUpgrade()
        initTheme()
        initLanguage()
        initDiagnostics()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_SECTION, currentSection)
    }

    /**
     * Works by list position: an index outside 0..3 hides every pane and selects no navigation
     * entry.
     */
    private fun showSection(section: Int) {
        currentSection = section
        // Both lists must keep the order of SECTION_UPGRADE to SECTION_DIAGNOSTICS (0 to 3), or a
        // tap shows the wrong pane.
        val contents = listOf(mBind.upgradeContent, mBind.themeContent, mBind.languageContent, mBind.diagnosticsContent)
        val navigations = listOf(mBind.navSoftwareUpgrade, mBind.navTheme, mBind.navLanguage, mBind.navDiagnostics)
        contents.forEachIndexed { index, content ->
            content.visibility = if (index == section) View.VISIBLE else View.GONE
        }
        navigations.forEachIndexed { index, navigation -> navigation.isSelected = index == section }
    }

    // ---------------- 软件升级 ----------------

    private fun initUpgrade() {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // A null versionName shows as an empty string.
        mBind.tvNowAppVersionName.text = getString(R.string.version_current, packageInfo.versionName.orEmpty())
        // Nothing is known about a new version until the first check.
        mBind.cardUpgradeBottom.visibility = View.GONE
        mBind.btnCheckForUpdates.setText(R.string.version_check_update)
        // The same button checks or installs: with a stored newer release it opens the download
        // popup, otherwise it starts a check and stays disabled until the observer answers.
        mBind.btnCheckForUpdates.setOnClickListener {
            val info = newVersionInfo
            if (info != null) {
                showDownloadPopup(info)
            } else {
                mBind.btnCheckForUpdates.isEnabled = false
                mViewModel.getAppLatestVersion()
            }
        }
    }

    override fun initObserver() {
        // found is a nullable Boolean, so null counts as nothing found.
        mViewModel.appCheckUpgradeResult.observe(this) { found ->
            mBind.btnCheckForUpdates.isEnabled = true
            val info = mViewModel.appUpgradeInfoData.value
            // Example: server versionCode 12 against installed 11 offers the release; 12 against
            // 12 shows the latest-version text.
            val currentVersionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
            // Only a release newer than the installed one is offered.
            if (found == true && info != null && info.versionCode > currentVersionCode) {
                showNewVersion(info)
            } else {
                showNoNewVersion()
            }
        }
    }

    /**
     * Storing info here turns the next button tap into a download.
     */
    private fun showNewVersion(info: AppUpgradeInfoData) {
        newVersionInfo = info
        mBind.cardUpgradeBottom.visibility = View.VISIBLE
        mBind.linVersionUpgradeContent.visibility = View.VISIBLE
        mBind.tvFindNewVersion.text = getString(R.string.new_version_found, info.version)
        mBind.tvApkSize.text = getString(R.string.version_package_size, info.size)
        mBind.tvApkPublishTime.text = getString(
            R.string.version_release_date,
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(info.createTime)),
        )
        mBind.tvChangelog.text = info.changelog
        mBind.btnCheckForUpdates.setText(R.string.upgrade_now)
    }

    /**
     * Clearing newVersionInfo makes the next tap check the server again.
     */
    private fun showNoNewVersion() {
        newVersionInfo = null
        mBind.cardUpgradeBottom.visibility = View.VISIBLE
        mBind.linVersionUpgradeContent.visibility = View.GONE
        mBind.tvFindNewVersion.setText(R.string.latest_version)
        mBind.btnCheckForUpdates.setText(R.string.version_check_update)
    }

    private fun showDownloadPopup(info: AppUpgradeInfoData) {
        val popupView = DownloadProcessPopupView(this, info)
        popupView.setOnPopupActionListener(object : DownloadProcessPopupView.OnPopupActionListener {
            override fun onConfirm(downloadedApkFile: File) {
                installApk(downloadedApkFile)
            }

            override fun onCancel() {
            }
        })
        // Back and taps outside do not close the popup.
        XPopup.Builder(this)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .hasNavigationBar(false)
            .asCustom(popupView)
            .show()
    }

    /**
     * getUriForFile throws when no FileProvider matches the authority, and startActivity throws
     * when nothing handles the intent; runCatching turns both into a log line and nothing is shown
     * to the user.
     */
    private fun installApk(apkFile: File) {
        runCatching {
            val apkUri = FileProvider.getUriForFile(this, "$packageName.provider", apkFile)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Lets the installer read the content URI, which it could not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(installIntent)
        }.onFailure { error ->
            Logger.e("AppUpgradeActivity", "install apk failed: ${error.message}", error)
        }
    }

    // ---------------- 主题 ----------------

    private fun initTheme() {
        mBind.tvSelectedTheme.setText(FrontendThemeSettings.getSelectedTheme(this).labelRes)
        mBind.themeSelector.setOnClickListener {
            val themes = NativeThemeConfig.getAvailableThemes()
            // When the saved theme is not in the list, indexOf gives -1 and no item starts
            // checked.
            val selected = themes.indexOf(FrontendThemeSettings.getSelectedTheme(this))
            AlertDialog.Builder(this)
                .setTitle(R.string.system_settings_theme)
                .setSingleChoiceItems(themes.map { getString(it.labelRes) }.toTypedArray(), selected) { dialog, which ->
                    // Saved here and read by the next main page URL.
                    FrontendThemeSettings.setSelectedTheme(this, themes[which])
                    mBind.tvSelectedTheme.setText(themes[which].labelRes)
                    dialog.dismiss()
                }
                .show()
        }
    }

    // ---------------- 语言 ----------------

    private fun initLanguage() {
        mBind.switchFollowSystem.isChecked = FrontendLanguageSettings.isFollowSystem(this)
        mBind.tvSelectedLanguage.setText(FrontendLanguageSettings.getSelectedLanguage(this).labelRes())
        // Each switch change is saved and applied at once.
        mBind.switchFollowSystem.setOnCheckedChangeListener { _, isChecked ->
            FrontendLanguageSettings.setFollowSystem(this, isChecked)
            FrontendLanguageSettings.applyAppLanguage(this)
        }
        mBind.languageSelector.setOnClickListener {
            val languages = SupportedLanguage.entries
            val selected = languages.indexOf(FrontendLanguageSettings.getSelectedLanguage(this))
            AlertDialog.Builder(this)
                .setTitle(R.string.system_settings_language)
                .setSingleChoiceItems(languages.map { getString(it.labelRes()) }.toTypedArray(), selected) { dialog, which ->
                    dialog.dismiss()
                    chooseLanguage(languages[which])
                }
                .show()
        }
    }

    /**
     * A chosen language replaces following the system.
     */
    private fun chooseLanguage(language: SupportedLanguage) {
        // Both settings are stored before applyAppLanguage runs, so the language it applies
        // already reflects them.
        FrontendLanguageSettings.setSelectedLanguage(this, language)
        FrontendLanguageSettings.setFollowSystem(this, false)
        mBind.tvSelectedLanguage.setText(language.labelRes())
        mBind.switchFollowSystem.isChecked = false
        FrontendLanguageSettings.applyAppLanguage(this)
    }

    /**
     * The when has no else branch, so a new SupportedLanguage constant will not compile until it
     * gets a label here.
     */
    private fun SupportedLanguage.labelRes(): Int = when (this) {
        SupportedLanguage.SIMPLIFIED_CHINESE -> R.string.system_settings_language_simplified_chinese
        SupportedLanguage.TRADITIONAL_CHINESE -> R.string.system_settings_language_traditional_chinese
        SupportedLanguage.ENGLISH -> R.string.system_settings_language_english
        SupportedLanguage.JAPANESE -> R.string.system_settings_language_japanese
        SupportedLanguage.KOREAN -> R.string.system_settings_language_korean
        SupportedLanguage.RUSSIAN -> R.string.system_settings_language_russian
        SupportedLanguage.VIETNAMESE -> R.string.system_settings_language_vietnamese
    }

    // ---------------- 网络诊断 ----------------

    private fun initDiagnostics() {
        mBind.btnRunPing.setText(R.string.diagnostics_start_test)
        mBind.btnRunPing.setOnClickListener { runTcpCheck() }
        mBind.cardSshEntry.setOnClickListener {
            toStartActivity(SshTerminalActivity::class.java)
        }
    }

    private fun runTcpCheck() {
        // Null or blank input becomes an empty string, which isValidHost rejects.
        val host = mBind.etDiagnosticHost.text?.toString()?.trim().orEmpty()
        val port = mBind.etDiagnosticPort.text?.toString()?.trim()?.toIntOrNull()
        if (!isValidHost(host)) {
            mBind.etDiagnosticHost.error = getString(R.string.diagnostics_invalid_host)
            return
        }
        // Text that is not a number gives null; "22" passes, "0" and "70000" are refused.
        if (port == null || port !in 1..65535) {
            mBind.etDiagnosticPort.error = getString(R.string.diagnostics_invalid_port)
            return
        }
        // The button stays disabled until the result arrives, so checks never overlap.
        mBind.btnRunPing.isEnabled = false
        mBind.btnRunPing.setText(R.string.diagnostics_testing_short)
        mBind.tvPingResult.text = getString(R.string.diagnostics_testing)
        // lifecycleScope cancels the coroutine when the activity is destroyed, so the view updates
        // below do not run after that.
        lifecycleScope.launch {
            // Code after withContext runs back on the main thread, where the views are updated.
            val result = withContext(Dispatchers.IO) { tcpConnect(host, port) }
            mBind.tvPingResult.text = getString(R.string.diagnostics_tcp_header, host, port) + "\n" + result
            mBind.btnRunPing.isEnabled = true
            mBind.btnRunPing.setText(R.string.diagnostics_start_test)
        }
    }

    /**
     * Blocking; call it off the main thread. Returns the line that reports the connect.
     */
    private fun tcpConnect(host: String, port: Int): String {
        // Elapsed time covers name resolution and the connect; 45_300_000 ns becomes 45 ms,
        // integer division dropping the fraction.
        val start = System.nanoTime()
        return try {
            // The InetSocketAddress constructor resolves the name before connect, outside the 3 s
            // timeout; use closes the socket on success and on failure.
            Socket().use { it.connect(InetSocketAddress(host, port), TCP_TIMEOUT_MILLIS) }
            getString(R.string.diagnostics_tcp_success, (System.nanoTime() - start) / 1_000_000)
        } catch (error: SocketTimeoutException) {
            getString(R.string.diagnostics_no_response)
        } catch (error: Exception) {
            // A null message falls back to the exception class name, such as UnknownHostException
            // for a name that does not resolve.
            getString(R.string.diagnostics_tcp_failed, error.message ?: error.javaClass.simpleName)
        }
    }

    private fun isValidHost(host: String): Boolean {
        return host.isNotBlank() &&
            host.length <= 253 &&
            host.none { it.isWhitespace() } &&
            !host.contains("://")
    }

    /**
     * SECTION_ values are list positions in showSection; KEY_SECTION is the saved-state key; the
     * timeout is in milliseconds.
     */
    companion object {
        private const val SECTION_UPGRADE = 0
        private const val SECTION_THEME = 1
        private const val SECTION_LANGUAGE = 2
        private const val SECTION_DIAGNOSTICS = 3
        private const val KEY_SECTION = "section"
        private const val TCP_TIMEOUT_MILLIS = 3_000
    }
}
