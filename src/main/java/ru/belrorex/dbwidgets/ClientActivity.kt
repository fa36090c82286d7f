package ru.belrorex.dbwidgets

/** The card of a client of 5.5 (layout client_55): the 5.4 card with the e-mail of the client. */
class ClientActivity : ru.pelsatro.dbwidgets.ClientActivity() {

    override val layoutId: Int = ru.belrorex.R.layout.client_55

    override fun show() {
        super.show()
        setText(ru.belrorex.R.id.textEmail, client.email)
    }
}
