package ru.drarilix.multiversion.database

/**
 * Rest without a quantity (service, unlimited good): never insufficient, absorbs any sum.
 */
class Uncountable : GoodRest()
