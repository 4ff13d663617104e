/*
 * Names the Activity lifecycle stages as plain enum constants without extra data.
 */
package cn.galritra.data.enum_

/**
 * Activity 生命周期状态
 */
enum class ActivityLifecycleState {
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
