/*
 * Binds an array of Einstiegspunkt results to list rows built from cell_areasearch_result. For
 * each row it looks up the matching Resort through DataProvider to build a rotating breadcrumb. It
 * then fills the row with the area name and a distance-plus-entry-point label, and gives all three
 * labels the same text colour. Rows handed back by the list are reused rather than inflated again.
 */
package de.lornelor.skiresort.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Einstiegspunkt;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.providers.DataProvider;
import de.lornelor.skiresort.view.common.RotatingTextView;

import java.sql.SQLException;

public class AreaSearchAdapter extends ArrayAdapter<Einstiegspunkt> {

    private Context context = null;
    /**
     * The same array given to the superclass; getView indexes it directly by position.
     */
    private Einstiegspunkt[] values;

    public AreaSearchAdapter() {
        super(null,0);
    }

    public AreaSearchAdapter(Context context, Einstiegspunkt[] values) {
        super(context, R.layout.cell_areasearch_result, values);
        this.context = context;
        this.values = values;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A non-null convertView is a recycled row, so it is only inflated when there is none.
        // attachToRoot false lets the list itself add the row to parent.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.cell_areasearch_result, parent, false);
        }

        Einstiegspunkt ep = values[position];

        Resort r = null;
        try {
            // If the lookup throws, r stays null and getBreadcrumbs is called with null.
            r = DataProvider.getInstance().getResortById(ep.region_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        TextView lblName = (TextView) rowView.findViewById(R.id.lblAreaSearchResortName);
        TextView lblEinstiegspunkt = (TextView) rowView.findViewById(R.id.lblEinstiegspunkt);
        RotatingTextView lblBreadcrumb = (RotatingTextView) rowView.findViewById(R.id.lblBreadcrumb);


        // set breadcrumb
        lblBreadcrumb.setSingleLine(true);
        // Truncating at the start keeps the end of the breadcrumb visible when it does not fit on
        // one line.
        lblBreadcrumb.setEllipsize(TextUtils.TruncateAt.START);
        lblBreadcrumb.setTexts(LanguageHelper.getBreadcrumbs(r));

        // set resort names
        lblName.setText(LanguageHelper.getSkigebietsName(ep));


        String s = "";
        try {
            // For a distance of 3.14159 this gives "3.1 km (name)". If this format throws, the
            // fallback shows only " (name)" with a leading space and no distance.
            s = String.format("%.1f km (%s)", ep.distance, LanguageHelper.getEinstiegspunktName(ep));
       } catch (Exception e) {
            s = String.format(" (%s)", LanguageHelper.getEinstiegspunktName(ep));
        }
        lblEinstiegspunkt.setText(s);

        // Set on every bind, so reused rows get the colour as well.
        int color = SkiresortApplication.getAppContext().getResources().getColor(R.color.result_list_textcolor);
        lblName.setTextColor(color);
        lblBreadcrumb.setTextColor(color);
        lblEinstiegspunkt.setTextColor(color);

        return rowView;
    }
}
