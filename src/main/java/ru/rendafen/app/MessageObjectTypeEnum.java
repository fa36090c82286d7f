/*
 * Maps the integer object-kind codes read from the Messages.TableID column to constants that carry
 * a Russian label and an icon.
 */
package ru.rendafen.app;

import ru.drarilix.resources.R;

public enum MessageObjectTypeEnum {
    Agent(6),
    Good(4),
    Client(1);

    private final int value;

    MessageObjectTypeEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Unknown codes return null, so callers must check the result before using it.
     */
    public static MessageObjectTypeEnum fromInt(int value) {
        switch (value) {
            case 1:
                return Client;
            case 4:
                return Good;
            case 6:
                return Agent;
        }
        return null;
    }

    public String toString() {
        switch (value) {
            case 1:
                return "Клиент";
            case 4:
                return "Товар";
            case 6:
                return "Агент";
        }
        return "";
    }

    public int getDrawable() {
        switch (value) {
            case 1:
                return R.drawable.clients;
            case 4:
                return R.drawable.goods;
            case 6:
                return R.drawable.agent;
        }
        // Fallback icon for any code other than 1, 4 and 6.
        return R.drawable.mobic;
    }
}
