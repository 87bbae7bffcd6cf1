/*
 * Shows resorts as snow-report rows. A raw SQL query selects only the report columns for the given
 * region ids, and its cursor is handed to the CursorAdapter, which calls newView and bindView for
 * each row. bindView parses nullable numeric columns, localizes names and breadcrumbs, and fills
 * template strings by replacing the §1 and §2 placeholders. Breadcrumb labels with several texts
 * are collected in bcViews so that stopTimers can halt them. createCursorForSortfield can be
 * called again at any time to re-sort, which swaps in a fresh cursor.
 */
package de.lornelor.skiresort.view.hierarchical;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.DatabaseConnection;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.detail.SkiresortDetailHeaderHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HierachrchicalItemAdapterSnowReport extends CursorAdapter
{
	/**
	 * Region ids whose rows are shown. The list is kept by reference from the constructor and is
	 * used as the IN filter on every query.
	 */
	List<Integer> resortIds;

	/**
	 * Breadcrumb labels that rotate through more than one text, kept so stopTimers can stop them;
	 * each view is added once, on its first such bind, and never removed here.
	 */
	List<RotatingTextView> bcViews = new ArrayList<RotatingTextView>();
	
    HierachrchicalItemAdapterSnowReport(Context context, List<Integer> values) 
    {
        // Starts with no cursor and registers a content observer. The constructor then builds the
        // first cursor itself, sorted ascending by the sort index column for the current language.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.resortIds=values;
        createCursorForSortfield(LanguageHelper.language == LanguageHelper.Language.GERMAN ?  "sortIndex" : "sortIndex_en", true);
    }
    
    /**
     * Rebuilds the cursor sorted by sortField in the given direction, with the language's
     * sortIndex column as the tie-breaker. sortField is concatenated into raw SQL, so it must be a
     * column name or an SQL expression. If an SQLException occurs, cursor stays null and the
     * adapter is emptied.
     */
    public void createCursorForSortfield(String sortField, boolean asc)
    {
		Cursor cursor=null;
		try 
		{
			Dao<Resort,Integer> resortDao = DataProvider.getHelper().getDao(Resort.class);
			QueryBuilder<Resort, Integer> qb = resortDao.queryBuilder();
	    	
			// region_id is selected twice, the second time aliased as _id, because CursorAdapter
			// requires an _id column.
			qb.selectRaw("region_name, region_name_en," +
						 "region_id,"+
						 "breadcrumb1,breadcrumb2,breadcrumb3,"+
						 "breadcrumb1_en,breadcrumb2_en,breadcrumb3_en," +
						 "lifte_gesamt, pisten_km_gesamt, offene_lifte, befahrbare_pisten_km, schneehoehe_berg, schneehoehe_tal, " +
						 "region_offen, region_id as _id ");

			qb.where().in("region_id", resortIds);

			// For example, with sortField "schneehoehe_berg", asc false and English active, the
			// clause reads "schneehoehe_berg desc , sortIndex_en".
			qb.orderByRaw(sortField+ (asc ? " asc " : " desc ") + ", " + (LanguageHelper.language == LanguageHelper.Language.GERMAN ?  "sortIndex" : "sortIndex_en"));
			
			PreparedQuery<Resort> dbQuery =  qb.prepare();
			DatabaseConnection dbCon = DataProvider.getHelper().getConnectionSource().getReadOnlyConnection();
			// SELECT_RAW compiles the raw column list. The cast exposes the underlying Android
			// Cursor that CursorAdapter needs, in place of ORMLite's result objects.
			AndroidCompiledStatement compiledStatement  = (AndroidCompiledStatement) dbQuery.compile(dbCon,StatementBuilder.StatementType.SELECT_RAW);
			cursor = compiledStatement.getCursor();
			cursor.moveToFirst();
		}
		catch(SQLException ex)
		{
			ex.printStackTrace();
		}

		// changeCursor closes the previous cursor, so a re-sort also releases the old query; a
		// null cursor leaves an empty list.
		super.changeCursor(cursor);
	
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) 
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
        							(Context.LAYOUT_INFLATER_SERVICE);
        
        View v = inflater.inflate(R.layout.hierarchical_areasearchdetailsnowreport_item, parent, 
        												false);
        
        // The row is bound here, and CursorAdapter.getView binds it again after newView returns.
        bindView(v, context, cursor);
        
    	return v;
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		String name = cursor.getString(cursor.getColumnIndex("region_name"));
		String name_en = cursor.getString(cursor.getColumnIndex("region_name_en"));
		String breadcrumb1 = cursor.getString(cursor.getColumnIndex("breadcrumb1"));
		String breadcrumb2 = cursor.getString(cursor.getColumnIndex("breadcrumb2"));
		String breadcrumb3 = cursor.getString(cursor.getColumnIndex("breadcrumb3"));
		String breadcrumb1_en = cursor.getString(cursor.getColumnIndex("breadcrumb1_en"));
		String breadcrumb2_en = cursor.getString(cursor.getColumnIndex("breadcrumb2_en"));
		String breadcrumb3_en = cursor.getString(cursor.getColumnIndex("breadcrumb3_en"));
		Integer lifte_gesamt, offene_lifte, schneehoehe_tal, schneehoehe_berg;
		Float pisten_km_gesamt, befahrbare_pisten_km;
		Boolean region_offen;
		
		// Numbers are read as strings so that SQL NULL stays null instead of reading as 0. A
		// non-numeric string would throw NumberFormatException.
		String tmp = cursor.getString(cursor.getColumnIndex("lifte_gesamt"));
		lifte_gesamt = tmp != null ? Integer.parseInt(tmp) : null;
		tmp = cursor.getString(cursor.getColumnIndex("offene_lifte"));
		offene_lifte = tmp != null ? Integer.parseInt(tmp) : null;
		tmp = cursor.getString(cursor.getColumnIndex("schneehoehe_tal"));
		schneehoehe_tal = tmp != null ? Integer.parseInt(tmp) : null;
		tmp = cursor.getString(cursor.getColumnIndex("schneehoehe_berg"));
		schneehoehe_berg = tmp != null ? Integer.parseInt(tmp) : null;
		tmp = cursor.getString(cursor.getColumnIndex("pisten_km_gesamt"));
		pisten_km_gesamt = tmp != null ? Float.parseFloat(tmp) : null;
		tmp = cursor.getString(cursor.getColumnIndex("befahrbare_pisten_km"));
		befahrbare_pisten_km = tmp != null ? Float.parseFloat(tmp) : null;
		tmp = cursor.getString(cursor.getColumnIndex("region_offen"));
		// Tri-state: null when the column is missing, true only for the string "1", and false for
		// any other value such as "0".
		region_offen = tmp != null ? "1".equals(tmp) : null;
		
	    String regionName = LanguageHelper.getLocalizedString(name, name_en);
	    List<String> breadcrumbs = new ArrayList<String>();
        
	    // Only non-null localized breadcrumbs are kept, so the list holds 0 to 3 entries in the
	    // order 1, 2, 3.
	    tmp = LanguageHelper.getLocalizedString(breadcrumb1, breadcrumb1_en);
        if(tmp != null)  breadcrumbs.add(tmp);
        tmp = LanguageHelper.getLocalizedString(breadcrumb2, breadcrumb2_en);
        if(tmp != null)	breadcrumbs.add(tmp);
        tmp = LanguageHelper.getLocalizedString(breadcrumb3, breadcrumb3_en);
        if(tmp != null) breadcrumbs.add(tmp);
		
        TextView nameTextView = ((TextView) view.findViewById(R.id.regionsname));
        TextView snowheightTextView = (TextView)view.findViewById(R.id.regionsSnowheight);
        TextView slopelengthTextView = (TextView) view.findViewById(R.id.regionsslopelength);
        TextView elevatorTextView = (TextView)view.findViewById(R.id.regionselevatorcount);
        RotatingTextView lblBreadcrumb = (RotatingTextView) view.findViewById(R.id.regionsbreadcrum);
        
        lblBreadcrumb.setSingleLine(true);
        lblBreadcrumb.setEllipsize(TextUtils.TruncateAt.START);
        lblBreadcrumb.setTexts(breadcrumbs);
        // Only labels that rotate through two or more texts are tracked. contains stops a recycled
        // row view from being added twice when it is rebound.
        if(breadcrumbs != null && breadcrumbs.size() > 1 && !bcViews.contains(lblBreadcrumb))  bcViews.add(lblBreadcrumb);
        nameTextView.setText(regionName);

        String shText=LanguageHelper.getLocalizedString(R.string.list_snowheight);
        // §1 takes the mountain depth and §2 the valley depth, and a null shows as "-". For
        // example, berg 120 and tal null give the template with the formatted 120 and "-". § is
        // not a regex metacharacter, so replaceAll matches it literally.
        if(schneehoehe_berg != null) shText = shText.replaceAll("§1", FormatHelper.formatNumber(schneehoehe_berg,0,0));
        else  shText = shText.replaceAll("§1", "-");
        if(schneehoehe_tal != null) shText = shText.replaceAll("§2", FormatHelper.formatNumber(schneehoehe_tal,0,0));
        else  shText = shText.replaceAll("§2", "-");
        snowheightTextView.setText(shText);
        
        
        // Unlike snow height, null slope and lift values go straight to FormatHelper.formatNumber,
        // with 1,1 for kilometres and 0,0 for lift counts.
        slopelengthTextView.setText(LanguageHelper.getLocalizedString(R.string.list_pist_of_km_open)
        								.replaceAll("§1", FormatHelper.formatNumber(befahrbare_pisten_km, 1,1))
        								.replaceAll("§2", FormatHelper.formatNumber(pisten_km_gesamt, 1,1)));
        
        elevatorTextView.setText(LanguageHelper.getLocalizedString(R.string.list_lifts_of_open)
        									.replaceAll("§1",FormatHelper.formatNumber(offene_lifte, 0,0))
        									.replaceAll("§2",FormatHelper.formatNumber(lifte_gesamt, 0,0)));
        // While the list data is not synchronized, the open status is forced to null, so
        // setStatusIcon gets neither open nor closed.
        if(DataProvider.getInstance().listIsSynchronized == false) region_offen=null;
        SkiresortDetailHeaderHelper.setStatusIcon(view,  region_offen, true);
	}

	/**
	 * Stops every tracked rotating label. The list is not cleared, so later binds only add views
	 * that are not already in it.
	 */
	public void stopTimers()
	{
		for(RotatingTextView rtv : bcViews)
			rtv.stop();
	}
    
}
