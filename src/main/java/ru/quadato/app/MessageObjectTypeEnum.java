/*
 * Maps the numeric table ids stored with messages to kinds of object. Each kind has a Russian
 * label and an icon.
 */
package ru.quadato.app;

import ru.drarilix.resources.R;

public enum MessageObjectTypeEnum {
	Agent(6), Good(4), Client(1);

	private final int value;

	private MessageObjectTypeEnum(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	public static MessageObjectTypeEnum fromInt(int value) {
		switch (value) {
		case 1: return MessageObjectTypeEnum.Client;
		case 4: return MessageObjectTypeEnum.Good;
		case 6: return MessageObjectTypeEnum.Agent;
		
		// Any other id gives null, so callers must check the result before using it.
		default: return null;
		}
	}

	@Override
	public String toString() {
		// toString and getDrawable switch on the stored number, not on the constant itself.
		switch (value) {
		case 1: return "Клиент";
		case 4: return "Товар";
		case 6: return "Агент";
		
		default: return "";
		}
	}
	
	public int getDrawable() {
		switch (value) {
		case 1: return R.drawable.clients;
		case 4: return R.drawable.goods;
		case 6: return R.drawable.agent;
		
		default: return R.drawable.mobic;
		}
	}
}
