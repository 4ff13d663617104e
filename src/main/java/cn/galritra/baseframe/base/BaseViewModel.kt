/*
 * Gives each subclassed view model one lazily created holder of four observable results that
 * signal loading, empty, error and success UI states.
 */
package cn.galritra.baseframe.base

import androidx.lifecycle.ViewModel
import cn.galritra.baseframe.net.LoadStatusEntity
import cn.galritra.baseframe.net.LoadingDialogEntity
import com.kunminx.architecture.domain.message.MutableResult

open class BaseViewModel: ViewModel() {
    /**
     * Created on first access, so a view model that never signals UI state never builds the
     * holder.
     */
    val loadingChange by lazy { UiLoadingChange() }
    /**
     * 通知ui显示隐藏和加载内容
     */
    inner class UiLoadingChange {
        val loading by lazy { MutableResult<LoadingDialogEntity>() }
        val showEmpty by lazy { MutableResult<LoadStatusEntity>() }
        val showError by lazy { MutableResult<LoadStatusEntity>() }
        val showSuccess by lazy { MutableResult<Boolean>() }
    }
}
