/*
 * Renders a resort's snow report as a list of key and value rows under the shared detail header.
 * onCreateView resolves the resort from the constructor, setResort or the host
 * SkiresortDetailActivity. It inflates the layout at full screen width, then calls
 * fillSnowReportHeader and fillFragment, both of which read the view field it has just set.
 * fillFragment appends rows to one LinearLayout in a fixed order. Most sections appear only when
 * their Resort fields are present, while the snow block, the source and the closing divider always
 * appear. onDestroyView stops the rotating breadcrumb in the header.
 */
package de.lornelor.skiresort.view.detail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.RotatingTextView;

/**
 * Zeigt den Schneebericht an
 *
 */
public class SkiresortDetailFragmentSnowReport extends Fragment {

    /**
     * Set by onCreateView and read by both fill methods and onDestroyView, so none of them may run
     * before onCreateView.
     */
    private View view;

    /**
     * Null unless given through the constructor or setResort; onCreateView then takes it from the
     * host activity, which must be a SkiresortDetailActivity or the cast throws.
     */
    public Resort resort = null;

    public SkiresortDetailFragmentSnowReport() {

    }

    public SkiresortDetailFragmentSnowReport(Resort r) {
        setResort(r);
    }

    public void setResort(Resort r) {
        resort = r;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(this.resort == null) {
            resort = ((SkiresortDetailActivity) getActivity()).getResort();
        }

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent passed, the root's XML layout params are dropped, so width and height are
        // set on the following lines instead.
        view = vi.inflate(R.layout.activity_skiresort_detail_snowreport, null, false);

        int width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));

        // Both fill methods need view and resort assigned above; the header method writes the
        // header labels, fillFragment the content container.
        fillSnowReportHeader();
        fillFragment();

        return view;
    }

    private void fillSnowReportHeader() {
        // Default-Header and breadcrumb
        SkiresortDetailHeaderHelper.fillDefaultHeader(view, resort, LanguageHelper.getLocalizedString(R.string.detail_fragment_title_snowreport));

        // Both labels sit in the header part of the layout; the date line is the localized prefix,
        // one space, then FormatHelper.formatDate of letzte_aktualisierung.
        TextView lblLastActualisation = (TextView)view.findViewById(R.id.lblDetailHeaderLastActualisationValue);
        TextView lblStatus = (TextView)view.findViewById(R.id.lblDetailHeaderStatusValue);

        // Last actualisation
        lblLastActualisation.setText(LanguageHelper.getLocalizedString(R.string.snow_report_last_actualised_on) + " " + FormatHelper.formatDate(resort.letzte_aktualisierung));

        // Open | Closed
        if (resort.region_offen != null) {
            // region_offen is a Boolean with three states: true gives the open text in green,
            // false the closed text in red, and null the unknown text with the label's color left
            // as the layout set it.
            if (resort.region_offen) {
                lblStatus.setText(R.string.snow_report_status_open);
                lblStatus.setTextColor(getResources().getColor(R.color.status_green));
            } else {
                lblStatus.setText(R.string.snow_report_status_closed);
                lblStatus.setTextColor(getResources().getColor(R.color.status_red));
            }
        } else {
            lblStatus.setText(R.string.snow_report_status_unknown);
        }
    }

    private void fillFragment() {
        // Do not touch those values (!!)
        int leftRightMargin = 0;
        // Key rows get no indent and a top gap of topMarginKey; value rows are indented by
        // leftMarginValue with the smaller topMarginValue gap, so each value sits under its
        // heading, and no row gets a bottom margin.
        int leftMarginValue = 40;
        int topMarginKey = 10;
        int topMarginValue = 2;
        // Shown for each snow value that is null, e.g. a missing valley depth reads "...: - cm"
        // because the unit is still appended.
        String emptyValueString = "-";

        // Every row below is appended to this container in code order, so the order of the blocks
        // is the order on screen.
        LinearLayout reportContent = (LinearLayout) view.findViewById(R.id.detailSnowreportContent);
        TextView tv;
        String val;

        // Season
        val = ResortHelper.getSeasonStringForResort(resort);
        // The season row is added only when a season string exists; a null result leaves it out
        // entirely.
        if (val != null) {
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_season) + ": " + ResortHelper.getSeasonStringForResort(resort), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);
        }

        // Snow information
        tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_snow_information), reportContent, true);
        // The snow information heading and its four value rows are always shown, with the
        // placeholder standing in for missing data.
        ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

        val = emptyValueString;
        if (resort.schneehoehe_tal != null) {
            val = Integer.toString(resort.schneehoehe_tal);
        }
        tv = ActivityHelper.addValueRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_snow_information_depth_valley) + ": " + val + " cm", reportContent);
        ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);

        val = emptyValueString;
        if (resort.schneehoehe_berg != null) {
            val = Integer.toString(resort.schneehoehe_berg);
        }
        tv = ActivityHelper.addValueRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_snow_information_depth_mountain) + ": " + val + " cm", reportContent);
        ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);

        val = emptyValueString;
        if (resort.schneequalitaet != null) {
            // Snow quality goes through LanguageHelper.getLocalizedString rather than being
            // printed as stored, unlike the depths, which are plain integers.
            val = LanguageHelper.getLocalizedString(resort.schneequalitaet);
        }
        tv = ActivityHelper.addValueRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_snow_information_quality) + ": " + val, reportContent);
        ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);

        val = emptyValueString;
        if (resort.letzter_schneefall != null) {
            val = FormatHelper.formatDate(resort.letzter_schneefall);
        }
        tv = ActivityHelper.addValueRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_snow_information_last_snowfall) + ": " + val, reportContent);
        ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);

        // Pisten
        if(resort.pisten_km_gesamt != null) {
            // Three cases pick the template: both figures known gives "open of total" with §1 and
            // §2, only the total gives the overall template, only the open km gives the open
            // template, e.g. 12.5 open of 40 fills §1 with the formatted 12.5 and §2 with the
            // formatted 40.
            if(resort.befahrbare_pisten_km != null) {
                val = LanguageHelper.getLocalizedString(R.string.snow_report_of_km_open).replaceAll("§1", FormatHelper.formatNumber(resort.befahrbare_pisten_km, 1, 1)).replaceAll("§2", FormatHelper.formatNumber(resort.pisten_km_gesamt, 1, 1));
            } else {
                val = LanguageHelper.getLocalizedString(R.string.snow_report_km_overall).replaceAll("§1", FormatHelper.formatNumber(resort.pisten_km_gesamt, 1, 1));
            }
        } else if(resort.befahrbare_pisten_km != null) {
            val = LanguageHelper.getLocalizedString(R.string.snow_report_km_pists_open).replaceAll("§1", FormatHelper.formatNumber(resort.befahrbare_pisten_km, 1, 1));
        } else {
            val = null;
        }
        // val is null only when neither km figure is known; then neither heading nor value row is
        // added.
        if(val != null) {
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_pists), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Lifte
        if(resort.lifte_gesamt != null) {
            // Same three-case scheme as the pistes, but counts are formatted with 0, 0 instead of
            // 1, 1, e.g. 8 open of 20 lifts fills §1 with 8 and §2 with 20.
            if(resort.offene_lifte != null) {
                val = LanguageHelper.getLocalizedString(R.string.snow_report_lifts_of_open).replaceAll("§1", FormatHelper.formatNumber(resort.offene_lifte, 0, 0)).replaceAll("§2", FormatHelper.formatNumber(resort.lifte_gesamt, 0, 0));
            } else {
                val = LanguageHelper.getLocalizedString(R.string.snow_report_lifts_overall).replaceAll("§1", FormatHelper.formatNumber(resort.lifte_gesamt, 0, 0));
            }
        } else if(resort.offene_lifte != null) {
            val = LanguageHelper.getLocalizedString(R.string.snow_report_lifts_open).replaceAll("§1", FormatHelper.formatNumber(resort.offene_lifte, 0, 0));
        } else {
            val = null;
        }
        if(val != null) {
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_lifts), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Förderbänder
        if(resort.offene_foerderbaender != null) {
            // Conveyor belts have no total; the row is the open count, a space and the localized
            // "open" word.
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_foerderbaender), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            tv = ActivityHelper.addValueRow(getActivity(), Integer.toString(resort.offene_foerderbaender) + " " + LanguageHelper.getLocalizedString(R.string.snow_report_open), reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Talabfahrt
        if(resort.talabfahrt_vorhanden != null) {
            // A known flag picks the text: true shows the localized condition of the valley run,
            // false the "not available" text; a null flag hides the whole section.
            if(resort.talabfahrt_vorhanden) {
                val = LanguageHelper.getLocalizedString(resort.zustand_talabfahrt);
            } else {
                val = LanguageHelper.getLocalizedString(R.string.snow_report_not_available);
            }
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_valley_run), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Anmerkungen
        if(LanguageHelper.getNotes(resort) != null) {
            // The section appears only when getNotes returned non-null above; the value row shows
            // that same notes text.
            val = LanguageHelper.getNotes(resort);
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_notes), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Funpark
        val = null;
        // val was reset to null just above because the half-pipe block reads it: after this block
        // val is non-null exactly when the fun park row was added.
        if(resort.funpark_vorhanden != null && resort.funpark_vorhanden) {
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_parks), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            val = LanguageHelper.getLocalizedString(R.string.snow_report_funpark) + " " + LanguageHelper.getLocalizedString(resort.zustand_funpark);
            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Half-Pipe
        if(resort.halfpipe_vorhanden != null && resort.halfpipe_vorhanden) {
            // Adds the shared parks heading only if the fun park block did not, e.g. fun park and
            // half-pipe both true give one heading with two value rows, while half-pipe alone
            // gives one heading and one row.
            if(val == null) {
                tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_parks), reportContent, true);
                ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);
            }

            val = LanguageHelper.getLocalizedString(R.string.snow_report_halfpipe) + " " + LanguageHelper.getLocalizedString(resort.zustand_halfpipe);
            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Night-ski
        if(resort.nachtski != null && resort.nachtski) {
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_night_ski), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            // A non-empty closing time fills §1 of the "until" template; a null or empty one falls
            // back to the localized nachtski_text.
            if(resort.nachtski_bis_uhrzeit != null && resort.nachtski_bis_uhrzeit.length() > 0) {
                val = LanguageHelper.getLocalizedString(R.string.snow_report_night_ski_until).replaceAll("§1", resort.nachtski_bis_uhrzeit);
            } else {
                val = LanguageHelper.getLocalizedString(resort.nachtski_text);
            }
            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Loipen
        if(resort.loipen_vorhanden != null && resort.loipen_vorhanden) {
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_cross_county_trail), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            // Prepared km come first; "of" and the total follow only when the total is above zero,
            // e.g. 15 and 30 give the formatted 15, "of", the formatted 30 and the "currently
            // prepared" text, while 15 and 0 drop the middle part.
            val = FormatHelper.formatNumber(resort.gespurte_loipen_km, 1, 1);
            if (resort.loipen_km_gesamt > 0) {
                val += " " + LanguageHelper.getLocalizedString(R.string.of) + " " + FormatHelper.formatNumber(resort.loipen_km_gesamt, 1, 1);
            }
            val += " " + LanguageHelper.getLocalizedString(R.string.snow_report_cross_currently_prepared);
            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Rodelbahn
        if (resort.rodelbahn_vorhanden != null && resort.rodelbahn_vorhanden) {
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_resort_toboggan), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            // Toboggan run and winter hiking rows share one pattern: the formatted open km, the
            // literal " km " and the localized "open".
            val = FormatHelper.formatNumber(resort.rodelbahn_offen_in_km, 1, 1) + " km " + LanguageHelper.getLocalizedString(R.string.offen);
            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Winterwanderwege
        if (resort.winterwanderwege_vorhanden != null && resort.winterwanderwege_vorhanden) {
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_resort_hiking), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            val = FormatHelper.formatNumber(resort.winterwanderwege_offen_in_km, 1, 1) + " km " + LanguageHelper.getLocalizedString(R.string.offen);
            tv = ActivityHelper.addValueRow(getActivity(), val, reportContent);
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Phone number
        if (resort.snowphone != null && resort.snowphone.length() > 0) {
            // Shown only for a non-null, non-empty snow phone number; the value row becomes
            // tappable.
            tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_resort_phone), reportContent, true);
            ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

            // Copied into a final local so the anonymous click listener can capture it.
            final String telVal = resort.snowphone;
            tv = ActivityHelper.addValueRow(getActivity(), telVal, reportContent);
            tv.setTextColor(getResources().getColor(R.color.skiresort_blue));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception while building or starting the dial intent, such as no app
                    // handling it, is caught and ignored, so the tap then does nothing.
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself.
                        Uri number = Uri.parse("tel:" + telVal);
                        Intent dial = new Intent(Intent.ACTION_DIAL, number);
                        startActivity(dial);
                    } catch (Exception e) {

                    }
                }
            });
            ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);
        }

        // Source
        tv = ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.snow_report_source), reportContent, true);
        ActivityHelper.setMargin(tv, leftRightMargin, topMarginKey, leftRightMargin, 0);

        tv = ActivityHelper.addValueRow(getActivity(), "Mountain Data Example AG", reportContent);
        // After the fixed source row come a divider with a top gap of 10 and a one-space value row
        // that pads the end of the list.
        ActivityHelper.setMargin(tv, leftMarginValue, topMarginValue, leftRightMargin, 0);

        // Bottom divider
        ActivityHelper.setMargin(ActivityHelper.addDividerRow(getActivity(), reportContent), leftRightMargin, 10, leftRightMargin, 0);

        // Empty spacer row
        ActivityHelper.addValueRow(getActivity(), " ", reportContent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the view kept from onCreateView to stop the breadcrumb label's rotation when the
        // view is torn down.
        RotatingTextView lblBreadcrumb = (RotatingTextView)view.findViewById(R.id.lblDetailHeaderBreadcrumb);
        lblBreadcrumb.stop();
    }
}
