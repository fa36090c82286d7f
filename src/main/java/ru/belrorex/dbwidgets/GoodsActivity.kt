package ru.belrorex.dbwidgets

/** The goods catalogue of 5.5: the card of a good is the 5.5 one (layout good_55). */
class GoodsActivity : ru.pelsatro.documents.GoodsActivity() {

    override val goodLayoutId: Int = ru.belrorex.R.layout.good_55
}
