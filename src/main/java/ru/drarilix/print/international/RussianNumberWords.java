/*
 * Supplies the Russian tables: male and female units rows over shared tens, hundreds and teens,
 * three-form triplet names, and names for fourteen currency codes. Three-argument forms place the
 * 'one' form at index 1 and the 'few' form at 2 to 4. The 'many' form goes at 0 and 5 to 9, and
 * the base class also uses it for endings 10 to 19.
 */
package ru.drarilix.print.international;

/** Числа и суммы прописью по-русски: "сто двадцать три рубля 45 копеек". */
public class RussianNumberWords extends InternationalNumberWords {
    private static final String[] UNITS_MALE = { "", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять" };
    private static final String[] UNITS_FEMALE = { "", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять" };
    private static final String[] TENS = { "", "десять", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят", "восемьдесят", "девяносто" };
    private static final String[] HUNDREDS = { "", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот", "семьсот", "восемьсот", "девятьсот" };
    private static final String[] TEENS = { "десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать", "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать" };

    /**
     * Worked example: 21 000 ends its thousands triplet in 1, giving 'тысяча'. 23 000 ends in 3,
     * giving 'тысячи', and 11 000 reads entry 0, giving 'тысяч'.
     */
    private static final String[][] TRIPLETS = {
            forms(""),
            forms("тысяча", "тысячи", "тысяч"),
            forms("миллион", "миллиона", "миллионов"),
            forms("миллиард", "миллиарда", "миллиардов"),
            forms("триллион", "триллиона", "триллионов"),
            forms("квадриллион", "квадриллиона", "квадриллионов"),
            forms("квинтиллион", "квинтиллиона", "квинтиллионов")
    };
    /**
     * Only the thousands entry is false, so that triplet is written with the female units: 'одна
     * тысяча', 'две тысячи'.
     */
    private static final boolean[] TRIPLET_MALE = { true, false, true, true, true, true, true };

    public RussianNumberWords() {
        super("ноль", TRIPLETS, TRIPLET_MALE,
                new String[][] { UNITS_MALE, TENS, HUNDREDS, TEENS },
                new String[][] { UNITS_FEMALE, TENS, HUNDREDS, TEENS });
        // A single array shared by RUB, RUR, BYN and UAH, each registering it with the subunit
        // flag false.
        String[] kopeck = forms("копейка", "копейки", "копеек");
        addCurrency("RUB", forms("рубль", "рубля", "рублей"), true, kopeck, false);
        addCurrency("RUR", forms("рубль", "рубля", "рублей"), true, kopeck, false);
        addCurrency("BYN", forms("белорусский рубль", "белорусских рубля", "белорусских рублей"), true, kopeck, false);
        // The hryvnia is registered as feminine, so 2 is written 'две гривны' from the female
        // units row.
        addCurrency("UAH", forms("гривна", "гривны", "гривен"), false, kopeck, false);
        addCurrency("KZT", forms("тенге"), true, forms("тиын", "тиына", "тиынов"), true);
        addCurrency("KGS", forms("сом", "сома", "сомов"), true, forms("тыйын", "тыйына", "тыйынов"), true);
        addCurrency("TJS", forms("сомони"), true, forms("дирам", "дирама", "дирамов"), true);
        addCurrency("AZN", forms("манат", "маната", "манатов"), true, forms("гяпик", "гяпика", "гяпиков"), true);
        addCurrency("UZS", forms("сум", "сума", "сумов"), true, forms("тийин", "тийина", "тийинов"), true);
        // A single-form subunit name repeats unchanged after any number.
        addCurrency("AMD", forms("драм", "драма", "драмов"), true, forms("лума"), false);
        addCurrency("GEL", forms("лари"), true, forms("тетри"), true);
        addCurrency("MDL", forms("лей", "лея", "леев"), true, forms("бан", "бана", "банов"), true);
        addCurrency("USD", forms("доллар", "доллара", "долларов"), true, forms("цент", "цента", "центов"), true);
        addCurrency("EUR", forms("евро"), true, forms("цент", "цента", "центов"), true);
    }
}
