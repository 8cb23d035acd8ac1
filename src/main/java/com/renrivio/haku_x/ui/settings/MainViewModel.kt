package com.renrivio.haku_x.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.renrivio.haku_x.data.AppPrefs

/** Holds the app's preferences for the settings screen that takes a view model. */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val prefs = AppPrefs(app)
}
