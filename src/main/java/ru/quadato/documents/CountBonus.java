/*
 * Holds a count and a bonus quantity, both starting at zero.
 */
package ru.quadato.documents;

class CountBonus {
	public double count;
	public double bonus;
	
	public CountBonus()	{
		count = 0.;
		bonus = 0.;
	}
}
