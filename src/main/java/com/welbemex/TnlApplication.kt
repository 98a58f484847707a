package com.welbemex

import android.app.Application
import com.welbemex.di.AppContainer

class TnlApplication : Application() {
    /**
     * One container for the whole process, built when the application is created.
     */
    lateinit var appContainer: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        appContainer = AppContainer(this)
    }
}
