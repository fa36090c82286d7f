package ru.drarilix.multiversion.dbwidgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import ru.drarilix.multiversion.databinding.ScannerWidgetBinding

/** A barcode field (layout scanner_widget): the barcode's text, with a button that clears it. */
class ScannerWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val binding = ScannerWidgetBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        orientation = VERTICAL
        binding.buttonClear.setOnClickListener { binding.textEdit.setText("") }
    }
}
