/*
 * Holds a Flutter method-channel result so it can be answered later.
 */
package channels

import io.flutter.plugin.common.MethodChannel

class ResultReply(val result: MethodChannel.Result)
