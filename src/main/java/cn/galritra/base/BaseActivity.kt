/*
 * Base activity that adds shared behaviour on top of BaseVBActivity: lifecycle logging, a reusable
 * loading popup, a back-press blocker that can be switched on and off, and an optional test panel.
 * onCreate registers the back callback and, when both the build flag and the subclass's
 * supportsAppTestPanel allow it, attaches an AppTestPanelController whose simulation changes
 * arrive in onAppTestSimulationChanged. showLoading, showLoadingNoStatus and dismissLoading share
 * one popup instance. onDestroy detaches the panel and dismisses the popup before the superclass
 * tears down.
 */
package cn.galritra.base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.viewbinding.ViewBinding
import cn.galritra.BuildConfig
import cn.galritra.apptest.AppTestPanelController
import cn.galritra.apptest.AppTestPanelListener
import cn.galritra.apptest.AppTestRuntimeConfig
import cn.galritra.apptest.ConnectionSimulationConfig
import cn.galritra.baseframe.base.BaseVBActivity
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.baseframe.ext.setNavigationBar
import cn.galritra.baseframe.util.Logger
import cn.galritra.ui.widget.CustomLoadingPopupView
import com.lxj.xpopup.XPopup

abstract class BaseActivity<VM : BaseViewModel, VB : ViewBinding> : BaseVBActivity<VM, VB>() {

    /**
     * Created on first use with no locking, so it should only be touched from the main thread; its
     * isShow flag decides whether a new XPopup is built.
     */
    protected val customLoadingPopupView by lazy(LazyThreadSafetyMode.NONE) {
        CustomLoadingPopupView(this)
    }

    /**
     * Stays null unless initializeAppTestPanel created it; subclasses can read it but not replace
     * it.
     */
    protected var appTestPanel: AppTestPanelController? = null
        private set


    private var backPressedCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logActivityLifecycle("onCreate")
        setNavigationBar(false)

        // Registered disabled; enabling it swallows back presses
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
            }
        }
        onBackPressedDispatcher.addCallback(this, backPressedCallback!!)
        enableBackGesture()
        initializeAppTestPanel()
    }

    override fun onRestart() {
        super.onRestart()
        logActivityLifecycle("onRestart")
    }

    override fun onStart() {
        super.onStart()
        logActivityLifecycle("onStart(foreground visible)")
    }

    override fun onResume() {
        super.onResume()
        logActivityLifecycle("onResume(foreground interactive)")
    }

    override fun onPause() {
        logActivityLifecycle("onPause(leave foreground interactive)")
        super.onPause()
    }

    override fun onStop() {
        logActivityLifecycle("onStop(background invisible)")
        super.onStop()
    }

    override fun onDestroy() {
        logActivityLifecycle("onDestroy(destroy)")
        // The field is cleared before detach, so later calls to refreshAppTestPanelVisibility
        // return early.
        val panel = appTestPanel
        appTestPanel = null
        panel?.detach()
        // Dismissing here keeps the popup from outliving the activity it was built on.
        if (customLoadingPopupView.isShow) customLoadingPopupView.dismiss()
        super.onDestroy()
    }

    override fun initImmersionBar() {

    }

    override fun getTitleBarView(): View? {
        return null
    }

    protected open fun onAppTestSimulationChanged(config: ConnectionSimulationConfig) = Unit

    protected open fun supportsAppTestPanel(): Boolean = false

    protected open fun supportsAppTestStateSimulation(): Boolean = false

    protected fun refreshAppTestPanelVisibility() {
        val panel = appTestPanel ?: return
        // When the runtime setting is off, the panel is only hidden; the controller stays in
        // appTestPanel, so a later call can attach it again.
        if (AppTestRuntimeConfig.isFloatingPanelEnabled(this)) panel.attach() else panel.hide()
    }

    private fun initializeAppTestPanel() {
        // Both the build flag and the subclass opt-in are needed; with either one false,
        // appTestPanel stays null.
        if (!BuildConfig.ENABLE_APP_TEST_TOOLS || !supportsAppTestPanel()) return

        // The panel is hosted in the window's content container; if that container is not found,
        // no panel is made.
        val contentView = findViewById<ViewGroup>(android.R.id.content) ?: return
        appTestPanel = AppTestPanelController(
            this,
            contentView,
            AppTestPanelListener { onAppTestSimulationChanged(it) },
            supportsAppTestStateSimulation()
        )
        refreshAppTestPanelVisibility()
    }

    private fun logActivityLifecycle(event: String) {
        Logger.i("ActivityLifecycle", "${javaClass.simpleName} $event")
    }


    /**
     * 显示加载动画
     *
     */
    protected fun showLoading(tip: CharSequence? = null) {
        // A popup that is already visible is not rebuilt, so repeated calls only update the tip.
        if (!customLoadingPopupView.isShow) {
            XPopup.Builder(this)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .hasShadowBg(false)
                .isLightStatusBar(true)
                .hasNavigationBar(false)
                .asCustom(customLoadingPopupView)
                .show()
        }
        if (null != tip) customLoadingPopupView.setTip(tip.toString())
    }


    /**
     * 显示加载动画
     *
     */
    protected fun showLoadingNoStatus(tip: CharSequence? = null) {
        // Same as showLoading, but draws a translucent white shadow behind the popup; if a popup
        // is already showing, its original background is kept.
        if (!customLoadingPopupView.isShow) {
            XPopup.Builder(this)
                .dismissOnBackPressed(false)
                .dismissOnTouchOutside(false)
                .hasShadowBg(true)
                .shadowBgColor(Color.parseColor("#40FFFFFF"))
                .isLightStatusBar(true)
                .hasNavigationBar(false)
                .asCustom(customLoadingPopupView)
                .show()
        }
        if (null != tip) customLoadingPopupView.setTip(tip.toString())
    }

    /**
     * 取消加载动画
     *
     */
    fun dismissLoading() {
        if (customLoadingPopupView.isShow) customLoadingPopupView.dismiss()
    }

    /**
     * Enables the callback, whose empty handler consumes back presses, so neither the gesture nor
     * the button leaves the screen.
     */
    fun disableBackGesture() {
        backPressedCallback?.let {
            it.isEnabled = true
        }
    }

    /**
     * Disables the callback, so back events fall through to the default handling again.
     */
    fun enableBackGesture() {
        backPressedCallback?.let {
            it.isEnabled = false
        }
    }

}
