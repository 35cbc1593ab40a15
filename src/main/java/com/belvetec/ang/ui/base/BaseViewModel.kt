/*
 * Gives view models toast helpers that use the application context, so they work without holding
 * an activity and can't leak one.
 */
package com.belvetec.ang.ui.base

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import com.belvetec.ang.extension.toastError
import com.belvetec.ang.extension.toastSuccess

open class BaseViewModel(application: Application) : AndroidViewModel(application) {
    protected fun toastSuccess(@StringRes message: Int) = getApplication<Application>().toastSuccess(message)

    protected fun toastError(@StringRes message: Int) = getApplication<Application>().toastError(message)
}
