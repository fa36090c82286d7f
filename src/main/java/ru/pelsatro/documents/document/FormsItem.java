package ru.pelsatro.documents.document;

/**
 * One line of the print dialog: a print form (or the buyer's check) with the range its copy
 * count may take and whether it can still be chosen (a check that was already printed cannot).
 */
public class FormsItem {
    private final String name;
    private int countMin = 0;
    private int countMax = 2;
    private boolean enable = true;

    public FormsItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getCountMin() {
        return countMin;
    }

    public FormsItem setCountMin(int countMin) {
        this.countMin = countMin;
        return this;
    }

    public int getCountMax() {
        return countMax;
    }

    public FormsItem setCountMax(int countMax) {
        this.countMax = countMax;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }

    public FormsItem setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }
}
