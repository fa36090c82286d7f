/*
 * Maps the TableID codes stored in Messages to the kinds of object a message can refer to, giving
 * each a localized name and an icon.
 */
package ru.drarilix.multiversion.messages;

import ru.drarilix.multiversion.Globals;
import ru.drarilix.resources.R;

public enum MessageObjectTypeEnum {
    Agent(6),
    Good(4),
    Client(1);

    private final int value;
    private MessageObjectTypeEnum(int value) {
        this.value = value;
    }

    public int value() { return this.value; }

    /**
     * Inverse of value(). Any other code returns null, which MessageListActivity uses to skip
     * rows.
     */
    public static MessageObjectTypeEnum fromInt(int value) {
        switch (value) {
            case(1):
                return Client;
            case(4):
                return Good;
            case(6):
                return Agent;
        }
        return null;
    }

    /**
     * Looks up the localized name through Globals.context, so that context has to be set before an
     * enum value is turned into a string.
     */
    @Override
    public String toString() {
        switch (value) {
            case(1):
                return Globals.context.getString(R.string.client);
            case(4):
                return Globals.context.getString(R.string.good);
            case(6):
                return Globals.context.getString(R.string.agent);
        }
        return "";
    }

    /**
     * Icon shown next to the object name in both the list and the single-message screen.
     */
    public int getDrawable() {
        switch (value) {
            case(1):
                return R.drawable.clients;
            case(4):
                return R.drawable.goods;
            case(6):
                return R.drawable.agent;
        }
        return R.drawable.mobic;
    }
}
