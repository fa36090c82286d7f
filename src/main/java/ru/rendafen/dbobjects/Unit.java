/*
 * Represents one unit of measure of a good, read from the Units table through the shared
 * Globals.CurrentDatabase connection. Load and getAll build Unit objects from query rows. NextUnit
 * re-queries the good's units and overwrites this object's fields in place. The Type bit flags
 * mark default and base units.
 */
package ru.rendafen.dbobjects;

import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;

import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.dbobjects.DbObject;
import ru.drarilix.multiversion.dbobjects.GoodUnit;

public class Unit extends DbObject {
	public double Coef;
	public String GoodId;
	public double Weight;
	public int Type;
	public String Code;

	/**
	 * Two units are equal when GoodId and Id match, and Coef, Weight, Type and Code are ignored;
	 * the other unit's GoodId and Id are expected to be set.
	 */
	public boolean equals(Object o) 
	{
		if(!(o instanceof Unit))
			return false;
		
		Unit u=(Unit)o;
		if(!u.GoodId.equals(GoodId))
			return false;
		
		if(!u.Id.equals(Id))
			return false;
		return true;
	}
	
	public Unit(String goodId, String id, String descr, double coef,double weight, int type, String barCode) {
		super(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, id,
				descr,GoodUnit.TABLE_ID);
		GoodId = goodId;
		Coef = coef;
		Weight = weight;
		Type = type;
		Code = barCode;
	}

	public Unit() {
		super(Globals.CurrentDatabase, Globals.CurrentDatabase.Database,GoodUnit.TABLE_ID);

		Coef = 1;
		GoodId = "";
		Code = "";
	}

	public void writeToParcel(Parcel dest, int flags) {

	}

	// Switches this object to the next unit of the same good, wrapping around to the first one
	public void NextUnit() {
		// The units are sorted by Type descending, so cycling visits units with higher flag values
		// first.
		String sql = "SELECT ID,DESCR,Coef,Weight,Type,COALESCE(Code,'') FROM Units WHERE Good=?"
				+ " ORDER BY Type DESC";
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql,
				new String[] { String.valueOf(this.GoodId) });
		ArrayList<Object> units = new ArrayList<Object>();
		// thisUnitIdx stays -1 when this Id is null or not among the good's units, and the method
		// then returns without changing anything.
		int thisUnitIdx = -1;
		int i = 0;
		while (c.moveToNext()) {
			units.add(new Unit(this.GoodId, c.getString(0), c.getString(1), c
					.getDouble(2), c.getDouble(3), c.getInt(4), c.getString(5)));
			if (this.Id != null && this.Id.equals(c.getString(0))) {
				thisUnitIdx = i;
			}
			i++;
		}
		c.close();
		if (thisUnitIdx == -1) {
			return;
		}
		// With three units and this one at index 2, newIdx becomes 0; a good with a single unit
		// maps back to itself.
		int newIdx = (thisUnitIdx + 1 != units.size()) ? thisUnitIdx + 1 : 0;
		Unit nu = (Unit) units.get(newIdx);
		// Id, Descr, Coef, Weight, Type and Code are copied from the next unit.
		Id = nu.Id;
		Descr = nu.Descr;
		Coef = nu.Coef;
		Weight = nu.Weight;
		Type = nu.Type;
		Code = nu.Code;
	}

	public static Unit Load(String goodId, String id) {
		String sql = "SELECT ID,DESCR,Coef,Weight,Type,COALESCE(Code,'') FROM Units WHERE Good=?"
				+ " AND Id=? ORDER BY Type DESC";
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql,
				new String[] { String.valueOf(goodId), String.valueOf(id) });

		Unit res = null;
		// Only the first matching row is used, and res stays null when no row matches.
		while (c.moveToNext()) {
			res = new Unit(goodId, c.getString(0), c.getString(1),
					c.getDouble(2), c.getDouble(3), c.getInt(4), c.getString(5));
			break;
		}
		c.close();
		return res;
	}

	public static Unit[] getAll(String goodID) {
		ArrayList<Unit> list = new ArrayList<Unit>();
		// There is no ORDER BY here, so the array order is whatever the database returns.
		String sql = "SELECT ID,DESCR,Coef,Weight,Type,COALESCE(Code,'') FROM Units WHERE Good=?";
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(sql,
				new String[] { String.valueOf(goodID) });
		while (c.moveToNext()) {
			list.add(new Unit(goodID, c.getString(0), c.getString(1), c
					.getDouble(2), c.getDouble(3), c.getInt(4), c.getString(5)));
		}
		c.close();
		return list.toArray(new Unit[list.size()]);
	}

	public boolean isDefaultUnit() {
		// Value 2 in Type marks the default unit, so Type 3 is both default and base.
		return (Type & 2) == 2;
	}

	public boolean isBaseUnit() {
		return (Type & 1) == 1;
	}
}
