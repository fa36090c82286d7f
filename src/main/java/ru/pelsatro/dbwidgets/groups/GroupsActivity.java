/*
 * Shows the groups of a hierarchical table as a tree list that can be folded, with the special
 * items from the intent at the top, and returns the entry the user taps. onCreate builds a
 * GroupItem per row in query order, works out each row's depth by walking its PARENT chain, and
 * fills two shared lists: items (the whole tree) and visibles (rows under no collapsed ancestor),
 * which the adapter shows. Tapping a folder icon toggles a group and rebuilds visibles from items.
 * Tapping a name returns the choice and finishes. finish stores the expanded groups so the next
 * onCreate restores them.
 */
package ru.pelsatro.dbwidgets.groups;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.content.Intent;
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

import ru.drarilix.common.Log;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.pelsatro.R;
import ru.drarilix.multiversion.dbobjects.GoodGroup;

public class GroupsActivity extends DrariLixMaterialActivity
{
	/**
	 * Every entry in row order, so each parent comes before its children; expandGroup rebuilds
	 * visibles from it in this order.
	 */
	ArrayList<GroupItem> items = new ArrayList<>();
	/**
	 * The rows the list shows; list positions and the view tags index into it.
	 */
	ArrayList<GroupItem> visibles = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Добавляем спец. пункты
		String[] specialItems = getIntent().getStringArrayExtra("SpecialItems");
		// Special items are plain Strings with no parent or children, so they always stay visible
		// and never get a folder icon.
		for(String item : specialItems)
		{
			GroupItem groupItem = new GroupItem(item, null);
			items.add(groupItem);
			visibles.add(groupItem);
		}

		String tableName = getIntent().getStringExtra("TableName");
		// Looks up one row's parent id; it is compiled once and rebound for every step of every
		// row's depth walk.
		String sql = "SELECT PARENT FROM "+tableName+" WHERE ID=? LIMIT 1";
		SQLiteStatement stmt = Globals.CurrentDatabase.Database.compileStatement(sql);

		// The tree is built from this order alone: a row deeper than the one before is taken as
		// that row's child.
		sql = "SELECT ID,DESCR FROM "+tableName+" ORDER BY Sort";
		Cursor query = Globals.CurrentDatabase.Database.rawQuery(sql, null);

		// Загрузка списка всех групп
		GroupItem grItem = null;
		GroupItem selected = null;
		String g = getIntent().getStringExtra("GroupId");
		int selectedPosition = 0;
		int lev = 0;
		String groupsState = Globals.CurrentDatabase.getGroupsState(tableName);
		String[] expanded = groupsState.split("\n");
		java.text.Collator collator = Collator.getInstance();
		collator.setStrength( Collator.IDENTICAL );
		// binarySearch below must use this same collator, or lookups in the sorted array would not
		// match its order.
		Arrays.sort(expanded, collator);
		while(query.moveToNext())
		{
			String id   = query.getString(0);
			String name = query.getString(1);

			// l counts the steps up the PARENT chain until a row has an empty or null parent, or
			// no row is found. For a row C under B under root A, l is 2.
			int l = 0;
			String par = id;
			do
			{
				stmt.bindString(1, par);
				// simpleQueryForString throws when the query returns no row, which also ends the
				// walk.
				try { par = stmt.simpleQueryForString(); }
				catch (Exception e) { break;} // если нет родителя, то выходим...
				if(par==null || par.length()==0)
					break;
				l ++;
			} while(true);

			// Going deeper, the last added item (the previous row) becomes the parent. For rows A
			// (0), B (1), C (2), B becomes A's child and C becomes B's child.
			for(; l>lev; lev++)
			{
				grItem = items.get(items.size()-1);
			}

			// Going shallower, climb one parent per level: after C (2), a root row D (0) climbs
			// from B to A to null.
			for(; l<lev; lev--)
				if(grItem!=null)
					grItem = grItem.parent;

			GroupItem curItem = new GroupItem(new GoodGroup(Globals.CurrentDatabase, Globals.CurrentDatabase.Database, id, name), grItem);
			curItem.level = lev;
			// Groups missing from the saved state load collapsed.
			curItem.expanded = Arrays.binarySearch(expanded, id, collator) >= 0;
			curItem.hidden   = false;

			{
				// A row is hidden when any ancestor is collapsed, not only its direct parent.
				GroupItem it = grItem;
				while(it!=null)
				{
					if(!it.expanded)
					{
						curItem.hidden = true;
						break;
					}
					it = it.parent;
				}
			}

			if(grItem!=null)
			{
				// дочерний элемент
				if(grItem.childs==null)
					grItem.childs = new ArrayList<>();

				grItem.childs.add(curItem);
			}

			items.add(curItem);

			if(!curItem.hidden)
				visibles.add(curItem);

			// selectedPosition is the last visible row so far, which is this row when it is
			// visible.
			if(id.equals(g))
			{
				// запоминаем текущий элемент
				selected = grItem;
				selectedPosition = visibles.size() - 1;
			}
		}

		query.close();
		stmt.close();

