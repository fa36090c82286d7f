/*
 * Lists the groups of the table named in the intent as a collapsible tree, below the special items
 * passed by the caller, and returns the tapped row through the caller's ResultReceiver. onCreate
 * rebuilds the tree from rows ordered by Sort, whose descriptions encode depth, and restores which
 * groups were expanded. items holds every row in tree order and visibles only the rows with no
 * collapsed ancestor. The adapter reads visibles, and toggling a folder recomputes it from items.
 * finish writes the expanded ids back, so the state is kept after a pick and after a back press.
 */
package ru.obrerex.dbwidgets;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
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
import ru.drarilix.common.DrariLixUncaughtExceptionHandler;
import ru.drarilix.multiversion.Globals;
import ru.drarilix.multiversion.DrariLixMaterialActivity;
import ru.obrerex.R;
import ru.obrerex.dbobjects.GoodGroup;

public class GoodGroupsActivity extends DrariLixMaterialActivity {

	/**
	 * Every row, special items first, in tree order; its contents do not change after onCreate.
	 */
	ArrayList<GroupItem> items = new ArrayList<GoodGroupsActivity.GroupItem>();
	/**
	 * The rows of items whose hidden flag is false, in the same order; list positions index this
	 * list.
	 */
	ArrayList<GroupItem> visibles = new ArrayList<GoodGroupsActivity.GroupItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(new DrariLixUncaughtExceptionHandler());
		String[] specialItems = getIntent().getStringArrayExtra("SpecialItems");
		
		// The caller must supply SpecialItems; these rows have no parent and level 0, and nothing
		// ever hides them.
		for (String s : specialItems){
			GroupItem gi = new GroupItem(s, null);
			items.add(gi);
			visibles.add(gi);
		}
		
		String tablename = getIntent().getStringExtra("TableName");
		String query = "SELECT ID,DESCR FROM "+tablename+" ORDER BY Sort";
		Cursor c = Globals.CurrentDatabase.Database.rawQuery(query, null);
		String GroupId = getIntent().getStringExtra("GroupId");
		
		String EXPANDED = Globals.CurrentDatabase.getGroupsState(tablename);
		// Expanded ids are stored one per line, the same format that finish writes.
		String[] expandedIds = EXPANDED.split("\n");
		Collator coll = Collator.getInstance();
		coll.setStrength(Collator.TERTIARY);
		// binarySearch below only works on an array ordered by the same comparator, so both use
		// this collator.
		Arrays.sort(expandedIds, coll);
		
