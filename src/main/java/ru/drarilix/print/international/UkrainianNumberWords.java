/*
 * Supplies the Ukrainian tables in the same layout as the Russian ones: male and female units rows
 * over shared tens, hundreds and teens, and three-form triplet and currency names. Only the
 * thousands triplet is feminine. Three-argument forms give index 1 the 'one' form and 2 to 4 the
 * 'few' form. Every other ending, including 10 to 19, gets the 'many' form.
 */
package ru.drarilix.print.international;

/** Числа та суми прописом українською: "сто двадцять три гривні 45 копійок". */
public class UkrainianNumberWords extends InternationalNumberWords {
    private static final String[] UNITS_MALE = { "", "один", "два", "три", "чотири", "п'ять", "шість", "сім", "вісім", "дев'ять" };
    private static final String[] UNITS_FEMALE = { "", "одна", "дві", "три", "чотири", "п'ять", "шість", "сім", "вісім", "дев'ять" };
    private static final String[] TENS = { "", "десять", "двадцять", "тридцять", "сорок", "п'ятдесят", "шістдесят", "сімдесят", "вісімдесят", "дев'яносто" };
    private static final String[] HUNDREDS = { "", "сто", "двісті", "триста", "чотириста", "п'ятсот", "шістсот", "сімсот", "вісімсот", "дев'ятсот" };
    private static final String[] TEENS = { "десять", "одинадцять", "дванадцять", "тринадцять", "чотирнадцять", "п'ятнадцять", "шістнадцять", "сімнадцять", "вісімнадцять", "дев'ятнадцять" };

    private static final String[][] TRIPLETS = {
            forms(""),
            forms("тисяча", "тисячі", "тисяч"),
            forms("мільйон", "мільйони", "мільйонів"),
            forms("мільярд", "мільярди", "мільярдів"),
            forms("трильйон", "трильйони", "трильйонів"),
            forms("квадрильйон", "квадрильйони", "квадрильйонів"),
            forms("квінтильйон", "квінтильйони", "квінтильйонів")
    };
    /**
     * The thousands are feminine, so 1 000 starts with 'одна' and 2 000 with 'дві'.
     */
    private static final boolean[] TRIPLET_MALE = { true, false, true, true, true, true, true };

    public UkrainianNumberWords() {
        super("нуль", TRIPLETS, TRIPLET_MALE,
                new String[][] { UNITS_MALE, TENS, HUNDREDS, TEENS },
                new String[][] { UNITS_FEMALE, TENS, HUNDREDS, TEENS });
        // One kopeck array is shared by UAH, RUB and BYN, each with a feminine subunit.
        String[] kopeck = forms("копійка", "копійки", "копійок");
        // Because of the false flag, 22 hryvnias take 'дві' from the female row and 'гривні' from
        // index 2.
        addCurrency("UAH", forms("гривня", "гривні", "гривень"), false, kopeck, false);
        addCurrency("RUB", forms("рубль", "рублі", "рублів"), true, kopeck, false);
        addCurrency("BYN", forms("рубль", "рублі", "рублів"), true, kopeck, false);
        addCurrency("USD", forms("долар", "долари", "доларів"), true, forms("цент", "центи", "центів"), true);
        addCurrency("EUR", forms("євро"), true, forms("цент", "центи", "центів"), true);
        // A single-form name, written as 'теньге' after every number.
        addCurrency("KZT", forms("теньге"), true, forms("тиїн", "тиїни", "тиїнів"), true);
    }
}