		GoodGroupView v = new GoodGroupView(this, selected);
		v.setSelection(selectedPosition);
		setContentView(v);
	}

	@Override
	public void finish()
	{
		// Сохраняем состояние дерева
		String tableName = getIntent().getStringExtra("TableName");
		StringBuilder s = new StringBuilder();
		for(GroupItem item : items)
		{
			// Ветки, в которых есть, что раскрывать
			if(item.expanded && item.childs!=null && item.childs.size()>0)
			{
				try
				{
					if(item.group instanceof String)
						s.append(item.group);
					else
					{
						// A group that is not a String must have a public Id field, read here by
						// reflection.
						Field field = item.group.getClass().getField("Id");
						field.get(item.group);
						s.append(field.get(item.group));
					}
				}
				catch (Exception e){ Log.logError(e); }
				s.append('\n');
			}
		}
		Globals.CurrentDatabase.setGroupsState(tableName, s.toString());
		super.finish();
	}

	class GroupItem
	{
		public GroupItem(Object group, GroupItem parent) {
			this.group  = group;
			this.parent = parent;
		}

		public int level=0; // уровень вложения (0 - корневой)
		public boolean expanded = true; // развернут или нет
		public boolean hidden = false; // необходимо или нет скрыть в списке
		public Object group;
		public GroupItem parent;
		public ArrayList<GroupItem> childs;

		@Override
		public String toString()
		{return group.toString();}
	}


	class GoodGroupView extends ListView
	{
		GroupItem curParent;
		GroupsAdapter adapter = new GroupsAdapter();

		public GoodGroupView(Context context, GroupItem selected)
		{
			super(context);

			curParent = selected;

			// Lets the focusable text and folder button inside a row receive their own clicks.
			setItemsCanFocus(true);

			setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						Bundle b = new Bundle();
						// position indexes visibles, the same list the adapter shows.
						Object group = visibles.get(position).group;
						if(group instanceof String)
						{
							b.putString("GroupId", "");
							b.putString("SpecialItem", group.toString());
						}
						else
						{
							b.putString("GroupId", ((GoodGroup)group).Id);
							b.putString("SearchString", "");
						}
						// Widgets pass a ResultReceiver; Compose fields start the picker for a result.
						ResultReceiver receiver = getIntent().getParcelableExtra("ResultReceiver");
						if (receiver != null) receiver.send(Activity.RESULT_OK, b);
						else setResult(Activity.RESULT_OK, new Intent().putExtras(b));
						finish();
					}
				});

			setAdapter(adapter);
		}

		class GroupsAdapter extends BaseAdapter
		{
			public GroupsAdapter(){}

			@Override
			public int getCount()
			{return visibles.size();}

			@Override
			public Object getItem(int position)
			{
				return visibles.get(position);
			}

			@Override
			public long getItemId(int position)
			{return 0;}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Listeners are attached only when a row view is inflated; a recycled view keeps
				// them, so they read the row position from the view tag at click time.
				if(convertView==null)
				{
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.good_group_item_53, null);

					TextView txt = (TextView)convertView.findViewById(R.id.textHeader);
					txt.setClickable(true);
					txt.setFocusable(true);
					txt.setOnClickListener(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// Tapping the text does the same as tapping the row.
								getOnItemClickListener()
									.onItemClick(
                                            GoodGroupView.this,
										view,
										(Integer)view.getTag(),
											0);
							}
						});
					View v = convertView.findViewById(R.id.imageFolder);
					v.setClickable(true);
					v.setFocusable(true);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							expandGroup(visibles.get((Integer)view.getTag()));
						}
					});
				}

				GroupItem curItem = (GroupItem)getItem(position);

				ImageButton imgFolder = (ImageButton)convertView.findViewById(R.id.imageFolder);
                // The tag must be set on every bind because a recycled view may now show a
                // different position.
                imgFolder.setTag(position);
				imgFolder.setImageResource(curItem.expanded? ru.drarilix.resources.R.drawable.minus : ru.drarilix.resources.R.drawable.plus);
				// INVISIBLE keeps the icon's space, so names at the same level line up.
				imgFolder.setVisibility(curItem.childs!=null && curItem.childs.size()>0 ? ImageButton.VISIBLE : ImageButton.INVISIBLE);

				TextView text = (TextView)convertView.findViewById(R.id.textHeader);
				text.setText(curItem.toString());
				text.setTag(position);

				// Indent is 15 dp per level: level 2 at density 2.0 gives 60 px.
				float scale = getContext().getResources().getDisplayMetrics().density;
				text.setPadding( (int)( 15 * curItem.level * scale ),
					text.getPaddingTop(),
					text.getPaddingRight(),
					text.getPaddingBottom());

				return convertView;
			}

			void hideChildItems(GroupItem item, boolean hidden)
			{
				if(item.childs==null) return;
				for(GroupItem it : item.childs)
				{
					it.hidden = hidden;
					// A grandchild is hidden when its own parent is collapsed or when hiding is
					// passed down, so opening a group leaves the insides of its collapsed
					// subgroups hidden.
					hideChildItems(it, !it.expanded || hidden);
				}
			}

			void expandGroup(GroupItem item)
			{
				// сворачиваем или разворачиваем
				item.expanded = !item.expanded;

				hideChildItems(item, !item.expanded);

				// Rebuilding from items keeps tree order; the folder and text tags then get the
				// new positions on the next bind.
				visibles.clear();
				for(GroupItem it : items)
					if(!it.hidden)
						visibles.add(it);

				notifyDataSetChanged();
				forceLayout();
			}
		}
	}
}
