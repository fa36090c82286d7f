package ru.drarilix.multiversion.preferences

import android.os.Bundle
import androidx.activity.compose.setContent
import ru.drarilix.multiversion.DrariLixMaterialActivity

class MainSettingsActivity : DrariLixMaterialActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows the top-level Content() from this package, the list of external device settings.
        setContent { Content() }
    }
}
