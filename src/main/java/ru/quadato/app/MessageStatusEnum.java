/*
 * Defines three message statuses, each tied to a stored integer code. Each status also has a
 * Russian display label and a drawable, and both are chosen by switching on that code.
 */
package ru.quadato.app;

import ru.drarilix.resources.R;

/**Статусы сообщения*/
enum MessageStatusEnum {
    New(2),
    Readed(3),
    Completed(4);

    private final int value;

    private MessageStatusEnum(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static MessageStatusEnum fromInt(int value) {
        // Any code other than 3 or 4, such as 0, falls back to New, so an unknown stored value
        // never yields null.
        switch (value){
            case 2:
                return New;
            case 3:
                return Readed;
            case 4:
                return Completed;
            default:
                return New;
        }
    }

    @Override
    public String toString(){
        // The default branches here and in getDrawable cannot be reached, because value is always
        // 2, 3 or 4.
        switch (value){
            case 2:
                return "Новое";
            case 3:
                return "Прочитано";
            case 4:
                return "Выполнено";
            default:
                return "";
        }
    }

    public int getDrawable(){
        switch (value){
            case 2:
                return R.drawable.note_new;
            case 3:
                return R.drawable.note_readed;
            case 4:
                return R.drawable.note_completed;
            default:
                return R.drawable.note_new;
        }
    }
}
