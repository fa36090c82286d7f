package ru.drarilix.print.international;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Word tables for writing numbers and sums in words in one language (see
 * PrintSection.formatNumberInWords / formatSumInWords). A number is written by triplets of
 * digits from the lowest up:
 * <ul>
 * <li>getNumWordsMale()/getNumWordsFemale(): row 0 the units (index = digit, 0 = ""), row 1 the
 * tens (index = digit, 0 and 1 unused), row 2 the hundreds, row 3 the numbers 10..19 (index =
 * units digit). The female table is used where the counted noun is feminine.</li>
 * <li>getTripletNames()[n][d]: the name of triplet n (1 = thousands, 2 = millions, ...) after a
 * triplet ending in digit d; entry 0 is also used after 10..19. Triplet 0 has empty names.</li>
 * <li>getTripletMale()[n]: whether the noun of triplet n is masculine.</li>
 * </ul>
 * Currency names are given the same way: ten forms chosen by the last digit, entry 0 also for
 * endings 10..19.
 */
public abstract class InternationalNumberWords {

    /** The names of one currency and its hundredth part, with their genders. */
    protected static final class CurrencyNames {
        final String[] names;
        final boolean male;
        final String[] subNames;
        final boolean subMale;

        CurrencyNames(String[] names, boolean male, String[] subNames, boolean subMale) {
            this.names = names;
            this.male = male;
            this.subNames = subNames;
            this.subMale = subMale;
        }
    }

    private final Map<String, CurrencyNames> currencies = new HashMap<>();
    private final String zeroName;
    private final String[][] tripletNames;
    private final boolean[] tripletMale;
    private final String[][] numWordsMale;
    private final String[][] numWordsFemale;

    /** The word tables of the language; numWordsFemale null where numerals have no gender. */
    protected InternationalNumberWords(String zeroName, String[][] tripletNames, boolean[] tripletMale,
                                       String[][] numWordsMale, String[][] numWordsFemale) {
        this.zeroName = zeroName;
        this.tripletNames = tripletNames;
        this.tripletMale = tripletMale;
        this.numWordsMale = numWordsMale;
        this.numWordsFemale = numWordsFemale == null ? numWordsMale : numWordsFemale;
    }

    /** Forms by the last digit for languages with one, few (2-4) and many (0, 5-9, 10-19) forms. */
    protected static String[] forms(String one, String few, String many) {
        return new String[] { many, one, few, few, few, many, many, many, many, many };
    }

    /** Forms by the last digit for languages with a singular after 1 and a plural otherwise. */
    protected static String[] forms(String one, String many) {
        return new String[] { many, one, many, many, many, many, many, many, many, many };
    }

    /** The same word after every number. */
    protected static String[] forms(String word) {
        return forms(word, word);
    }

    protected void addCurrency(String code, String[] names, boolean male, String[] subNames, boolean subMale) {
        currencies.put(code, new CurrencyNames(names, male, subNames, subMale));
    }

    private CurrencyNames getNames(Currency currency) {
        CurrencyNames result = currency == null ? null : currencies.get(currency.getCurrencyCode());
        if (result == null) {
            // A currency the language has no words for is written by its code.
            String code = currency == null ? "" : currency.getCurrencyCode();
            result = new CurrencyNames(forms(code), true, forms(""), true);
        }
        return result;
    }

    public String[] getCurrency(Currency currency) {
        return getNames(currency).names;
    }

    public String[] getSubCurrency(Currency currency) {
        return getNames(currency).subNames;
    }

    public boolean isCurrenyMale(Currency currency) {
        return getNames(currency).male;
    }

    public boolean isSubCurrenyMale(Currency currency) {
        return getNames(currency).subMale;
    }

    public String getZeroName() {
        return zeroName;
    }

    public boolean[] getTripletMale() {
        return tripletMale;
    }

    public String[][] getTripletNames() {
        return tripletNames;
    }

    public String[][] getNumWordsMale() {
        return numWordsMale;
    }

    public String[][] getNumWordsFemale() {
        return numWordsFemale;
    }
}
