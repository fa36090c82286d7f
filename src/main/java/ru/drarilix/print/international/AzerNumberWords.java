package ru.drarilix.print.international;

/**
 * Ədədlər və məbləğlər yazı ilə azərbaycanca: "yüz iyirmi üç manat qırx beş qəpik". Nouns keep one form after any number and numerals have no gender.
 */
public class AzerNumberWords extends InternationalNumberWords {
    private static final String[] UNITS = { "", "bir", "iki", "üç", "dörd", "beş", "altı", "yeddi", "səkkiz", "doqquz" };
    private static final String[] TENS = { "", "on", "iyirmi", "otuz", "qırx", "əlli", "altmış", "yetmiş", "səksən", "doxsan" };
    private static final String[] HUNDREDS = { "", "yüz", "iki yüz", "üç yüz", "dörd yüz", "beş yüz", "altı yüz", "yeddi yüz", "səkkiz yüz", "doqquz yüz" };
    private static final String[] TEENS = { "on", "on bir", "on iki", "on üç", "on dörd", "on beş", "on altı", "on yeddi", "on səkkiz", "on doqquz" };

    private static final String[][] TRIPLETS = {
            forms(""),
            forms("min"),
            forms("milyon"),
            forms("milyard"),
            forms("trilyon"),
            forms("katrilyon"),
            forms("kentilyon")
    };
    private static final boolean[] TRIPLET_MALE = { true, true, true, true, true, true, true };

    public AzerNumberWords() {
        super("sıfır", TRIPLETS, TRIPLET_MALE,
                new String[][] { UNITS, TENS, HUNDREDS, TEENS },
                null);
        addCurrency("AZN", forms("manat"), true, forms("qəpik"), true);
        addCurrency("RUB", forms("rubl"), true, forms("qəpik"), true);
        addCurrency("USD", forms("dollar"), true, forms("sent"), true);
        addCurrency("EUR", forms("avro"), true, forms("sent"), true);
        addCurrency("TRY", forms("lirə"), true, forms("quruş"), true);
        addCurrency("KZT", forms("tenqe"), true, forms("tiyin"), true);
    }
}