		GroupItem parentItem = null;
		GroupItem selItem = null;
		int level = 0;
		int selPos = 0;
		for (;c.moveToNext();){
			String id = c.getString(0);
			String descr = c.getString(1);
			// Nesting level is encoded as leading pairs of spaces
			int curlvl = 0;
			while(descr.startsWith("  ")){
				curlvl++;
				descr = descr.substring(2);
			}
			
			// A deeper row makes the previous row its parent. For rows A, "  B", "    C", "  D": A
			// gets level 0 with no parent, B goes under A, C under B, and D returns to level 1
			// under A through B's parent.
			while (curlvl > level) {
				parentItem = items.get(items.size()-1);
				level++;
			}
			while(curlvl < level) {
				if (parentItem != null)
					parentItem = parentItem.parent;
				level--;
			}
			GoodGroup gg = new GoodGroup(id, descr);
			GroupItem cur = new GroupItem(gg, parentItem);
			cur.level = level;
			cur.expanded = Arrays.binarySearch(expandedIds, id, coll) >= 0; 
			cur.hidden = false;
			// Parents are read before their children, so their expanded flags are already set; a
			// row is hidden if any ancestor is collapsed.
			GroupItem curParent = parentItem;
			while (curParent != null){
				if (!curParent.expanded){
					cur.hidden = true;
					break;
				}
				curParent = curParent.parent;
			}
			if (parentItem != null){
				if (parentItem.childs == null)
					parentItem.childs = new ArrayList<GroupItem>();
				parentItem.childs.add(cur);
			}
			items.add(cur);
			if (!cur.hidden)
				visibles.add(cur);
			// selItem gets the parent of the current group. selPos indexes visibles, the rows the
			// list actually shows.
			if (id.equals(GroupId)){
				selItem = parentItem;
				// If the matching group is hidden, this is the index of the last visible row above
				// it.
				selPos = visibles.size()-1;
			}
		}
		c.close();
		GoodGroupView view = new GoodGroupView(this, selItem);
		view.setSelection(selPos);
		setContentView(view);
	}

	@Override
	public void finish() {
		// Save the ids of expanded groups
		String tablename = getIntent().getStringExtra("TableName");
		StringBuilder sb = new StringBuilder();
		for (GroupItem gi : items){
			// Only expanded groups that have children are saved. Any group missing from the list
			// loads collapsed next time.
			if (!gi.expanded || gi.childs == null || gi.childs.size() == 0)
				continue;
			try {
				if (gi.group instanceof String){
					sb.append(gi.group);
				}else{
					// The public Id field is read by reflection; on failure the error is logged
					// and an empty line is still written.
					Field id = gi.group.getClass().getField("Id");
					id.get(gi.group);
					sb.append(id.get(gi.group));
				}
			} catch (Exception e) {
				Assert.logError(e);
			}
			sb.append('\n');
		}
		Globals.CurrentDatabase.setGroupsState(tablename, sb.toString());
		super.finish();
	}
	
	class GoodGroupView extends ListView
	{
		GroupsAdapter adapter;
		GroupItem curParent;
		
		public GoodGroupView(Context context, GroupItem parent) {
			super(context);
			adapter = new GroupsAdapter(); 
			curParent = parent;
			setItemsCanFocus(true);
			this.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					Bundle data = new Bundle();
					// position indexes visibles, matching what the adapter shows.
					Object o = visibles.get(position).group;
					if (o instanceof String){
						data.putString("GroupId", "");
						data.putString("SpecialItem", o.toString());
						((ResultReceiver) getIntent().getParcelableExtra("ResultReceiver")).send(Activity.RESULT_OK, data);
					}else{
						data.putString("GroupId", ((GoodGroup)o).Id);
						data.putString("SearchString", "");
						((ResultReceiver) getIntent().getParcelableExtra("ResultReceiver")).send(Activity.RESULT_OK, data);
					}
					// finish also saves the expansion state before the activity closes.
					finish();
				}
			});
			setAdapter(adapter);
		}

		class GroupsAdapter extends BaseAdapter  {

			@Override
			public int getCount() {
				return visibles.size();
			}

			@Override
			public Object getItem(int position) {
				return visibles.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Click listeners are attached only when a row view is first inflated. They read
				// the row position from the view tags that are set below on every bind, so a
				// recycled view reports its current row.
				if (convertView == null){
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.good_group_item_50, null);
					TextView tv = (TextView)convertView.findViewById(R.id.textHeader);
					tv.setClickable(true);
					tv.setFocusable(true);
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							getOnItemClickListener().onItemClick(GoodGroupView.this, v, (Integer) v.getTag(), 0);
						}
					});
					ImageButton ib = (ImageButton)convertView.findViewById(R.id.imageFolder);
					ib.setClickable(true);
					ib.setFocusable(true);
					ib.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							expandGroup(visibles.get((Integer) v.getTag()));
						}
					});
				}
				GroupItem item = (GroupItem) getItem(position);
				ImageButton ib = (ImageButton)convertView.findViewById(R.id.imageFolder);
				ib.setTag(new Integer(position));
				ib.setImageResource(item.expanded ? R.drawable.minus : R.drawable.plus);
				int childsCount = item.childs != null ? item.childs.size() :0;
				// INVISIBLE rather than GONE keeps the button's space, so labels line up for rows
				// with and without children.
				ib.setVisibility( childsCount > 0 ? View.VISIBLE : View.INVISIBLE);
				TextView tv = (TextView)convertView.findViewById(R.id.textHeader);
				tv.setText(item.toString());
				tv.setTag(new Integer(position));
				// The indent is 15 dp per level; for example, level 2 at density 2.0 gives 60
				// pixels of left padding.
				tv.setPadding((int)(15 * getContext().getResources().getDisplayMetrics().density*item.level), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
				return convertView;
			}
			
			void hideChildItems(GroupItem item, boolean anyparentCollapsed){
				if (item.childs == null)
					return;
				for (GroupItem gi : item.childs){
					gi.hidden = anyparentCollapsed;
					// A child's descendants are hidden if the child itself is collapsed or any of
					// its ancestors is.
					hideChildItems(gi, !gi.expanded || anyparentCollapsed);
				}
			}
			
			void expandGroup(GroupItem item) {
				item.expanded = !item.expanded;
				// Collapsing hides all descendants. Expanding shows the direct children, and
				// deeper rows follow their own parents' expanded flags.
				hideChildItems(item, !item.expanded);
				visibles.clear();
				// Rebuilding from items keeps the tree order and the special items at the top.
				for (GroupItem gi : items){
					if (gi.hidden)
						continue;
					visibles.add(gi);
				}
				notifyDataSetChanged();
				forceLayout();
			}
		}
		
	}
	class GroupItem{
		public int level = 0;
		/**
		 * onCreate overwrites this for database rows; special items keep true but have no
		 * children, so finish skips them.
		 */
		public boolean expanded = true;;
		public boolean hidden = false;
		public Object group;
		public GroupItem parent;
		public ArrayList<GroupItem> childs;
		
		public GroupItem(Object gr, GroupItem par){
			group = gr;
			parent = par;
		}

		@Override
		public String toString() {
			return group.toString();
		}
	}

}
