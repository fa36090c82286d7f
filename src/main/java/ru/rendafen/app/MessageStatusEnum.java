/*
 * Maps the integer message-status codes 2, 3 and 4 to constants that carry a Russian label and a
 * status icon; the enum is visible only within this package.
 */
package ru.rendafen.app;

import ru.drarilix.resources.R;

enum MessageStatusEnum {
    New(2),
    Readed(3),
    Completed(4);

    private final int value;

    MessageStatusEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static MessageStatusEnum fromInt(int value) {
        switch (value) {
            case 2:
                return New;
            case 3:
                return Readed;
            case 4:
                return Completed;
        }
        // Unlike MessageObjectTypeEnum.fromInt, an unknown code falls back to New rather than
        // null, so getDrawable can be called on the result without a check.
        return New;
    }

    public String toString() {
        switch (value) {
            case 2:
                return "Новое";
            case 3:
                return "Прочитано";
            case 4:
                return "Выполнено";
        }
        return "";
    }

    public int getDrawable() {
        switch (value) {
            case 2:
                return R.drawable.note_new;
            case 3:
                return R.drawable.note_readed;
            case 4:
                return R.drawable.note_completed;
        }
        return R.drawable.note_new;
    }
}
