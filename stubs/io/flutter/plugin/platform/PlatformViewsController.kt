// Stand-in for the Flutter engine's platform views controller.
package io.flutter.plugin.platform

class PlatformViewsController(private val action: Runnable) {
    companion object {
        @JvmStatic
        fun c(controller: PlatformViewsController) = controller.action.run()
    }
}
