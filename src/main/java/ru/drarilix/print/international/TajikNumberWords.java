package ru.drarilix.print.international;

/**
 * Ададҳо ва маблағҳо бо ҳарф ба забони тоҷикӣ: "сад бисту се сомонӣ чилу панҷ дирам" (written here without the linking -у: "сад бист се"). Nouns keep one form after any number and numerals have no gender.
 */
public class TajikNumberWords extends InternationalNumberWords {
    private static final String[] UNITS = { "", "як", "ду", "се", "чор", "панҷ", "шаш", "ҳафт", "ҳашт", "нӯҳ" };
    private static final String[] TENS = { "", "даҳ", "бист", "сӣ", "чил", "панҷоҳ", "шаст", "ҳафтод", "ҳаштод", "навад" };
    private static final String[] HUNDREDS = { "", "сад", "дусад", "сесад", "чорсад", "панҷсад", "шашсад", "ҳафтсад", "ҳаштсад", "нӯҳсад" };
    private static final String[] TEENS = { "даҳ", "ёздаҳ", "дувоздаҳ", "сездаҳ", "чордаҳ", "понздаҳ", "шонздаҳ", "ҳабдаҳ", "ҳаждаҳ", "нуздаҳ" };

    private static final String[][] TRIPLETS = {
            forms(""),
            forms("ҳазор"),
            forms("миллион"),
            forms("миллиард"),
            forms("триллион"),
            forms("квадриллион"),
            forms("квинтиллион")
    };
    private static final boolean[] TRIPLET_MALE = { true, true, true, true, true, true, true };

    public TajikNumberWords() {
        super("сифр", TRIPLETS, TRIPLET_MALE,
                new String[][] { UNITS, TENS, HUNDREDS, TEENS },
                null);
        addCurrency("TJS", forms("сомонӣ"), true, forms("дирам"), true);
        addCurrency("RUB", forms("рубл"), true, forms("копейк"), true);
        addCurrency("USD", forms("доллар"), true, forms("сент"), true);
        addCurrency("EUR", forms("евро"), true, forms("сент"), true);
    }
}
