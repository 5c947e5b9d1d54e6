package toasts

import android.widget.Toast

/**
 * Wraps a toast, which may be null.
 */
class ToastHolder(val toast: Toast?)
