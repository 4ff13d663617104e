package cn.galritra.ui.widget

import android.content.Context
import cn.galritra.R
import cn.galritra.databinding.PopupCustomLoadingViewBinding
import com.lxj.xpopup.core.CenterPopupView

/**
 * @desc 加载中弹窗：Lottie 动画加一行提示文字
 */
class CustomLoadingPopupView(context: Context) : CenterPopupView(context) {

    private var _binding: PopupCustomLoadingViewBinding? = null

    /**
     * Kept so that a tip set before the popup has inflated its layout is shown once it has.
     */
    private var tip: String? = null

    override fun getImplLayoutId(): Int {
        return R.layout.popup_custom_loading_view
    }

    override fun onCreate() {
        super.onCreate()
        _binding = PopupCustomLoadingViewBinding.bind(popupImplView)
        tip?.let { _binding?.tvCustomLoadingTip?.text = it }
    }

    fun setTip(tip: String) {
        this.tip = tip
        _binding?.tvCustomLoadingTip?.text = tip
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}
