package cn.galritra.baseframe.base

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Walks up the generic superclasses of this object's class and returns the first type argument
 * that is a class assignable to [bound], e.g. the binding class of
 * `SearchDeviceActivity : BaseActivity<DiscoverRobotsViewModel, ActivitySearchDeviceBinding>`.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.findTypeArgument(bound: Class<*>): Class<T> {
    var type: Type? = javaClass.genericSuperclass
    while (type != null) {
        type = when (type) {
            is ParameterizedType -> {
                for (arg in type.actualTypeArguments) {
                    if (arg is Class<*> && bound.isAssignableFrom(arg)) return arg as Class<T>
                }
                (type.rawType as Class<*>).genericSuperclass
            }
            is Class<*> -> type.genericSuperclass
            else -> null
        }
    }
    throw IllegalStateException("${javaClass.name} declares no type argument of ${bound.simpleName}")
}
