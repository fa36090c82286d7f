/*
 * Supplies InternationalNumberWords with the Kazakh word tables: four rows of numerals, seven
 * triplet names and the names of six currencies. Every noun goes through single-argument forms, so
 * all ten last-digit entries hold the same word. The female table is passed as null, so the base
 * class reuses the male table.
 */
package ru.drarilix.print.international;

/**
 * Сандар мен сомалар жазумен қазақша: "жүз жиырма үш теңге қырық бес тиын". Nouns keep one form after any number and numerals have no gender.
 */
public class KazahNumberWords extends InternationalNumberWords {
    private static final String[] UNITS = { "", "бір", "екі", "үш", "төрт", "бес", "алты", "жеті", "сегіз", "тоғыз" };
    private static final String[] TENS = { "", "он", "жиырма", "отыз", "қырық", "елу", "алпыс", "жетпіс", "сексен", "тоқсан" };
    private static final String[] HUNDREDS = { "", "жүз", "екі жүз", "үш жүз", "төрт жүз", "бес жүз", "алты жүз", "жеті жүз", "сегіз жүз", "тоғыз жүз" };
    private static final String[] TEENS = { "он", "он бір", "он екі", "он үш", "он төрт", "он бес", "он алты", "он жеті", "он сегіз", "он тоғыз" };

    /**
     * Row n names triplet n. Row 0 stays empty, so the lowest triplet gets no name, and the seven
     * rows reach up to the quintillions.
     */
    private static final String[][] TRIPLETS = {
            forms(""),
            forms("мың"),
            forms("миллион"),
            forms("миллиард"),
            forms("триллион"),
            forms("квадриллион"),
            forms("квинтиллион")
    };
    /**
     * Every flag is true. Both numeral tables are the same object, so gender changes no word.
     */
    private static final boolean[] TRIPLET_MALE = { true, true, true, true, true, true, true };

    public KazahNumberWords() {
        super("нөл", TRIPLETS, TRIPLET_MALE,
                new String[][] { UNITS, TENS, HUNDREDS, TEENS },
                null);
        addCurrency("KZT", forms("теңге"), true, forms("тиын"), true);
        addCurrency("RUB", forms("рубль"), true, forms("тиын"), true);
        addCurrency("USD", forms("доллар"), true, forms("цент"), true);
        addCurrency("EUR", forms("еуро"), true, forms("цент"), true);
        addCurrency("KGS", forms("сом"), true, forms("тыйын"), true);
        addCurrency("UZS", forms("сұм"), true, forms("тийын"), true);
    }
}
