/*
 * Lists resorts chosen by id as rows showing name, places, rotating breadcrumbs, slope length,
 * lift count, altitude range and an open-status icon. createCursorForSortfield runs a raw SQL
 * select over the resort table and swaps in the resulting cursor. The constructor calls it first,
 * and later calls can re-sort the list. CursorAdapter then calls newView and bindView for each
 * row, and these read the selected columns by name. bindView also collects rotating breadcrumb
 * labels in bcViews so that stopTimers can stop them all.
 */
package de.lornelor.skiresort.view.hierarchical;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

class HierachrchicalItemAdapterAll extends CursorAdapter {
    /**
     * Ids of the resorts to list; they feed the SQL IN clause, so only rows whose region_id is in
     * this list appear.
     */
    List<Integer> resortIds;
    /**
     * Filled by bindView. A label is appended the first time it is bound with two or more
     * breadcrumbs, so each view appears once.
     */
    List<RotatingTextView> bcViews = new ArrayList<RotatingTextView>();

    /**
     * Starts with no cursor and registers for content changes, then loads rows sorted ascending by
     * sortIndex in German or by sortIndex_en in any other language.
     */
    HierachrchicalItemAdapterAll(Context context, List<Integer> values) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.resortIds  = values;
        createCursorForSortfield(LanguageHelper.language == LanguageHelper.Language.GERMAN ? "sortIndex" :"sortIndex_en", true);
    }

    /**
     * Orders by sortField in the given direction, then by the current language's sort index to
     * break ties; for example ("hoehemax", false) in German gives the order clause "hoehemax desc
     * , sortIndex". sortField is inserted into the SQL text unchanged, so it must be a column or
     * expression of the resort table.
     */
    public void createCursorForSortfield(String sortField, boolean asc) {
        Cursor cursor = null;
        try {
            Dao<Resort, Integer> resortDao = DataProvider.getHelper().getDao(Resort.class);
            QueryBuilder<Resort, Integer> qb = resortDao.queryBuilder();
            // bindView looks these names up, so the two lists must match; region_id is also
            // aliased to _id because CursorAdapter requires a column with that name.
            String selectStatement =
                    "region_name, " +
                            "region_name_en," +
                            "orte_de," +
                            "orte_en," +
                            "region_id," +
                            "breadcrumb1," +
                            "breadcrumb2," +
                            "breadcrumb3," +
                            "breadcrumb1_en," +
                            "breadcrumb2_en," +
                            "breadcrumb3_en," +
                            "lifte_gesamt," +
                            "pisten_km_gesamt," +
                            "hoehemin," +
                            "hoehemax," +
                            "region_offen, " +
                            "region_id as _id ";

            qb.selectRaw(selectStatement);
            qb.where().in("region_id", resortIds);
            qb.orderByRaw(sortField + (asc ? " asc " : " desc ") +
                    ", " + (LanguageHelper.language == LanguageHelper.Language.GERMAN ? "sortIndex" : "sortIndex_en")
            );

            final PreparedQuery<Resort> dbQuery = qb.prepare();

            final DatabaseConnection dbCon = DataProvider.getHelper().getConnectionSource().getReadOnlyConnection();
            // Compiled as a raw select on a read-only connection, so the Android cursor itself
            // backs the adapter instead of mapped Resort objects.
            final AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT_RAW);
            cursor = compiledStatement.getCursor();
            cursor.moveToFirst();

        } catch (SQLException e) {
            // An SQLException leaves cursor null, so the adapter is switched to no cursor and the
            // list shows nothing.
            e.printStackTrace();
        }
        // changeCursor closes the previous cursor.
        super.changeCursor(cursor);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.hierarchical_areasearchdetailall_item, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // getColumnIndex returns -1 for any name missing from the select list in
        // createCursorForSortfield.
        String name = cursor.getString(cursor.getColumnIndex("region_name"));
        String name_en = cursor.getString(cursor.getColumnIndex("region_name_en"));
        String orte_de = cursor.getString(cursor.getColumnIndex("orte_de"));
        String orte_en = cursor.getString(cursor.getColumnIndex("orte_en"));

        String breadcrumb1= cursor.getString(cursor.getColumnIndex("breadcrumb1"));
        String breadcrumb2= cursor.getString(cursor.getColumnIndex("breadcrumb2"));
        String breadcrumb3= cursor.getString(cursor.getColumnIndex("breadcrumb3"));

        String breadcrumb1_en= cursor.getString(cursor.getColumnIndex("breadcrumb1_en"));
        String breadcrumb2_en= cursor.getString(cursor.getColumnIndex("breadcrumb2_en"));
        String breadcrumb3_en= cursor.getString(cursor.getColumnIndex("breadcrumb3_en"));

        // Numeric columns are read as strings so that a SQL NULL comes back as null and its field
        // can be left blank; a non-integer string would make parseInt throw.
        String tmp = cursor.getString(cursor.getColumnIndex("lifte_gesamt"));
        Integer lifte_gesamt = null;
        if(tmp != null){
            lifte_gesamt = Integer.parseInt(tmp);
        }
        // These two are read directly as int, and any value of 0 or below hides the altitude text
        // further down.
        int hoehemin = cursor.getInt(cursor.getColumnIndex("hoehemin"));
        int hoehemax = cursor.getInt(cursor.getColumnIndex("hoehemax"));

        tmp = cursor.getString(cursor.getColumnIndex("pisten_km_gesamt"));
        Float pisten_km_gesamt = null;
        if(tmp != null){
            pisten_km_gesamt = Float.parseFloat(tmp);
        }

        // "1" means open, any other text means closed, and null means unknown.
        tmp = cursor.getString(cursor.getColumnIndex("region_offen"));
        Boolean region_offen = null;
        if(tmp != null){
            region_offen = "1".equals(tmp);
        }


        String regionName = LanguageHelper.getLocalizedString(name, name_en);
        String orte = LanguageHelper.getLocalizedString(orte_de, orte_en);
        // Each localized breadcrumb is added only if it is not null, giving 0 to 3 entries in
        // order; for example, with breadcrumb1 and breadcrumb2 set and breadcrumb3 null, the label
        // rotates through two texts.
        ArrayList<String> breadcrumbs = new ArrayList<String>();
        tmp = LanguageHelper.getLocalizedString(breadcrumb1, breadcrumb1_en);
        if(tmp != null){
            breadcrumbs.add(tmp);
        }
        tmp =LanguageHelper.getLocalizedString(breadcrumb2, breadcrumb2_en);
        if(tmp != null){
            breadcrumbs.add(tmp);
        }
        tmp = LanguageHelper.getLocalizedString(breadcrumb3, breadcrumb3_en);
        if(tmp != null){
            breadcrumbs.add(tmp);
        }

        TextView nameTextView = (TextView) view.findViewById(R.id.regionsname);
        TextView locationTextView = (TextView) view.findViewById(R.id.regionslocation);
        TextView slopeTextView = (TextView) view.findViewById(R.id.regionsslope);
        TextView elevatorTextView = (TextView) view.findViewById(R.id.regionselevator);
        TextView altitudeTextView = (TextView) view.findViewById(R.id.regionsaltitude);
        RotatingTextView lblBreadcrumb = (RotatingTextView) view.findViewById(R.id.regionsbreadcrum);
        lblBreadcrumb.setSingleLine(true);
        lblBreadcrumb.setEllipsize(TextUtils.TruncateAt.START);
        List<String> bcTexts = breadcrumbs;
        lblBreadcrumb.setTexts(bcTexts);
        if(bcTexts != null && bcTexts.size() > 1 && !bcViews.contains(lblBreadcrumb)){
            bcViews.add(lblBreadcrumb);
        }


        nameTextView.setText(regionName);
        locationTextView.setText(orte);

        if(pisten_km_gesamt != null){
            // The §1 placeholder in the localized template is replaced by the slope length. A null
            // length clears the text, so a recycled row does not keep an old value.
            slopeTextView.setText(LanguageHelper.getLocalizedString(R.string.report_pists_list).replaceAll("§1", FormatHelper.formatNumber(pisten_km_gesamt.floatValue(), 1, 1)));
        }else{
            slopeTextView.setText(null);
        }

        if (lifte_gesamt == null || lifte_gesamt <= 0) {
            elevatorTextView.setText(null);
        } else {
            elevatorTextView.setText(LanguageHelper.getLocalizedString(R.string.report_lifte).replaceAll("§1", FormatHelper.formatNumber(lifte_gesamt.intValue(), 1, 0)));
        }


        if (hoehemin <= 0 || hoehemax <= 0) {
            altitudeTextView.setText(null);
        } else {
            // The placeholder becomes the two formatted heights joined by a hyphen; for example,
            // 800 and 2100 give formatted 800, "-", then formatted 2100.
            altitudeTextView.setText(LanguageHelper.getLocalizedString(R.string.report_hight_min_max)
                    .replaceAll("§1", FormatHelper.formatNumber(hoehemin, 1, 0) + "-" + FormatHelper.formatNumber(hoehemax, 1, 0)));
        }

        // While the list is not synchronized, the stored open flag is ignored and null is passed,
        // the same value used for an unknown flag.
        if (DataProvider.getInstance().listIsSynchronized == false) {
            region_offen = null;
        }
        SkiresortDetailHeaderHelper.setStatusIcon(view, region_offen, true);

    }

    /**
     * Calls stop on every collected label; bcViews is not cleared, so the labels stay referenced
     * afterwards.
     */
    public void stopTimers(){
        for (RotatingTextView rtv:bcViews){
            rtv.stop();
        }
    }

}
