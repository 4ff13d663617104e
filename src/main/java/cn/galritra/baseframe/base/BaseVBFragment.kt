package cn.galritra.baseframe.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding

/**
 * Base fragment: inflates the ViewBinding named by the VB type argument (its static
 * `inflate(LayoutInflater, ViewGroup, Boolean)`) as the fragment's view and gets the view model of
 * the VM type argument from ViewModelProvider.
 */
abstract class BaseVBFragment<VM : BaseViewModel, VB : ViewBinding> : Fragment() {

    /** The fragment's binding; set in onCreateView. */
    lateinit var mBind: VB

    /** The fragment's view model; set in onViewCreated before [initView] runs. */
    lateinit var mViewModel: VM

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val bindingClass = findTypeArgument<VB>(ViewBinding::class.java)
        @Suppress("UNCHECKED_CAST")
        mBind = bindingClass.getMethod(
            "inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType
        ).invoke(null, inflater, container, false) as VB
        return mBind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewModel = ViewModelProvider(this).get(findTypeArgument<VM>(BaseViewModel::class.java))
        initView(savedInstanceState)
        initObserver()
    }

    /** Fills the fragment's view; called once the view and [mViewModel] exist. */
    abstract fun initView(savedInstanceState: Bundle?)

    /** Registers the fragment's observers; called right after [initView]. */
    open fun initObserver() {}
}
