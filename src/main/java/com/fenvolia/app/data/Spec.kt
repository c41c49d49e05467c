package com.fenvolia.app.data

/** Характеристика юнита: подпись и значение. */
data class Spec(val label: String, val value: String)
