/*
 * Contract for events that are identified by a name string.
 */
package cn.galritra.component

interface ComponentEvent {
    val eventName: String
}
