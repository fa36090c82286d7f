package ru.belrorex.dbwidgets

/**
 * The goods catalogue of 5.5: rests are summed over GoodRests, groups come from GoodGroupAssign,
 * and the card of a good is the 5.5 one (layout good_55).
 */
class GoodsActivity : ru.pelsatro.documents.GoodsActivity() {

    override val restColumn = "IFNULL((SELECT SUM(GoodRests.Rest) FROM GoodRests WHERE GoodRests.Good=Goods.ID),0)"
    override val groupCondition = "Goods.ID IN (SELECT Good FROM GoodGroupAssign WHERE GoodGroup=?)"

    override val goodLayoutId: Int = ru.belrorex.R.layout.good_55
}
