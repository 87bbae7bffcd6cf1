/*
 * Shows resorts as weather-report rows: localized name and places, rotating breadcrumbs, and five
 * daily weather icons with weekday labels. Cursor handling follows the snow-report adapter. A raw
 * select filtered by region ids is ordered by a chosen field plus the language's sort index, then
 * swapped in with changeCursor. bindView derives the weekday of the first forecast day from
 * datumWetterTag1 and steps a calendar forward one day per icon. The open-status icon is cleared
 * while the list data is not synchronized.
 */
package de.lornelor.skiresort.view.hierarchical;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.DatabaseConnection;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.detail.SkiresortDetailHeaderHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class HierachrchicalItemAdapterWeatherReport extends CursorAdapter
{
	/**
	 * Region ids shown, kept by reference and used as the IN filter of every query.
	 */
	List<Integer> resortIds;

	/**
	 * Breadcrumb labels that rotate through several texts; each view is added once, on its first
	 * multi-text bind.
	 */
	List<RotatingTextView> bcViews = new ArrayList<RotatingTextView>();
	
    HierachrchicalItemAdapterWeatherReport(Context context, List<Integer> values) 
    {
        // Starts without a cursor; the constructor immediately queries sorted ascending by the
        // current language's sort index.
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        this.resortIds=values;
        createCursorForSortfield(LanguageHelper.language == LanguageHelper.Language.GERMAN ?  "sortIndex" : "sortIndex_en", true);
    }
    
    /**
     * Selects places, five weather codes, today's and tomorrow's weather, and the first forecast
     * date. On SQLException the cursor stays null and the list is emptied.
     */
    public void createCursorForSortfield(String sortField, boolean asc)
    {
		Cursor cursor=null;
		try 
		{
			Dao<Resort,Integer> resortDao = DataProvider.getHelper().getDao(Resort.class);
			QueryBuilder<Resort, Integer> qb = resortDao.queryBuilder();
	    	
			// The second region_id, aliased as _id, satisfies CursorAdapter's required _id column.
			qb.selectRaw("region_name, region_name_en," +
						 "orte_de,orte_en," +
						 "region_id,"+
						 "breadcrumb1,breadcrumb2,breadcrumb3,"+
						 "breadcrumb1_en,breadcrumb2_en,breadcrumb3_en," +
						 "wetter1, wetter2, wetter3, wetter4, wetter5," +
						 "wetter_heute, datumWetterTag1," +
						 "wetter_morgen, " +
						 "region_offen, region_id as _id ");

			qb.where().in("region_id", resortIds);

			// For example, sortField "region_name" with asc true in German gives "region_name asc
			// , sortIndex".
			qb.orderByRaw(sortField+ (asc ? " asc " : " desc ") + ", " + (LanguageHelper.language == LanguageHelper.Language.GERMAN ?  "sortIndex" : "sortIndex_en"));
			
			PreparedQuery<Resort> dbQuery =  qb.prepare();
			DatabaseConnection dbCon = DataProvider.getHelper().getConnectionSource().getReadOnlyConnection();
			// The cast gives access to the Android Cursor underneath the compiled raw select.
			AndroidCompiledStatement compiledStatement  = (AndroidCompiledStatement) dbQuery.compile(dbCon,StatementBuilder.StatementType.SELECT_RAW);
			cursor = compiledStatement.getCursor();
			cursor.moveToFirst();
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}

		// The previous cursor is closed by changeCursor, so each re-sort releases the old query.
		super.changeCursor(cursor);
	
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) 
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
        							(Context.LAYOUT_INFLATER_SERVICE);
        
        View v = inflater.inflate(R.layout.hierarchical_areasearchdetailweatherreport_item, parent, false);
        
        // getView binds again after newView, so a fresh row is bound twice.
        bindView(v, context, cursor);
        
    	return v;
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		String name = cursor.getString(cursor.getColumnIndex("region_name"));
		String name_en = cursor.getString(cursor.getColumnIndex("region_name_en"));
		String orte_de = cursor.getString(cursor.getColumnIndex("orte_de"));
		String orte_en = cursor.getString(cursor.getColumnIndex("orte_en"));
		String breadcrumb1 = cursor.getString(cursor.getColumnIndex("breadcrumb1"));
		String breadcrumb2 = cursor.getString(cursor.getColumnIndex("breadcrumb2"));
		String breadcrumb3 = cursor.getString(cursor.getColumnIndex("breadcrumb3"));
		String breadcrumb1_en = cursor.getString(cursor.getColumnIndex("breadcrumb1_en"));
		String breadcrumb2_en = cursor.getString(cursor.getColumnIndex("breadcrumb2_en"));
		String breadcrumb3_en = cursor.getString(cursor.getColumnIndex("breadcrumb3_en"));
		String datumWetterTag1 = cursor.getString(cursor.getColumnIndex("datumWetterTag1"));
		// Weather codes are read with getInt, unlike the nullable string parsing in the snow
		// adapter. Each code later becomes a drawable name.
		int wetter1, wetter2, wetter3, wetter4, wetter5;
		
		Boolean region_offen;
		
		String tmp;
		
		wetter1 = cursor.getInt(cursor.getColumnIndex("wetter1"));
		wetter2 = cursor.getInt(cursor.getColumnIndex("wetter2"));
		wetter3 = cursor.getInt(cursor.getColumnIndex("wetter3"));
		wetter4 = cursor.getInt(cursor.getColumnIndex("wetter4"));
		wetter5 = cursor.getInt(cursor.getColumnIndex("wetter5"));
		
		
	    String regionName = LanguageHelper.getLocalizedString(name, name_en);
	    String orte = LanguageHelper.getLocalizedString(orte_de, orte_en);
	    List<String> breadcrumbs = new ArrayList<String>();
        
	    tmp = LanguageHelper.getLocalizedString(breadcrumb1, breadcrumb1_en);
        if(tmp != null) breadcrumbs.add(tmp);
        tmp = LanguageHelper.getLocalizedString(breadcrumb2, breadcrumb2_en);
        if(tmp != null) breadcrumbs.add(tmp);
        tmp = LanguageHelper.getLocalizedString(breadcrumb3, breadcrumb3_en);
        if(tmp != null) breadcrumbs.add(tmp);
		tmp = cursor.getString(cursor.getColumnIndex("region_offen"));
		// Null when the column is missing, true only for "1", and false otherwise.
		region_offen = tmp != null ? "1".equals(tmp) : null;
		
        TextView nameTextView = ((TextView) view.findViewById(R.id.regionsname));
        TextView locationTextView = (TextView)view.findViewById(R.id.regionslocation);
        RotatingTextView lblBreadcrumb = (RotatingTextView) view.findViewById(R.id.regionsbreadcrum);
        
        lblBreadcrumb.setSingleLine(true);
        lblBreadcrumb.setEllipsize(TextUtils.TruncateAt.START);
        lblBreadcrumb.setTexts(breadcrumbs);
        // Tracks only labels with two or more texts, and only once per view, even when a recycled
        // row is rebound.
        if(breadcrumbs != null && breadcrumbs.size() > 1 && !bcViews.contains(lblBreadcrumb))  bcViews.add(lblBreadcrumb);
        
        nameTextView.setText(regionName);
        locationTextView.setText(orte);
        
    	// The pattern "E" gives the abbreviated weekday name in the app's locale, such as "Mon" in
    	// English.
    	SimpleDateFormat df = new SimpleDateFormat("E",LanguageHelper.getLocale());
    	GregorianCalendar gc = new GregorianCalendar();
    	
    	boolean dayStringAvailable=false;
    	try
    	{
    		// Only the part before the first space is parsed as yyyy-MM-dd, which drops any time
    		// suffix. Any failure, including a null date that throws inside the try, leaves
    		// dayStringAvailable false, and all five weekday labels are then blank.
    		gc.setTime((new SimpleDateFormat("yyyy-MM-dd")).parse(datumWetterTag1.split(" ")[0]));
    		dayStringAvailable=true;
    	}
    	catch(Exception ex)
    	{
    		Log.e("WEATHER_LIST", "Fehler!", ex);
    	}
    	
        // This is the block for day 1. The next four blocks repeat it with wetter2 to wetter5 and
        // the ids ending in 2 to 5, and each one first moves gc forward a day. So if day 1 parses
        // to a Friday, the labels read Fri, Sat, Sun, Mon, Tue.
        int value = wetter1;
        
        ImageView imgView = (ImageView)view.findViewById(R.id.detailWeatherImageDay1);
        TextView txtDay = (TextView)view.findViewById(R.id.detailWeatherTextDay1);
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.detailWeatherHeaderLayout1);
        // Builds the drawable name from the code, so code 3 gives weather_3, and resolves it
        // against R.drawable through LanguageHelper.getResId.
        int drawableResId = LanguageHelper.getResId("weather_" + value, SkiresortApplication.getAppContext(), R.drawable.class);
        imgView.setImageDrawable(context.getResources().getDrawable(drawableResId));
        if(dayStringAvailable)
        {
        	String dayName = df.format(gc.getTime());
        	txtDay.setText(dayName);
        }
        else
        {
        	txtDay.setText("");
        }
    

    	// The calendar moves forward even when parsing failed; in that case the labels stay empty
    	// anyway.
    	gc.add(GregorianCalendar.DAY_OF_MONTH,1);
        
        value = wetter2;
        
        imgView = (ImageView)view.findViewById(R.id.detailWeatherImageDay2);
        txtDay = (TextView)view.findViewById(R.id.detailWeatherTextDay2);
        layout = (LinearLayout)view.findViewById(R.id.detailWeatherHeaderLayout2);
        drawableResId = LanguageHelper.getResId("weather_" + value, SkiresortApplication.getAppContext(), R.drawable.class);
        imgView.setImageDrawable(context.getResources().getDrawable(drawableResId));
        if(dayStringAvailable)
        {
        	String dayName = df.format(gc.getTime());
        	txtDay.setText(dayName);
        }
        else
        {
        	txtDay.setText("");
        }
        
    	gc.add(GregorianCalendar.DAY_OF_MONTH,1);
    	
        value = wetter3;
        
        imgView = (ImageView)view.findViewById(R.id.detailWeatherImageDay3);
        txtDay = (TextView)view.findViewById(R.id.detailWeatherTextDay3);
        layout = (LinearLayout)view.findViewById(R.id.detailWeatherHeaderLayout3);
        drawableResId = LanguageHelper.getResId("weather_" + value, SkiresortApplication.getAppContext(), R.drawable.class);
        imgView.setImageDrawable(context.getResources().getDrawable(drawableResId));
        if(dayStringAvailable)
        {
        	String dayName = df.format(gc.getTime());
        	txtDay.setText(dayName);
        }
        else
        {
        	txtDay.setText("");
        }
        
    	gc.add(GregorianCalendar.DAY_OF_MONTH,1);
    	
        value = wetter4;
        
        imgView = (ImageView)view.findViewById(R.id.detailWeatherImageDay4);
        txtDay = (TextView)view.findViewById(R.id.detailWeatherTextDay4);
        layout = (LinearLayout)view.findViewById(R.id.detailWeatherHeaderLayout4);
        drawableResId = LanguageHelper.getResId("weather_" + value, SkiresortApplication.getAppContext(), R.drawable.class);
        imgView.setImageDrawable(context.getResources().getDrawable(drawableResId));
        if(dayStringAvailable)
        {
        	String dayName = df.format(gc.getTime());
        	txtDay.setText(dayName);
        }
        else
        {
        	txtDay.setText("");
        }
        
    	gc.add(GregorianCalendar.DAY_OF_MONTH,1);
    	
        value = wetter5;
        
        imgView = (ImageView)view.findViewById(R.id.detailWeatherImageDay5);
        txtDay = (TextView)view.findViewById(R.id.detailWeatherTextDay5);
        layout = (LinearLayout)view.findViewById(R.id.detailWeatherHeaderLayout5);
        drawableResId = LanguageHelper.getResId("weather_" + value, SkiresortApplication.getAppContext(), R.drawable.class);
        imgView.setImageDrawable(context.getResources().getDrawable(drawableResId));
        if(dayStringAvailable)
        {
        	String dayName = df.format(gc.getTime());
        	txtDay.setText(dayName);
        }
        else
        {
        	txtDay.setText("");
        }
        
    	gc.add(GregorianCalendar.DAY_OF_MONTH,1);


		// While the list is unsynchronized the open status is set to null, so no open or closed
		// state is shown.
		if(DataProvider.getInstance().listIsSynchronized == false) region_offen=null;
		SkiresortDetailHeaderHelper.setStatusIcon(view,  region_offen, true);
		
	}
    
}
