// Stand-in for the Flutter engine's method result (not on a public registry).
package io.flutter.plugin.common

class MethodChannel {
    /**
     * Flutter's Result also has success and error.
     */
    interface Result {
        fun notImplemented()
    }
}
