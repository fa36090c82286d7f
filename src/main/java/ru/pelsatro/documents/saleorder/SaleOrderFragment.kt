package ru.pelsatro.documents.saleorder

import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * A page of the sales order screen. When the screen builds its state each page may adjust it, and
 * new intents sent to the screen are passed on to every page.
 */
abstract class SaleOrderFragment : Fragment() {

    /** Adjusts the state the screen starts with; returns it unchanged by default. */
    open fun init(state: SaleOrderState54): SaleOrderState54 = state

    /** Receives an intent sent to the running screen. */
    open fun onNewIntent(intent: Intent) {}
}
