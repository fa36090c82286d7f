/*
 * Gives InternationalNumberWords the Kyrgyz numerals, triplet names and five currencies. Each noun
 * is built with single-argument forms, so the word stays the same whatever the last digit. Passing
 * null as the female table makes the base class use the male table for feminine nouns too.
 */
package ru.drarilix.print.international;

/**
 * Сандар жана суммалар жазуу менен кыргызча: "жүз жыйырма үч сом кырк беш тыйын". Nouns keep one form after any number and numerals have no gender.
 */
public class KirgizNumberWords extends InternationalNumberWords {
    private static final String[] UNITS = { "", "бир", "эки", "үч", "төрт", "беш", "алты", "жети", "сегиз", "тогуз" };
    private static final String[] TENS = { "", "он", "жыйырма", "отуз", "кырк", "элүү", "алтымыш", "жетимиш", "сексен", "токсон" };
    private static final String[] HUNDREDS = { "", "жүз", "эки жүз", "үч жүз", "төрт жүз", "беш жүз", "алты жүз", "жети жүз", "сегиз жүз", "тогуз жүз" };
    private static final String[] TEENS = { "он", "он бир", "он эки", "он үч", "он төрт", "он беш", "он алты", "он жети", "он сегиз", "он тогуз" };

    /**
     * Indexed by triplet: row 1 follows the thousands group, and row 0 is empty for the lowest
     * group.
     */
    private static final String[][] TRIPLETS = {
            forms(""),
            forms("миң"),
            forms("миллион"),
            forms("миллиард"),
            forms("триллион"),
            forms("квадриллион"),
            forms("квинтиллион")
    };
    /**
     * All seven flags are true. Since both numeral tables are one object, gender picks no other
     * word.
     */
    private static final boolean[] TRIPLET_MALE = { true, true, true, true, true, true, true };

    public KirgizNumberWords() {
        super("нөл", TRIPLETS, TRIPLET_MALE,
                new String[][] { UNITS, TENS, HUNDREDS, TEENS },
                null);
        addCurrency("KGS", forms("сом"), true, forms("тыйын"), true);
        addCurrency("RUB", forms("рубль"), true, forms("тыйын"), true);
        addCurrency("KZT", forms("теңге"), true, forms("тыйын"), true);
        addCurrency("USD", forms("доллар"), true, forms("цент"), true);
        addCurrency("EUR", forms("евро"), true, forms("цент"), true);
    }
}
