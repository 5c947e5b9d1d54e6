// Stand-in for the Flutter Firestore plugin's snapshots-in-sync stream handler.
package io.flutter.plugins.firebase.firestore.streamhandler

import io.flutter.plugin.common.EventChannel

class SnapshotsInSyncStreamHandler {
    companion object {
        @JvmStatic
        fun a(sink: EventChannel.EventSink) = sink.success(null)
    }
}
