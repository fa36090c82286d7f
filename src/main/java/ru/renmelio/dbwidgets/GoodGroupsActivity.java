/*
 * Shows a table of groups as an indented, collapsible list and sends the tapped choice back
 * through the ResultReceiver passed in the intent, then closes. onCreate reads ID and DESCR rows
 * ordered by Sort and looks up PARENT for each one to get its depth. The extras SpecialItems,
 * TableName, GroupId and ResultReceiver are all read. items holds every entry in display order,
 * and visibles holds the unhidden ones and backs the adapter. Expanded groups are loaded from the
 * database's groups state and saved back in finish.
 */
package ru.renmelio.dbwidgets;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;

import ru.drarilix.common.Assert;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.renmelio.R;
import ru.renmelio.dbobjects.GoodGroup;

public class GoodGroupsActivity extends DrariLixMaterialActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Спец. элементы, которые можно выбрать в списке во всплывающей таблице
		String[] specialItems = getIntent().getStringArrayExtra("SpecialItems");
		// Special items come first as top-level entries with no parent; a missing SpecialItems
		// extra makes this loop throw NullPointerException.
		for (String specialItem : specialItems)
		{
			GroupItem gi = new GroupItem(specialItem, null);
			items.add(gi);
			visibles.add(gi);
		}

		String tableName = getIntent().getStringExtra("TableName");
		SQLiteStatement stat = Globals.CurrentDatabase.Database.compileStatement("SELECT PARENT FROM " + tableName + " WHERE ID=? LIMIT 1");
		Cursor c = Globals.CurrentDatabase.Database.rawQuery("SELECT ID,DESCR FROM " + tableName + " ORDER BY Sort", null);
		
		GroupItem curParent = null;
		GroupItem selectedParent = null;
		int selectedIndex = 0;
		
		String groupId = getIntent().getStringExtra("GroupId");
		
		// The saved state is a newline-separated list of expanded IDs, sorted with this same
		// collator so the binarySearch below can find them.
		String[] ss = Globals.CurrentDatabase.getGroupsState(tableName).split("\n");
		Collator col = Collator.getInstance();
	    col.setStrength(Collator.IDENTICAL);
	    Arrays.sort(ss, col);
		int newLevel = 0;
		while (c.moveToNext())
		{
			String id = c.getString(0);
			String descr = c.getString(1);
			// найти уровень на котором находится элемент
			String parentId = id;
			int newLevel2 = 0;
			do
			{
				stat.bindString(1, parentId);
				try
				{
					parentId = stat.simpleQueryForString();
				}
				catch (Exception e)
				{
					break;
				}
				if (parentId == null || parentId.length() == 0) break;
				newLevel2++;
			}
			while (parentId != null && parentId.length() != 0);
		
			// When a row is deeper than the one before, the item added just before it becomes its
			// parent, so rows must arrive in tree order with children right after their parent.
			while (newLevel2 > newLevel)
			{
				newLevel++;
				curParent = items.get(items.size() - 1);
			}
			while (newLevel2 < newLevel)
			{
				newLevel--;
				if (curParent != null) curParent = curParent.parent;
			}
			GoodGroup p = new GoodGroup(id, descr);
			GroupItem gi = new GroupItem(p, curParent);
			gi.level = newLevel;
			// A group is expanded only if its ID is in the saved list, and hidden if any ancestor
			// is collapsed.
			gi.expanded = Arrays.binarySearch(ss, id, col) >= 0;
			gi.hidden = false;
			GroupItem pi = curParent;
			while (pi != null)
			{
				if (!pi.expanded)
				{
					gi.hidden = true; 
					break;
				}
				pi = pi.parent;
			}
			
			if (curParent != null)
			{
				if (curParent.childs == null)
					curParent.childs = new ArrayList<GroupItem>();
				curParent.childs.add(gi);
			}
			
			items.add(gi);
			if (!gi.hidden)
				visibles.add(gi);
			
			// текущий элемент
			if (id.equals(groupId))
			{
				// The index is taken in visibles, so it matches the adapter position used by
				// setSelection.
				selectedIndex = visibles.size() - 1;
				selectedParent = curParent;
			}
		}
		c.close();
		stat.close();
		
		// Настроить отображение формы
		GoodGroupView ggv = new GoodGroupView(this, selectedParent);
		ggv.setSelection(selectedIndex);
		setContentView(ggv);
		
	}
	
    ArrayList<GroupItem> items = new ArrayList<GroupItem>();
    ArrayList<GroupItem> visibles = new ArrayList<GroupItem>();
    
    class GoodGroupView extends ListView
	{
    	class GroupsAdapter extends BaseAdapter
		{
			public int getCount()
			{
				return visibles.size();
			}

			public Object getItem(int position)
			{
				return visibles.get(position);
			}

			public long getItemId(int position)
			{
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = convertView;
				if (view == null)
				{
					view = LayoutInflater.from(getContext()).inflate(R.layout.good_group_item_51, null);
					TextView t = (TextView)view.findViewById(R.id.textHeader);
					t.setClickable(true);
					t.setFocusable(true);
					// Tapping the text forwards to the list's item click listener with the
					// position kept in the tag, so it selects just like a row click.
					t.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
			                OnItemClickListener il = GoodGroupView.this.getOnItemClickListener();
			                il.onItemClick(GoodGroupView.this, v, (Integer)v.getTag(), 0);
						}
					});
					ImageButton ib = (ImageButton)view.findViewById(R.id.imageFolder);
					ib.setClickable(true);
					ib.setFocusable(true);
					// The folder button toggles expansion instead of selecting.
					ib.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							expandGroup(visibles.get((Integer)v.getTag()));
						}
					});
				}

				GroupItem gi = (GroupItem)getItem(position);

				ImageButton b = (ImageButton)view.findViewById(R.id.imageFolder);
				// Tags are reset on every bind because recycled views carry the positions of
				// earlier rows.
				b.setTag(new Integer(position));
				b.setImageResource(gi.expanded ? R.drawable.minus : R.drawable.plus);
				// INVISIBLE rather than GONE keeps the button's space, so texts at the same level
				// line up.
				b.setVisibility((gi.childs != null ? gi.childs.size() : 0) > 0 ? View.VISIBLE : View.INVISIBLE);
				TextView t = (TextView)view.findViewById(R.id.textHeader);
				t.setText(gi.toString());
				t.setTag(new Integer(position));
				// The indent is 15 dp per level; level 2 at density 2.0 gives 60 px.
				t.setPadding((int)(gi.level * getContext().getResources().getDisplayMetrics().density * 15), t.getPaddingTop(), t.getPaddingRight(), t.getPaddingBottom());
				return view;
			}
			
			/**
			 * When hiding, every descendant is hidden; when showing, a child that is itself
			 * collapsed still hides its own descendants.
			 */
			void hideChildItems(GroupItem parent, boolean hidden)
			{
				if (parent.childs == null) return;
				for (GroupItem c : parent.childs)
				{
					c.hidden = hidden;
					hideChildItems(c, c.expanded ? hidden : true);
				}
			}
			
			/**
			 * visibles is rebuilt from items in full, so the visible order stays the tree order.
			 */
			void expandGroup(GroupItem gi)
			{
				gi.expanded = !gi.expanded;
				hideChildItems(gi, !gi.expanded);
				visibles.clear();
				for (GroupItem pi : items)
				{
					if (pi.hidden) continue;
					visibles.add(pi);
				}
				notifyDataSetChanged();
				forceLayout();
			}
		};
		GroupsAdapter adapter = new GroupsAdapter();
		GroupItem curParent;
			
		public GoodGroupView(Context ctx, GroupItem _curParent)
		{
    		super(ctx);
    		curParent = _curParent;
    		setItemsCanFocus(true);
    		
    		setOnItemClickListener(new OnItemClickListener()
    		{
				// Special items reply with an empty GroupId plus SpecialItem, and real groups
				// reply with their Id; GoodGroupWidget's receiver checks GroupId first.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Bundle bundle = new Bundle();
					Object group = visibles.get(position).group;
					if (group instanceof String)
					{
						bundle.putString("GroupId", "");
						bundle.putString("SpecialItem", group.toString());
						ResultReceiver res = getIntent().getParcelableExtra("ResultReceiver");
						res.send(Activity.RESULT_OK, bundle);
					}
					else
					{
						bundle.putString("GroupId", ((GoodGroup)group).Id);
						bundle.putString("SearchString", "");
						ResultReceiver res = getIntent().getParcelableExtra("ResultReceiver");
						res.send(Activity.RESULT_OK, bundle);
					}
					finish();
				}
    		});
    		
    		setAdapter(adapter);
    	}
    }
	
    @Override
    public void finish()
    {
		String tableName = getIntent().getStringExtra("TableName");
		
		StringBuilder sb = new StringBuilder();
		for (GroupItem gi : items)
		{
			// Only expanded entries with children are saved, which skips special items and leaves.
			if (!gi.expanded || gi.childs == null || gi.childs.size() == 0) continue;
			try
			{
				if (gi.group instanceof String)
					sb.append(gi.group);
				else
				{
					// The Id is read by reflection from a public field; if that fails the error is
					// logged and a blank line is still written.
					Field f = gi.group.getClass().getField("Id");
					f.get(gi.group);
					sb.append(f.get(gi.group));
				}
			}
			catch (Exception e)
			{
				Assert.logError(e);
			}
			sb.append('\n');
		}
		Globals.CurrentDatabase.setGroupsState(tableName, sb.toString());
		
		super.finish();
    }
    
	/**
	 * group is a String for a special item or a GoodGroup for a row; expanded defaults to true.
	 */
	class GroupItem
	{
		public GroupItem(Object _group, GroupItem _parent)
		{
			group = _group;
			parent = _parent;
		}
		public String toString()
		{
			return group.toString();
		}
		public ArrayList<GroupItem> childs;
		public Object group;
		public GroupItem parent;
		public int level = 0;
		public boolean expanded = true;
		public boolean hidden = false;
	}
}
