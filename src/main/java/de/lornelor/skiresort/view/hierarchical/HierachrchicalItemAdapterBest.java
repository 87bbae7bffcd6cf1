/*
 * Lists resorts chosen by id as rows showing name, places, rotating breadcrumbs, a test score as
 * text and as stars, and an open-status icon. createCursorForSortfield runs a raw SQL select over
 * the resort table and swaps the adapter's cursor; the constructor calls it first with the score
 * descending. bindView then reads the selected columns by name for each row. bcViews gathers
 * breadcrumb labels that have several texts so that stopTimers can stop them.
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
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.RatingStarsImageView;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.detail.SkiresortDetailHeaderHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HierachrchicalItemAdapterBest extends CursorAdapter {
    List<Integer> resortIds;
    /**
     * Rotating breadcrumb labels bound with at least two texts, each held once, kept for
     * stopTimers.
     */
    List<RotatingTextView> bcViews = new ArrayList<RotatingTextView>();

    /**
     * Begins with no cursor, then loads rows sorted by test_ges descending so the best-scored
     * resorts come first.
     */
    HierachrchicalItemAdapterBest(Context context, List<Integer> values) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.resortIds  = values;
        createCursorForSortfield("test_ges", false);
    }

    /**
     * Orders by sortField in the given direction, then by the current language's sort index; for
     * example ("test_ges", false) in English gives "test_ges desc , sortIndex_en". sortField goes
     * into the SQL text unchanged.
     */
    public void createCursorForSortfield(String sortField, boolean asc) {


        Cursor cursor = null;
        try {
            Dao<Resort, Integer> resortDao = DataProvider.getHelper().getDao(Resort.class);
            QueryBuilder<Resort, Integer> qb = resortDao.queryBuilder();
            // Only these columns exist in the cursor that bindView reads; region_id is repeated as
            // _id because CursorAdapter needs a column with that name.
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
                            "test_ges, " +
                            "region_offen, " +
                            "region_id as _id ";


            qb.selectRaw(selectStatement);
            qb.where().in("region_id", resortIds);
            qb.orderByRaw(sortField +(asc ? " asc " : " desc ")+
                    ", " + (LanguageHelper.language == LanguageHelper.Language.GERMAN ? "sortIndex" : "sortIndex_en")
            );

            final PreparedQuery<Resort> dbQuery = qb.prepare();

            final DatabaseConnection dbCon = DataProvider.getHelper().getConnectionSource().getReadOnlyConnection();
            // A raw select on a read-only connection, so the Android cursor itself backs the
            // adapter.
            final AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) dbQuery.compile(dbCon, StatementBuilder.StatementType.SELECT_RAW);
            cursor = compiledStatement.getCursor();
            cursor.moveToFirst();

        } catch (SQLException e) {
            // An SQLException leaves cursor null, so the adapter gets no cursor and the list is
            // empty.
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
                R.layout.hierarchical_areasearchdetailbest_item, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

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

        // Read as a string so that SQL NULL stays null instead of becoming 0.
        String tmp = cursor.getString(cursor.getColumnIndex("test_ges"));
        Float test_ges = null;
        if(tmp != null){
            test_ges = Float.parseFloat(tmp);
        }

        tmp = cursor.getString(cursor.getColumnIndex("region_offen"));
        Boolean region_offen = null;
        if(tmp != null){
            // "1" means open, any other text means closed, and null means unknown.
            region_offen = "1".equals(tmp);
        }


        String regionName = LanguageHelper.getLocalizedString(name, name_en);
        String orte = LanguageHelper.getLocalizedString(orte_de, orte_en);
        // Null breadcrumbs are skipped, so the label receives 0 to 3 texts in order.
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
        TextView bewertungTextView = (TextView) view.findViewById(R.id.regionsstars);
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
        // The text is the localized prefix, the score as Float prints it (for example 4.5 prints
        // as "4.5"), and the localized suffix, joined by spaces.
        bewertungTextView.setText(LanguageHelper.getLocalizedString(R.string.sternchen_gesmat_klein) + " " + test_ges + " " + LanguageHelper.getLocalizedString(R.string.sternechen_5sterne));

        RatingStarsImageView rating = (RatingStarsImageView) view.findViewById(R.id.imgDetailTestreportHeaderRating);
        // The same score drives the star image.
        rating.setScore(test_ges);

        // An unsynchronized list passes null for the open flag, as if it were unknown.
        if (DataProvider.getInstance().listIsSynchronized == false) {
            region_offen = null;
        }
        SkiresortDetailHeaderHelper.setStatusIcon(view, region_offen, true);

    }

    /**
     * Stops each collected label; bcViews is kept, so later bindings add to the same list.
     */
    public void stopTimers(){
        for (RotatingTextView rtv:bcViews){
            rtv.stop();
        }
    }

}
