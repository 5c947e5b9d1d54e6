// Stand-in for the Flutter engine's event sink (not on a public registry).
package io.flutter.plugin.common

class EventChannel {
    /**
     * Flutter's sink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }
}
