package ru.belrorex.dbwidgets

/** The clients list of 5.5: a client opens the 5.5 card. */
class ClientsActivity : ru.pelsatro.dbwidgets.ClientsActivity() {

    override fun clientActivityClass(): Class<*> = ClientActivity::class.java
}
