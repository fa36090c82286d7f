package ru.rendafen.dbwidgets;

public interface SomethingChanged 
{
	public void onSomethingChanged();
}
