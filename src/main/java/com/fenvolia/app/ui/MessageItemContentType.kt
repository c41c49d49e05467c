package com.fenvolia.app.ui

// Content type for the messages list; items carry no content type.
class MessageItemContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
