package com.fenvolia.app.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/** Map ↔ app bridge: the map page calls openListing(id) and [onOpen] opens that listing. */
internal class MapJsBridge {
    /**
     * Defaults to a no-op, so calls handled before it is assigned do nothing.
     */
    var onOpen: (String) -> Unit = {}
    @JavascriptInterface
    fun openListing(id: String) {
        Handler(Looper.getMainLooper()).post { onOpen(id) } // @JavascriptInterface runs on a WebView thread, not main
    }
}
