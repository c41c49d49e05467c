package com.fenvolia.app

import android.app.Application

import com.fenvolia.app.data.FenvoliaStore

/** Attaches the shared store to the application on startup. */
class FenvoliaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any activity or service is created.
        FenvoliaStore.attach(this)
    }
}
