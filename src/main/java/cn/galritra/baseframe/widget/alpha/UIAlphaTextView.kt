package cn.galritra.baseframe.widget.alpha

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

open class UIAlphaTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr), UIAlphaViewInf {

    /**
     * Created on first use and bound to this view; every state change below goes through this one
     * helper. The first use can come from the superclass constructor (TextView's android:enabled
     * calls setEnabled) before this class's fields are set, so it is made on demand into a nullable
     * field (a lazy delegate would still be null there).
     */
    private var alphaViewHelper: UIAlphaViewHelper? = null
    private val mAlphaViewHelper: UIAlphaViewHelper
        get() = alphaViewHelper ?: UIAlphaViewHelper(this).also { alphaViewHelper = it }

    override fun setPressed(pressed: Boolean) {
        // Super runs first so the view's own state is updated before the helper adjusts alpha for
        // it.
        super.setPressed(pressed)
        mAlphaViewHelper.onPressedChanged(this, pressed)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        mAlphaViewHelper.onEnabledChanged(this, enabled)
    }

    override fun setChangeAlphaWhenPress(changeAlphaWhenPress: Boolean) {
        mAlphaViewHelper.setChangeAlphaWhenPress(changeAlphaWhenPress)
    }

    override fun setChangeAlphaWhenDisable(changeAlphaWhenDisable: Boolean) {
        mAlphaViewHelper.setChangeAlphaWhenDisable(changeAlphaWhenDisable)
    }
}
