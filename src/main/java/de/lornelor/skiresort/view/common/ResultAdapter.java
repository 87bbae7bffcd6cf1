/*
 * Lists search results as rows that show only a name, with the breadcrumb and locations labels
 * hidden. The name comes from RegionBase.getName, or for other item types from a public field
 * called "name" read by reflection.
 */
package de.lornelor.skiresort.view.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.model.RegionBase;

import java.lang.reflect.Field;
import java.util.List;

public class ResultAdapter<T> extends ArrayAdapter<T>
{
	final Context context;

	public ResultAdapter(Context context, List<T> values)
	{
		super(context, R.layout.cell_search_result, values);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		T item = getItem(position);
		// Every call inflates a fresh row; convertView is not reused.
		View rowView = inflater.inflate(R.layout.cell_search_result, parent, false);
		TextView lblName = (TextView) rowView.findViewById(R.id.lblResortName);
		TextView lblBreadcrumb = (TextView) rowView.findViewById(R.id.lblBreadcrumb);
		lblBreadcrumb.setVisibility(View.GONE);
		TextView lblLocations = (TextView) rowView.findViewById(R.id.lblLocations);
		lblLocations.setVisibility(View.GONE);
		lblName.setPadding(0, 15, 0, 15);

		try
		{
			String name = null;
			if (item instanceof RegionBase)
			{
				name = ((RegionBase)item).getName();
			}
			else
			{
				// getField finds public fields only. A missing field, a non-String value or a null
				// item throws, which the catch below logs, leaving the label as inflated.
				Field field = item.getClass().getField("name");
				name = (String) field.get(item);
			}
			
			lblName.setText(name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The color comes from the application context and is applied even when setting the name
		// failed.
		int color = SkiresortApplication.getAppContext().getResources().getColor(R.color.result_list_textcolor);
		
		lblName.setTextColor(color);

		return rowView;
	}
}
