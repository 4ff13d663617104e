/*
 * XPopup inflates the layout named by getImplLayoutId. onCreate binds it and makes the close
 * button dismiss the popup, and onDestroy clears the binding again.
 */
package cn.galritra.ui.widget

import android.content.Context
import cn.galritra.R
import cn.galritra.databinding.PopupDiscoverRobotGuideViewBinding
import com.lxj.xpopup.core.CenterPopupView

/**
 * @desc 搜索页“?”按钮的引导弹窗：说明如何发现机器人，关闭按钮收起
 */
class DiscoverRobotGuidePopupView(context: Context) : CenterPopupView(context) {

    private var _binding: PopupDiscoverRobotGuideViewBinding? = null

    /**
     * Throws if read outside the span from onCreate to onDestroy.
     */
    private val binding get() = _binding!!

    override fun getImplLayoutId(): Int {
        return R.layout.popup_discover_robot_guide_view
    }

    override fun onCreate() {
        super.onCreate()
        _binding = PopupDiscoverRobotGuideViewBinding.bind(popupImplView)
        binding.fabClose.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}
