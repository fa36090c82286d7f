package ru.drarilix.multiversion.dbobjects

import ru.drarilix.multiversion.PhotoOwner

/**
 * Photo owner for the photos of a good shown together with the unit(s) whose barcode identifies
 * it in the line editor. Photos belong to the good itself, so every photo owner member is taken
 * from the good.
 */
class GoodWithBarcodePhotoOwner(val good: Good, val units: Array<GoodUnit>) : PhotoOwner by good {
    constructor(good: Good, unit: GoodUnit) : this(good, arrayOf(unit))
}
