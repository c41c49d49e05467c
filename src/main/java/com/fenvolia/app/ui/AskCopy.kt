package com.fenvolia.app.ui

// Text for the Ask view: title, input hint and suggestions.

internal data class AskCopy(val title: String, val hint: String, val suggestions: List<String>)
