package cn.galritra.activity

import android.os.Bundle
import cn.galritra.base.BaseActivity
import cn.galritra.baseframe.base.BaseViewModel
import cn.galritra.databinding.ActivityQrcodeScanBinding

/**
 * 扫码页面：打开时带 "evokeScanCode"（页面给的 typeSource），返回键关闭页面。
 */
class QRCodeScanActivity : BaseActivity<BaseViewModel, ActivityQrcodeScanBinding>() {

    override fun initView(savedInstanceState: Bundle?) {
        mBind.backButton.setOnClickListener { finish() }
    }
}
