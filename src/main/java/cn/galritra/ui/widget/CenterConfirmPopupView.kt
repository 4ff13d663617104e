/*
 * XPopup inflates the layout named by getImplLayoutId into popupImplView. onCreate binds it and
 * fills in the title and tips given to the constructor, and onDestroy drops the binding, so
 * binding can only be used between those two callbacks.
 */
package cn.galritra.ui.widget

import android.content.Context
import cn.galritra.R
import cn.galritra.databinding.PopupCenterConfirmViewBinding
import com.lxj.xpopup.core.CenterPopupView

/**
 * @desc 居中提示弹窗：标题、说明和一个确认按钮，确认即关闭
 */
class CenterConfirmPopupView(
    context: Context,
    private val title: String,
    private val tips: String
) : CenterPopupView(context) {

    private var _binding: PopupCenterConfirmViewBinding? = null

    /**
     * Throws if read before onCreate or after onDestroy, because _binding is null then.
     */
    private val binding get() = _binding!!

    override fun getImplLayoutId(): Int {
        return R.layout.popup_center_confirm_view
    }

    override fun onCreate() {
        super.onCreate()
        _binding = PopupCenterConfirmViewBinding.bind(popupImplView)
        binding.tvCenterInputTitle.text = title
        binding.tvCenterInputTips.text = tips
        binding.btnConfirm.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}
