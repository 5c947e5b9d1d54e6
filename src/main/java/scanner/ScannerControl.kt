package scanner

import com.journeyapps.barcodescanner.BarcodeView

/**
 * Resumes a barcode view's camera preview.
 */
object ScannerControl {
    fun resume(view: BarcodeView) = view.resume()
}
