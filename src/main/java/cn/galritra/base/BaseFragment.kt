/*
 * Fragment counterpart binding a view model and view binding, with nothing added.
 */
package cn.galritra.base

import androidx.viewbinding.ViewBinding
import cn.galritra.baseframe.base.BaseVBFragment
import cn.galritra.baseframe.base.BaseViewModel

abstract class BaseFragment<VM : BaseViewModel, VB : ViewBinding> : BaseVBFragment<VM, VB>()
