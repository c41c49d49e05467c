package com.fenvolia.app.data

/** Статус проверки личности (KYC). */
enum class KycStatus { None, Pending, Verified, Rejected }
