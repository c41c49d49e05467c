package com.fenvolia.app.data

/** Статус соединения с порталом. */
enum class PortalStatus { Connecting, Online, Offline }
