/*
 * Provides Latvian tables with real gender. A separate female units row (viena, divas) serves
 * feminine nouns, while tens, hundreds and teens are shared by both tables. Two-argument forms put
 * the singular only at index 1 and the plural everywhere else. So 1 and 21 take the singular, and
 * 11, read through entry 0, takes the plural.
 */
package ru.drarilix.print.international;

/**
 * Skaitļi un summas vārdiem latviski: "simts divdesmit trīs eiro četrdesmit pieci centi". A noun
 * after a number ending in 1 (but not 11) is singular, otherwise plural; feminine nouns take
 * the feminine numerals (viena, divas, ...).
 */
public class LatvianNumberWords extends InternationalNumberWords {
    private static final String[] UNITS_MALE = { "", "viens", "divi", "trīs", "četri", "pieci", "seši", "septiņi", "astoņi", "deviņi" };
    private static final String[] UNITS_FEMALE = { "", "viena", "divas", "trīs", "četras", "piecas", "sešas", "septiņas", "astoņas", "deviņas" };
    private static final String[] TENS = { "", "desmit", "divdesmit", "trīsdesmit", "četrdesmit", "piecdesmit", "sešdesmit", "septiņdesmit", "astoņdesmit", "deviņdesmit" };
    private static final String[] HUNDREDS = { "", "simts", "divi simti", "trīs simti", "četri simti", "pieci simti", "seši simti", "septiņi simti", "astoņi simti", "deviņi simti" };
    private static final String[] TEENS = { "desmit", "vienpadsmit", "divpadsmit", "trīspadsmit", "četrpadsmit", "piecpadsmit", "sešpadsmit", "septiņpadsmit", "astoņpadsmit", "deviņpadsmit" };

    private static final String[][] TRIPLETS = {
            forms(""),
            forms("tūkstotis", "tūkstoši"),
            forms("miljons", "miljoni"),
            forms("miljards", "miljardi"),
            forms("triljons", "triljoni"),
            forms("kvadriljons", "kvadriljoni"),
            forms("kvintiljons", "kvintiljoni")
    };
    /**
     * Every triplet name is masculine, so 2 000 is written with the male 'divi' before 'tūkstoši'.
     */
    private static final boolean[] TRIPLET_MALE = { true, true, true, true, true, true, true };

    public LatvianNumberWords() {
        super("nulle", TRIPLETS, TRIPLET_MALE,
                new String[][] { UNITS_MALE, TENS, HUNDREDS, TEENS },
                new String[][] { UNITS_FEMALE, TENS, HUNDREDS, TEENS });
        // One array of cent forms serves both EUR and USD.
        String[] cents = forms("cents", "centi");
        addCurrency("EUR", forms("eiro"), true, cents, true);
        addCurrency("USD", forms("dolārs", "dolāri"), true, cents, true);
        addCurrency("RUB", forms("rublis", "rubļi"), true, forms("kapeika", "kapeikas"), false);
        // The pound is feminine and the penny masculine. For 2 pounds 2 pence, 'divas mārciņas'
        // takes its numeral from the female units row and 'divi pensi' from the male one.
        addCurrency("GBP", forms("mārciņa", "mārciņas"), false, forms("penss", "pensi"), true);
    }
}
