/*
 * A second runtime-retained javax.inject qualifier, distinct from the background one.
 */
package cn.galritra.component.qualifier

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class MainInitQualifier
