/*
 * Formats a stock quantity of a good in a chosen unit. When the current database's showRestAsUpSht
 * setting is on and the unit is not the base unit, the amount becomes whole units and leftover
 * base pieces, written as "units/pieces". Otherwise it is divided by the unit coefficient and
 * printed with one of two weight formats, chosen by three_digits.
 */
package ru.quadato.app;

import ru.drarilix.common.CommonFormats;
import ru.drarilix.multiversion.Globals;
import ru.quadato.dbobjects.Good;
import ru.quadato.dbobjects.Unit;

public class Formatter extends  ru.drarilix.multiversion.Formatter {

		public static String formatGoodCount(double count, Good good, Unit unit, boolean showUnitName,  boolean three_digits, boolean useZero ) {
			StringBuilder res = new StringBuilder();
			// Zero, a null unit and any zero coefficient all produce an empty string. A zero
			// amount is shown only when useZero is set.
			if (!useZero && count == 0) return "";
			
			if (unit == null ) return "";

	if (Globals.CurrentDatabase.showRestAsUpSht()) {
	
			if (unit.isBaseUnit()) {
				double units_coef = unit.Coef;
				if (units_coef == 0.0) return "";
				if (three_digits)
				res.append((CommonFormats.INSTANCE.getFormatWeight3().format((count/units_coef) ))); 
				else 
				 res.append((CommonFormats.INSTANCE.getFormatWeight().format((count/units_coef)) )); 
				 
				if (showUnitName)
					res.append(" "+unit.Descr);
			} else {
				Unit baseUnit = good.getBaseUnit();
				if ( baseUnit == null ) return "";
				
				double baseUnit_coef = baseUnit.Coef;
				double units_coef = unit.Coef;
				if (baseUnit_coef == 0.0 ||  units_coef == 0.0 ) return "";
				
				// The sign is written once and the split works on the absolute value, so -23 with
				// unit Coef 10 over base Coef 1 reads "-2/3".
				if (Math.signum(count) < 0) 
					res.append('-');
				count = Math.abs(count);
				int units =(int) Math.floor(count/units_coef/baseUnit_coef);

				int pieces =(int) Math.round((count- units*units_coef*baseUnit_coef)/baseUnit_coef);
				// Rounding can fill a whole unit. With Coef 10 and base Coef 1, 19.6 gives 1 unit
				// and round(9.6)=10 pieces, so it carries over and prints "2/0".
				if (pieces >= units_coef) {
					units++;
					pieces =(int) Math.round((count- units*units_coef*baseUnit_coef)/baseUnit_coef);
				}
				res.append(Integer.toString(units));
				res.append('/');
				res.append(Integer.toString(pieces));
				if (showUnitName)
					res.append(" "+unit.Descr);
			}
			} else {
				double units_coef = unit.Coef;
				if (units_coef == 0.0) return "";
				if (three_digits)
				res.append((CommonFormats.INSTANCE.getFormatWeight3().format((count/units_coef) ))); 
				else 
				 res.append((CommonFormats.INSTANCE.getFormatWeight().format((count/units_coef)) )); 
				if (showUnitName)
					res.append(" "+unit.Descr);
				
			}
			
		return res.toString();
		}

}
