package com.fenvolia.app.data

/** Курсы валют: единиц валюты за один USD, с источником и признаком устаревания. */
data class FxTable(
    val rates: Map<String, Double>,
    val updatedAt: String,
    val source: String,
    val stale: Boolean,
)
