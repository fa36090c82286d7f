/*
 * Checks how `PrintSection` turns an XML form section into positioned cells and text. Each test
 * parses the XML with `parseFormSection` under the Russian locale. It then renders the section
 * onto a `Recorder` canvas, with `ExpressionEvaluator` variables standing in for document and row
 * data, and compares what was drawn. The evaluator is one object shared by every `Render` call
 * within a test, so variables set earlier stay visible to later renders until it is closed after
 * the test. Sums in words are also checked directly through `formatSumInWords`.
 */
package ru.drarilix.print.form_render

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.drarilix.common.ExpressionEvaluator
import ru.drarilix.common.MessageException
import ru.drarilix.print.international.RussianNumberWords
import java.util.Currency
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory

/**
 * The print form renderer's rules: a section's Column/Row layout, row conditions, expression
 * cells with number formats, and numbers and sums in words.
 */
@RunWith(RobolectricTestRunner::class)
class PrintSectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ru = Locale("ru", "RU")
    private val rub = Currency.getInstance("RUB")
    private val evaluator = ExpressionEvaluator(app)

    /** Records what the renderer draws: each cell's value, position and width. */
    private class Recorder : PrinterCanvas {
        // Cells in the order the renderer drew them.
        val drawn = mutableListOf<Cell>()
        // Reports each cell's template height, so row heights come only from the XML.
        override fun getCellHeight(cell: Cell, nWidth: Int) = cell.Height
        override fun drawCell(cell: Cell, nWidth: Int) {
            // A new Cell is stored holding the value and position at the moment of the call and
            // the width passed in, rather than the cell's own Width.
            drawn += Cell().also { it.Value = cell.Value; it.X = cell.X; it.Y = cell.Y; it.Width = nWidth }
        }
    }

    /**
     * Parses the text as UTF-8 and hands the root element (DocRow, DocFooter) to the section; any
     * parse or validation exception reaches the caller, as the refusal test needs.
     */
    private fun section(xml: String): PrintSection {
        val node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(xml.byteInputStream(Charsets.UTF_8)).documentElement
        return PrintSection().also { it.parseFormSection(node, ru) }
    }

    /**
     * The last argument false gives a lower-case first word; the UAH case passes true and gets a
     * capital.
     */
    private fun words(amount: Double) = PrintSection().formatSumInWords(RussianNumberWords(), rub, amount, false)

    @After
    fun close() = evaluator.close()

    @Test
    fun aSectionLaysOutColumnsEvaluatesExpressionsAndLeavesOutRowsWhoseConditionIsFalse() {
        val s = section(
            """<DocRow Condition="Row.Count &gt; 0">
                 <Column Width="10"/><Column Width="20"/><Column Width="5"/>
                 <Row Height="5"><Cell Text="Row.Name" LabelType="Expression" ColSpan="2"/><Cell Text="Row.Sum" LabelType="Expression" FixPrecision="2"/></Row>
                 <Row Height="4" Condition="Row.Discount"><Cell Text="Скидка"/><Cell Text="Row.Discount" LabelType="Expression" ShowZero="false"/><Cell Text="%"/></Row>
                 <Row Height="5"><Cell Text="Итого" ColSpan="3"/></Row>
               </DocRow>"""
        )
        // The parser decodes `&gt;`, so the condition is kept as plain text.
        assertEquals("Row.Count > 0", s.condition)
        // Template units are 1/96 inch per 1/3.78: widths 10+20 merge into the first cell
        assertEquals(listOf(38 + 76, 19), s.rows[0].cells.filterNotNull().map { it.Width })
        // The row heights 5, 4 and 5 give 19, 15 and 19, which fits rounding of ×3.78. The
        // estimate counts the conditional row even though it may be hidden.
        assertEquals(19 + 15 + 19, s.estimatedHeight)

        // The apostrophes check that a string value is drawn unchanged.
        evaluator.setVariable("Row", "Name", "Чай 'Цейлон'")
        evaluator.setVariable("Row", "Sum", 1234.5)
        // Zero makes the second row's condition false, so that row is left out.
        evaluator.setVariable("Row", "Discount", 0)
        val canvas = Recorder()
        // Drawing starts at X 0 and Y 100; the return value is the height actually used.
        val height = s.Render(app, canvas, evaluator, 0, 100, ru, rub)

        // Empty-valued cells are drawn too; only cells with text are compared.
        val drawn = canvas.drawn.filter { it.Value.isNotEmpty() }
        // The group separator in "1 234,50" can be a no-break or narrow no-break space, depending
        // on locale data, so both are turned into plain spaces.
        assertEquals(listOf("Чай 'Цейлон'", "1 234,50", "Итого"), drawn.map { it.Value.replace('\u00a0', ' ').replace('\u202f', ' ') })
        // The hidden row takes no room, so the third row starts at 100 + 19 = 119.
        assertEquals(listOf(100, 100, 119), drawn.map { it.Y })
        // The sum cell begins after the merged widths: 38 + 76 = 114.
        assertEquals(listOf(0, 114, 0), drawn.map { it.X })
        // "Итого" spans all three columns: 38 + 76 + 19.
        assertEquals(133, drawn[2].Width)
        // Only the visible rows take room
        assertEquals(38, height)

        // A row shown for one goods line is not drawn again, with its old values, for the next
        evaluator.setVariable("Row", "Discount", 5)
        // With a discount of 5 the conditional row is shown, so it is drawn into a recorder that
        // is thrown away.
        s.Render(app, Recorder(), evaluator, 0, 100, ru, rub)
        evaluator.setVariable("Row", "Discount", 0)
        val next = Recorder()
        // Back to zero and rendered at Y 200. Dropping values that start with a digit leaves only
        // the text cells, so "Скидка" or "%" would show up here if the row were drawn again.
        s.Render(app, next, evaluator, 0, 200, ru, rub)
        assertEquals(listOf("Чай 'Цейлон'", "Итого"), next.drawn.map { it.Value }.filter { it.isNotEmpty() && !it[0].isDigit() })
    }

    @Test
    fun sumsAndNumbersAreWrittenInWordsWithTheRightFormsAndGenders() {
        assertEquals("сто двадцать три рубля сорок пять копеек", words(123.45))
        // Kopecks are written even when there are none.
        assertEquals("один миллион одна тысяча рублей ноль копеек", words(1_001_000.0))
        // "тысяча" takes the feminine "одна", while "рубль" takes the masculine "один".
        assertEquals("двадцать одна тысяча один рубль одиннадцать копеек", words(21_001.11))
        assertEquals("две тысячи двенадцать рублей две копейки", words(2_012.02))
        assertEquals("ноль рублей ноль копеек", words(0.0))
        assertEquals("один рубль ноль копеек", words(0.9999999)) // as a sum of doubles comes out
        // A billion still gives the right kopecks, 21.
        assertEquals("один миллиард рублей двадцать одна копейка", words(1_000_000_000.21))

        // A currency with a feminine name (гривна) and the capital first letter
        assertEquals(
            "Одна гривна одна копейка",
            PrintSection().formatSumInWords(RussianNumberWords(), Currency.getInstance("UAH"), 1.01, true)
        )

        // In a form: NumberFemale and NumberMale cells
        val s = section(
            """<DocFooter><Column Width="100"/>
                 <Row Height="5"><Cell Text="Doc.Count" LabelType="Expression" InWords="NumberFemale"/></Row>
                 <Row Height="5"><Cell Text="Doc.Count" LabelType="Expression" InWords="NumberMale"/></Row>
                 <Row Height="5"><Cell Text="Doc.Sum" LabelType="Expression" InWords="Sum"/></Row>
               </DocFooter>"""
        )
        // A count of 2 is written as "Две" in NumberFemale cells and "Два" in NumberMale cells.
        evaluator.setVariable("Doc", "Count", 2)
        evaluator.setVariable("Doc", "Sum", 52.3)
        val canvas = Recorder()
        s.Render(app, canvas, evaluator, 0, 0, ru, rub)
        // Cells drawn in a form get a capital first letter, and `trim` removes any padding.
        assertEquals(
            listOf("Две", "Два", "Пятьдесят два рубля тридцать копеек"),
            canvas.drawn.map { it.Value.trim() }
        )

        // With a Latvian locale, in Latvian
        val latvian = Recorder()
        // The same section and variables, with only the locale and currency changed, switch the
        // words to Latvian and euros.
        s.Render(app, latvian, evaluator, 0, 0, Locale("lv", "LV"), Currency.getInstance("EUR"))
        assertEquals("Piecdesmit divi eiro trīsdesmit centi", latvian.drawn[2].Value.trim())
    }

    @Test
    fun aRefundSumIsWrittenInWordsWithoutItsSign() {
        // The minus sign is dropped and the amount is written as its absolute value.
        assertEquals("сто двадцать три рубля сорок пять копеек", words(-123.45))
    }

    @Test
    fun aFormWithoutColumnWidthOrRowHeightIsRefused() {
        for (xml in listOf(
            """<DocRow><Column/><Row Height="5"><Cell Text="a"/></Row></DocRow>""",
            """<DocRow><Column Width="5"/><Row><Cell Text="a"/></Row></DocRow>""",
        )) {
            // Either missing attribute must fail as `MessageException`; the message is the XML, so
            // a failing case shows which form it was.
            val error = runCatching { section(xml) }.exceptionOrNull()
            assertTrue(xml, error is MessageException)
        }
        // A Height that is present but not a number does not refuse the section.
        assertFalse(section("""<DocRow><Column Width="5"/><Row Height="x"><Cell Text="a"/></Row></DocRow>""").rows.isEmpty())
    }
}
