package ru.drarilix.print.international;

/**
 * Numbers and sums in English words: "one hundred twenty three dollars forty five cents". The
 * noun is chosen by the last digit, so the singular follows numbers ending in 1.
 */
public class EnglishNumberWords extends InternationalNumberWords {
    private static final String[] UNITS = { "", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine" };
    private static final String[] TENS = { "", "ten", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
    private static final String[] HUNDREDS = { "", "one hundred", "two hundred", "three hundred", "four hundred", "five hundred", "six hundred", "seven hundred", "eight hundred", "nine hundred" };
    private static final String[] TEENS = { "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };

    private static final String[][] TRIPLETS = {
            forms(""),
            forms("thousand"),
            forms("million"),
            forms("billion"),
            forms("trillion"),
            forms("quadrillion"),
            forms("quintillion")
    };
    private static final boolean[] TRIPLET_MALE = { true, true, true, true, true, true, true };

    public EnglishNumberWords() {
        super("zero", TRIPLETS, TRIPLET_MALE,
                new String[][] { UNITS, TENS, HUNDREDS, TEENS },
                null);
        String[] cents = forms("cent", "cents");
        addCurrency("USD", forms("dollar", "dollars"), true, cents, true);
        addCurrency("EUR", forms("euro", "euros"), true, cents, true);
        addCurrency("GBP", forms("pound", "pounds"), true, forms("penny", "pence"), true);
        addCurrency("RUB", forms("rouble", "roubles"), true, forms("kopeck", "kopecks"), true);
        addCurrency("BYN", forms("Belarusian rouble", "Belarusian roubles"), true, forms("kopeck", "kopecks"), true);
        addCurrency("UAH", forms("hryvnia", "hryvnias"), true, forms("kopiyka", "kopiyky"), true);
        addCurrency("KZT", forms("tenge"), true, forms("tiyn"), true);
        addCurrency("KGS", forms("som"), true, forms("tyiyn"), true);
        addCurrency("TJS", forms("somoni"), true, forms("diram", "dirams"), true);
        addCurrency("AZN", forms("manat"), true, forms("qapik", "qapiks"), true);
        addCurrency("UZS", forms("sum"), true, forms("tiyin"), true);
    }
}
