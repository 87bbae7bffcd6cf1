/*
 * Merges several child adapters into one list in which each child's rows follow a header row
 * holding the section title. The titles and the child adapters are stored in two parallel
 * collections, both in the order addSection was called. Every position-based method walks the
 * sections in that order and subtracts each section's size, which is the child's count plus one
 * for its header. For example, with section A of 2 items followed by section B of 3, the count is
 * 7 and position 3 falls on B's header.
 */
package de.lornelor.skiresort.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.lornelor.skiresort.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedListAdapter extends BaseAdapter {
	/**
	 * Insertion order matters: getView uses a section's index here as the position of its title in
	 * sections.
	 */
	public final Map<String,BaseAdapter> items = new LinkedHashMap<String,BaseAdapter>();
	public final ArrayAdapter<String> sections;

	public static final int TYPE_SECTION=0;


	public SectionedListAdapter(Context context) {
		sections=new ArrayAdapter<String>(context, R.layout.sectionedlist_section);
		
	}

	public void addSection(String section,BaseAdapter adapter) {
		sections.add(section);
		items.put(section,adapter);
	}
	
	public Object getItem(int position) {
		for (Object section:items.keySet()) {
			Adapter adapter=items.get(section);
			// Example: position 4 with A of size 3 drops to 1 for B, and B returns its own item 0.
			int size=adapter.getCount()+1;
			if (position==0) return(section);
			if (position<size) return(adapter.getItem(position-1));
			position-=size;
		}
		return(null);
	}
	
	public int getCount() {
		int total=0;
		for (Adapter adapter : items.values())
			total+=adapter.getCount()+1;
		return(total);
	}
	
	public int getViewTypeCount() {
		// The 1 reserves type 0 (TYPE_SECTION) for headers, and each child then gets its own block
		// of type numbers.
		int total=1;
		for (Adapter adapter : items.values())
			total+=adapter.getViewTypeCount();
		return(total);
	}
	
	public int getItemViewType(int position) {
		int type=1;
		for (Object section:items.keySet()) {
			Adapter adapter=items.get(section);
			int size=adapter.getCount()+1;

			if (position==0) return(TYPE_SECTION);
			// The child's type is shifted past the header type and every earlier child's types. If
			// A has 2 types, B's type 0 becomes 1 + 2 = 3.
			if (position<size) return(type+adapter.getItemViewType(position-1));

			position-=size;
			type+=adapter.getViewTypeCount();
		}
		
		return(-1);
	}

	public boolean areAllItemsSelectable() {
		return(false);
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows return TYPE_SECTION, so they cannot be clicked.
		return(getItemViewType(position)!=TYPE_SECTION);
	}
	
	public View getView(int position,View convertView,ViewGroup parent) {
		int sectionnum=0;

		for (Object section:items.keySet()) {
			Adapter adapter=items.get(section);
			int size=adapter.getCount()+1;

			if (position==0)
				return(sections.getView(sectionnum, (convertView instanceof TextView) ? convertView : null, parent));
			if (position<size)
				return(adapter.getView(position-1, convertView, parent));
			position-=size;
			sectionnum++;
		}

		return(null);
	}

	public long getItemId(int position) {
		return(position);
	}

	public void notifyDataSetChanged() {
		// The refresh is passed on to every child as well, so children's own observers see it.
		super.notifyDataSetChanged();

		for (Object section:items.keySet()) {
			BaseAdapter adapter=items.get(section);
			adapter.notifyDataSetChanged();
		}
	}
	public void stopTimers(){
		for (Object section:items.keySet()) {
			Adapter adapter=items.get(section);
			// Only children that are SearchResultAdapter instances have timers to stop; all other
			// children are skipped.
			if(adapter instanceof SearchResultAdapter){
				((SearchResultAdapter)adapter).stopTimers();
			}			
		}
	}
}
