/*
 * Shows a string resource as a toast: short for success, long for errors, so errors stay on screen
 * longer.
 */
package com.belvetec.ang.extension

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

fun Context.toastSuccess(@StringRes message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toastError(@StringRes message: Int) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
