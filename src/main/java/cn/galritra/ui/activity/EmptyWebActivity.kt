/*
 * Shows a full-size web page inside the activity's linEmptyWeb container. initWeb sets up AuboWeb
 * step by step with this activity's chrome and view clients, a strict security mode, an error
 * layout and a custom web layout. It then builds the view and loads one fixed address.
 */
package cn.galritra.ui.activity

import android.os.Bundle
import android.widget.LinearLayout

import cn.galritra.auboweb.AuboWeb
import cn.galritra.auboweb.DefaultWebClient
import cn.galritra.auboweb.R
import cn.galritra.auboweb.WebChromeClient
import cn.galritra.auboweb.WebViewClient
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.data.AUBOSingle
import cn.galritra.databinding.ActivityEmptyWebBinding
import cn.galritra.ui.widget.WebLayout

/**
 * [空白WebActivity]
 */
class EmptyWebActivity : BaseActivity<BaseViewModel, ActivityEmptyWebBinding>() {

    /**
     * These objects are handed to the builder in initWeb, so assigning a new one to the field
     * afterwards does not change the built view.
     */
    var mWebChromeClient: WebChromeClient = WebChromeClient()
    var mWebViewClient: WebViewClient = WebViewClient()

    override fun initView(savedInstanceState: Bundle?) {
        initWeb()
    }

    fun initWeb() {
        val ipAddress = AUBOSingle.IPAddress
        // The -1 values are MATCH_PARENT, so the web view fills the container in both width and
        // height.
        AuboWeb
            .with(this)
            .setAuboWebParent(mBind.linEmptyWeb, LinearLayout.LayoutParams(-1, -1))
            .useDefaultIndicator()
            .setWebChromeClient(mWebChromeClient)
            .setWebViewClient(mWebViewClient)
            .setMainFrameErrorView(R.layout.auboweb_error_page, -1)
            .setSecurityType(AuboWeb.SecurityType.STRICT_CHECK)
            .setWebLayout(WebLayout(this))
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK) // 打开其他应用时，弹窗咨询用户是否前往其他应用
            .interceptUnkownUrl() // 拦截找不到相关页面的Scheme
            .createAuboWeb()
            .ready()
            .go("https://www.baidu.com")

    }


}
