package ru.belrorex.app.main_form

import ru.pelsatro.app.main_form.MainFormController54

/**
 * Main screen of version 5.5: the 5.4 form driven by the 5.5 menu controller. The version shown
 * and checked against the database comes from this class's package ("ru.belrorex" = 5.5).
 */
class MainForm : ru.pelsatro.app.main_form.MainForm() {
    override fun createController(): MainFormController54 = MainFormController55(this)
}
