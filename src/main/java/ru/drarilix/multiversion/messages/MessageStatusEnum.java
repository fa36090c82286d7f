/*
 * Maps the Status codes stored in Messages to message states, giving each a localized label and an
 * icon. Codes 2, 3 and 4 are new, read and completed.
 */
package ru.drarilix.multiversion.messages;

import ru.drarilix.multiversion.Globals;
import ru.drarilix.resources.R;

public enum MessageStatusEnum {
    New(2),
    Readed(3),
    Completed(4);

    private final int value;
    private MessageStatusEnum(int value) {
        this.value = value;
    }

    public int value() { return this.value; }

    /**
     * Unlike MessageObjectTypeEnum.fromInt, an unknown code falls back to New. For example,
     * fromInt(0) returns New, so a row with an unexpected status still shows, with the new-message
     * icon.
     */
    public static MessageStatusEnum fromInt(int value) {
        switch (value) {
            case(2):
                return New;
            case(3):
                return Readed;
            case(4):
                return Completed;
        }
        return New;
    }

    /**
     * Gets the localized label through Globals.context, so that context must be set before this is
     * called.
     */
    @Override
    public String toString() {
        switch (value) {
            case(2):
                return Globals.context.getString(R.string.messageNew);
            case(3):
                return Globals.context.getString(R.string.messageReaded);
            case(4):
                return Globals.context.getString(R.string.messageCompleted);
        }
        return "";
    }

    /**
     * Icon for the status image. In MessageItemActivity it changes from email to email_readed once
     * opening the message has set status 3.
     */
    public int getDrawable() {
        switch (value) {
            case(2):
                return R.drawable.email;
            case(3):
                return R.drawable.email_readed;
            case(4):
                return R.drawable.check;
        }
        return R.drawable.email;
    }
}
