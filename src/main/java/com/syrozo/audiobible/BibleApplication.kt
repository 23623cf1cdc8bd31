/*
 * Holds the app's single AppContainer, built from this application on first access.
 */
package com.syrozo.audiobible

import android.app.Application

class BibleApplication : Application() {
    val container by lazy { AppContainer(this) }
}
