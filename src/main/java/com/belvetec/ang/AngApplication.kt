/*
 * Keeps the running Application in a static field from onCreate on and owns the one event flow
 * that the tunnel services and delay tests share with the screens.
 */
package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.ui.main.MainServiceEvent
import kotlinx.coroutines.flow.MutableSharedFlow

class AngApplication : Application() {

    /** What the tunnel service and the delay tests report; [com.belvetec.ang.ui.main.MainRepository] hands it on. */
    val serviceEvents = MutableSharedFlow<MainServiceEvent>(extraBufferCapacity = 64)

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: AngApplication
    }
}
