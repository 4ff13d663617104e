/*
 * Runtime-retained javax.inject qualifier for telling apart otherwise identical injected bindings.
 */
package cn.galritra.component.qualifier

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class BackgroundInitQualifier
