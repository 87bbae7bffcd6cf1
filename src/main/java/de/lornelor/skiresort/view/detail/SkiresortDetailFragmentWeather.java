/*
 * Shows a resort's weather forecast as a row of up to five day tabs above a ViewFlipper that holds
 * one day's detail page. onCreateView fills the tabs from resort.wetterdaten, parses the
 * resort.wetterdata JSON into a list of maps and selects the first day. Tapping a tab calls
 * selectDay, which moves the highlight and asks showDay for the zero-based page. showDay builds
 * each page once through fillDayFragment, caches it and slides it in, and the end listener on
 * animInNext then drops the old page. The flags changingDay and initialized decide when tab taps
 * are accepted.
 */
package de.lornelor.skiresort.view.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.internal.StringMap;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.model.Wetter;
import de.lornelor.skiresort.view.common.RotatingTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class SkiresortDetailFragmentWeather extends Fragment {
	/**
	 * Set by the constructor or setResort; when it is still null at onCreateView, it is taken from
	 * the hosting SkiresortDetailActivity.
	 */
	public Resort resort = null;

	/**
	 * Gson parses into a raw ArrayList, so each JSON object arrives as Gson's string-keyed map,
	 * with JSON numbers as Double and JSON strings as String; fields that fillDayFragment casts to
	 * String must therefore be JSON strings.
	 */
	private List<StringMap<?>> wetterDataArray;
	private View view;
	/**
	 * One-based number of the highlighted tab. The values 0 at start and -1 after onDetach match
	 * no header layout, so selectDay has nothing to un-highlight and treats any day as new.
	 */
	private int selectedDay = 0;
	private ViewFlipper dayFlipper;
	/**
	 * Loaded once per fragment instance from the application context; onCreateView attaches to
	 * this animation the listener that finishes a day change.
	 */
	final Animation animInNext  = AnimationUtils.loadAnimation(SkiresortApplication.getAppContext(), R.anim.anim_in);
    final Animation animOutCurr = AnimationUtils.loadAnimation(SkiresortApplication.getAppContext(), R.anim.anim_out);
	/**
	 * True from the start of a slide until animInNext ends; selectDay ignores every request
	 * meanwhile.
	 */
	private boolean changingDay = false;
    
	/**
	 * Day pages keyed by zero-based day index, built once and reused; a page removed from the
	 * flipper stays here with no parent and is re-added the next time its day is shown.
	 */
	private HashMap<Integer, View> initializedDayView = new HashMap<Integer, View>();
	
	/**
	 * Set when the first page becomes the flipper's only child; header taps before that are
	 * ignored.
	 */
	private boolean initialized = false;
	
	// Empty constructor
    public SkiresortDetailFragmentWeather(){
        
    }
    
    /**
     * Passes the resort through setResort; the no-argument constructor leaves resort null for
     * onCreateView to fill from the activity.
     */
    public SkiresortDetailFragmentWeather(Resort resort){
        this.setResort(resort);
    }
    
    public void setResort(Resort resort){
        this.resort = resort;
    }
    
	/**
	 * Shows the page for a zero-based day index, inflating and caching it on first use. When the
	 * flipper is empty the page becomes child 0 and initialized is set; otherwise it is appended
	 * as child 1 and shown with the in and out animations.
	 */
	public void showDay(int dayIndex){
		if(initializedDayView.get(dayIndex) == null){
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dayView = inflater.inflate(R.layout.fragment_detail_weather_day_new, null, false);
			// Indexes wetterDataArray directly, so tab 5 needs at least five parsed entries.
			fillDayFragment(dayIndex, wetterDataArray.get(dayIndex), dayView);
			initializedDayView.put(dayIndex, dayView);
		}
		// A page that is already in the flipper is left alone.
		if(initializedDayView.get(dayIndex).getParent() == null){
			dayFlipper.addView(initializedDayView.get(dayIndex));
			
			if(dayFlipper.getChildCount() == 1){
				dayFlipper.setDisplayedChild(0);
				initialized = true;
			} else {
				// animation
				changingDay = true;
				// changingDay stays true until animInNext ends, so selectDay cannot add a third
				// page while two are present.
				dayFlipper.setInAnimation(animInNext);  
				dayFlipper.setOutAnimation(animOutCurr);
				// Index 1 is the page just added, because the end listener trims the flipper back
				// to one child after each change.
				dayFlipper.setDisplayedChild(1);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On the no-argument constructor path resort is null here, and the hosting activity must
        // then be a SkiresortDetailActivity for this cast to succeed.
        if(resort == null){
            resort = ((SkiresortDetailActivity) getActivity()).getResort();
        }
		
		LayoutInflater inflaterView = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflaterView.inflate(R.layout.activity_skiresort_detail_weather_new, null, false);
		
		// Sets the page to the full screen width in pixels, whatever the container's width.
		int width = getResources().getDisplayMetrics().widthPixels;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);
		
		dayFlipper = (ViewFlipper)view.findViewById(R.id.detailWeatherDayFlipper);
        
        // Must run after view and resort are set, since it looks up header views in view and reads
        // resort.wetterdaten.
        fillWeatherHeader();

		String weatherData = resort.wetterdata;		
		Gson gson = new Gson();
		wetterDataArray = gson.fromJson(weatherData, ArrayList.class);
		
		// Tab 1 maps to page 0; selectedDay is 0 or -1 here, so the day counts as new and showDay
		// puts the first page into the empty flipper, which sets initialized.
		selectDay(1);
		
		// Attached after the first selectDay; the first page goes in without animation, so nothing
		// needs the listener before this point.
		animInNext.setAnimationListener(new Animation.AnimationListener()  
		{  
		            @Override  
		            public void onAnimationEnd(Animation animation)  
		            {
		                // Acts only when a second page was added: it releases changingDay, clears
		                // the animations and removes the outgoing child 0, which stays cached for
		                // reuse.
		                if (dayFlipper.getChildCount() > 1){
		                	changingDay = false;
		                	dayFlipper.setInAnimation(null);  
		                    dayFlipper.setOutAnimation(null);
		        			dayFlipper.removeViewAt(0);
		        		}
		            }  
		            @Override  
		            public void onAnimationRepeat(Animation animation)  
		            {
		            }  
		            @Override  
		            public void onAnimationStart(Animation animation)  
		            {  
		            }  
		});
		
		return view;
	}
	
	
	/**
	 * Fills one inflated day page from its JSON map: the date, mountain (berg) and valley (tal)
	 * heights, wind, new snow, sunshine, five three-hour steps and a night column. Any exception,
	 * such as a missing key, a value that is not a String or an unparsable number, jumps to the
	 * catch, which keeps whatever was already set and writes "Error!" into the date field.
	 */
	private void fillDayFragment(int dayIndex, StringMap<?> dataMap, View dayView) {
		try{
			GregorianCalendar gc = new GregorianCalendar();
			Date datum = null;
			try {  
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");  
				// A date that fails to parse leaves datum null; gc.setTime then throws and the
				// page ends in the catch.
				datum = dateFormat.parse((String) dataMap.get("datum"));
			} catch (ParseException e) {  
				
			}
			gc.setTime(datum);

			String date = FormatHelper.formatWeatherDate(datum);

			((TextView) dayView.findViewById(R.id.detailWeatherValueDay)).setText(date);

			// Tal und Berg Objekt
			StringMap<?> bergValues = (StringMap<?>) dataMap.get("berg");
			// Each day holds separate maps for the mountain and valley station; the mountain map
			// also feeds the shared sunshine and night fields.
			StringMap<?> talValues = (StringMap<?>) dataMap.get("tal");

			// Tal und Berg View
			View bergView = dayView.findViewById(R.id.detailWeatherMountain);
			// Both station sub-views use the same child ids, so each lookup below is scoped to its
			// station's view.
			View talView = dayView.findViewById(R.id.detailWeatherValley);

			((TextView) talView.findViewById(R.id.detailWeatherKeyType)).setText(getString(R.string.weather_valley));
			((TextView) bergView.findViewById(R.id.detailWeatherValueHeight))
					.setText(resort.hoehemax + " m");
			((TextView) talView.findViewById(R.id.detailWeatherValueHeight))
					.setText(resort.hoehemin + " m");

			// Wind
			((TextView) bergView.findViewById(R.id.detailWeatherValueWindAvg))
					.setText("ø " + bergValues.get("mwg_tag") + " km/h" + "\nMax: " + bergValues.get("mw_tag") + " km/h");
			((TextView) talView.findViewById(R.id.detailWeatherValueWindAvg))
					.setText("ø " + talValues.get("mwg_tag") + " km/h" + "\nMax: " + talValues.get("mw_tag") + " km/h");

			// Neuschnee
			((TextView) bergView.findViewById(R.id.detailWeatherValueNewSnow))
					.setText(((int) Float.parseFloat((String) bergValues.get("ns_0_24"))) + " cm");
			((TextView) talView.findViewById(R.id.detailWeatherValueNewSnow))
					.setText(((int) Float.parseFloat((String) talValues.get("ns_0_24"))) + " cm");

			// Sonne
			((TextView) dayView.findViewById(R.id.detailWeatherValueSunperiod))
					.setText(FormatHelper.formatNumber(Float.parseFloat((String) bergValues.get("st")), 1, 1)
							+ " " + LanguageHelper.getLocalizedString(R.string.weather_hour));
			((TextView) dayView.findViewById(R.id.detailWeatherValueSunrise))
					.setText(bergValues.get("su") + " " + LanguageHelper.getLocalizedString(R.string.weather_time_sun) 
							+ "\n" + bergValues.get("sd") + " " + LanguageHelper.getLocalizedString(R.string.weather_time_sun));

			// Schritte

			StringMap<?> bergSchritte = (StringMap<?>) bergValues.get("schritte");
			// Step maps are keyed by the strings "3" to "7"; the loop reads key i + 2 for columns
			// 1 to 5.
			StringMap<?> talSchritte = (StringMap<?>) talValues.get("schritte");


			// Only the hour before the first ':' is used: "07:45" gives 7. A sunrise or sunset hour
			// given as the placeholder "--" counts as 0, so such a day reaches the night check below.
			int uhrzeitErsterSchritt = Integer.parseInt(((String) dataMap.get("es")).split(":")[0]);
			int aufgangStunde = Integer.parseInt(((String) bergValues.get("su")).split(":")[0].replace("--", "0"));
			int untergangStunde = Integer.parseInt(((String) bergValues.get("sd")).split(":")[0].replace("--", "0"));

			int imgViewId;
			int textViewId;
			int drawableResId;

			// Nacht
			textViewId = getResources().getIdentifier("detailWeatherValueTimeNight", "id", getActivity().getPackageName());
			((TextView) dayView.findViewById(textViewId)).setText(LanguageHelper.getLocalizedString(R.string.weather_night));

			// tag is true when sunrise and sunset fall in the same hour, which includes both being
			// "--" (0 == 0); nacht is true only when both are "--".
			boolean tag = (untergangStunde == aufgangStunde);
			boolean nacht = (((String) bergValues.get("su")).split(":")[0].equals("--") && ((String) bergValues.get("sd")).split(":")[0].equals("--"));
			// Columns are three hours apart and start six hours after the first step: with es
			// "05:00" they show 11, 14, 17, 20 and 23.
			for (int i = 1; i < 6; i++) {
				int uhrzeitStunde = uhrzeitErsterSchritt + (i+1) * 3;

				StringMap<?> bergSchritt = (StringMap<?>) bergSchritte.get("" + ((i+1) + 1));
				StringMap<?> talSchritt = (StringMap<?>) talSchritte.get("" + ((i+1) + 1));
				
				// Uhrzeit
				String uhrzeit = String.format("%02d %s", uhrzeitStunde, 
											   LanguageHelper.getLocalizedString(R.string.weather_time_sun));
				// English uses a 12-hour clock: 14 becomes "02 PM", 12 stays "12 PM" and 11 gives
				// "11 AM".
				if(LanguageHelper.language == LanguageHelper.Language.ENGLISH){
					if(uhrzeitErsterSchritt + (i+1) * 3 > 11){
						uhrzeit = String.format("%02d PM", uhrzeitStunde > 12 ? (uhrzeitStunde - 12) : uhrzeitStunde);
					} else {
						uhrzeit = String.format("%02d AM", uhrzeitStunde);
					}
				}
				
				// Column views are found by name, so the day layout must define ids with the
				// suffixes 1 to 5.
				textViewId = getResources().getIdentifier("detailWeatherValueTime" + (i), "id", getActivity().getPackageName());
				((TextView) dayView.findViewById(textViewId)).setText(uhrzeit);

				// Wetterzeichen
				// Berg
				imgViewId = getResources().getIdentifier("detailWeatherImg" + (i), "id", getActivity().getPackageName());
				String prefix = "weather_";
				// An hour after the sunset hour, or at or before the sunrise hour, counts as
				// night: with sunrise 7 and sunset 17, hours 7 and 20 get the night prefix and 11
				// does not. The same prefix is reused for the valley icon below.
				if (untergangStunde < uhrzeitStunde || aufgangStunde >= uhrzeitStunde) {
					// Nacht!
					if (tag && !nacht) {
						// hat aber keinen Nacht-Wetter-String!..
					} else {
						prefix += "night_";
					}
				}

				// The drawable name is the prefix plus the step's weather code; a result of zero
				// or less counts as no drawable, so the icon is cleared and made invisible, which
				// keeps its layout space.
				drawableResId = LanguageHelper.getResId(prefix + bergSchritt.get("w"), getActivity(), R.drawable.class);
				ImageView iv = (ImageView) bergView.findViewById(imgViewId);
				if (drawableResId > 0) {
					iv.setImageDrawable(getResources().getDrawable(drawableResId));
					iv.setVisibility(View.VISIBLE);
				} else {
					iv.setImageResource(0);
					iv.setVisibility(View.INVISIBLE);
				}
				// Temperatur
				textViewId = getResources().getIdentifier("detailWeatherTemp" + (i), "id", getActivity().getPackageName());
				((TextView) bergView.findViewById(textViewId)).setText(bergSchritt.get("t") + " °C");

				// Tal
				// Wetterzeichen
				imgViewId = getResources().getIdentifier("detailWeatherImg" + (i), "id", getActivity().getPackageName());
				drawableResId = LanguageHelper.getResId(prefix + talSchritt.get("w"), getActivity(), R.drawable.class);
				iv = (ImageView) talView.findViewById(imgViewId);
				if (drawableResId > 0) {
					iv.setImageDrawable(getResources().getDrawable(drawableResId));
					iv.setVisibility(View.VISIBLE);
				} else {
					iv.setImageResource(0);
					iv.setVisibility(View.INVISIBLE);
				}

				// Temperatur
				textViewId = getResources().getIdentifier("detailWeatherTemp" + (i), "id", getActivity().getPackageName());
				((TextView) talView.findViewById(textViewId)).setText(talSchritt.get("t") + " °C");

				// Snowfall Border
				textViewId = getResources()
						.getIdentifier("detailWeatherValueSnowFallBorder" + (i), "id", getActivity().getPackageName());
				((TextView) dayView.findViewById(textViewId)).setText(talSchritt.get("sg") + "m");

				// Niederschlagswahrscheinlichkeit
				textViewId = getResources().getIdentifier("detailWeatherValuePrecipitation" + (i), "id", getActivity().getPackageName());
				((TextView) dayView.findViewById(textViewId)).setText(talSchritt.get("nr") + "%");

			}

			// Nacht
			// Berg
			imgViewId = getResources().getIdentifier("detailWeatherImgNight", "id", getActivity().getPackageName());
			String prefix = "weather_";
			// The night column ignores the hour and takes the night prefix unless sunrise and
			// sunset share an hour without both being "--".
			if (tag && !nacht) {
				// hat aber keinen Nacht-Wetter-String!..
			} else {
				prefix += "night_";
			}

			drawableResId = LanguageHelper.getResId(prefix + bergValues.get("w_nacht"), getActivity(), R.drawable.class);
			ImageView iv = (ImageView) bergView.findViewById(imgViewId);
			if (drawableResId > 0) {
				iv.setImageDrawable(getResources().getDrawable(drawableResId));
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(0);
				iv.setVisibility(View.INVISIBLE);
			}
			// Temperatur
			textViewId = getResources().getIdentifier("detailWeatherTempNight", "id", getActivity().getPackageName());
			((TextView) bergView.findViewById(textViewId)).setText(bergValues.get("tmin_nacht") + " °C");

			// Tal
			// Wetterzeichen
			imgViewId = getResources().getIdentifier("detailWeatherImgNight", "id", getActivity().getPackageName());
			drawableResId = LanguageHelper.getResId(prefix + talValues.get("w_nacht"), getActivity(), R.drawable.class);
			iv = (ImageView) talView.findViewById(imgViewId);
			if (drawableResId > 0) {
				iv.setImageDrawable(getResources().getDrawable(drawableResId));
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(0);
				iv.setVisibility(View.INVISIBLE);
			}

			// Temperatur
			textViewId = getResources().getIdentifier("detailWeatherTempNight", "id", getActivity().getPackageName());
			((TextView) talView.findViewById(textViewId)).setText(talValues.get("tmin_nacht") + " °C");

			// Snowfall Border
			textViewId = getResources().getIdentifier("detailWeatherValueSnowFallBorderNight", "id", getActivity().getPackageName());
			((TextView) dayView.findViewById(textViewId)).setText(bergValues.get("sg_nacht") + "m");

			// Niederschlagswahrscheinlichkeit
			textViewId = getResources().getIdentifier("detailWeatherValuePrecipitationNight", "id", getActivity().getPackageName());
			((TextView) dayView.findViewById(textViewId)).setText(bergValues.get("nwahrsch_nacht") + "%");
		}
		catch(Exception ex){
			// The page is still cached and shown by showDay after this, and it keeps its partly
			// filled values.
			Log.d("WETTER", "Fehler beim Aufbauen der Wetter-Seite!", ex);
			TextView dateView = (TextView) dayView.findViewById(R.id.detailWeatherValueDay);
			dateView.setText("Error!");
		}
	}
	
	/**
	 * Maps tab numbers 1 to 5 to their header layout inside myView and returns null for any other
	 * value, which lets selectDay skip the 0 and -1 start states.
	 */
	public LinearLayout getWeatherHeaderLayoutForDay(int day, View myView){
		LinearLayout layout = null;
		switch (day) {
		case 1:
			layout = (LinearLayout) myView.findViewById(R.id.detailWeatherHeaderLayout1);
			break;
		case 2:
			layout = (LinearLayout) myView.findViewById(R.id.detailWeatherHeaderLayout2);
			break;
		case 3:
			layout = (LinearLayout) myView.findViewById(R.id.detailWeatherHeaderLayout3);
			break;
		case 4:
			layout = (LinearLayout) myView.findViewById(R.id.detailWeatherHeaderLayout4);
			break;
		case 5:
			layout = (LinearLayout) myView.findViewById(R.id.detailWeatherHeaderLayout5);
			break;

		default:
			break;
		}
		return layout;
	}

	/**
	 * Fills the common header and up to five day tabs from resort.wetterdaten. Each of the first
	 * five entries gets an icon from its id_w_tag_b code, a short localized weekday name and a
	 * click handler; later entries still advance day but match no case, so they are skipped.
	 */
	private void fillWeatherHeader() {
	    
	    // Header anpassen
        SkiresortDetailHeaderHelper.fillDefaultHeader(view, resort, LanguageHelper.getLocalizedString(R.string.detail_fragment_title_weather));

		int day = 1;
		for(Wetter wetter : resort.wetterdaten){
			//id_w_tag_b
			int value = wetter.id_w_tag_b;
			ImageView imgView = null;
			TextView txtDay = null;
			LinearLayout layDay = null;
			switch(day){
			case 1:
				imgView = (ImageView) view.findViewById(R.id.detailWeatherImageDay1);
				txtDay = (TextView) view.findViewById(R.id.detailWeatherTextDay1);
				layDay = (LinearLayout) view.findViewById(R.id.detailWeatherHeaderLayout1);
				break;
			case 2:
				imgView = (ImageView) view.findViewById(R.id.detailWeatherImageDay2);
				txtDay = (TextView) view.findViewById(R.id.detailWeatherTextDay2);
				layDay = (LinearLayout) view.findViewById(R.id.detailWeatherHeaderLayout2);
				break;
			case 3:
				imgView = (ImageView) view.findViewById(R.id.detailWeatherImageDay3);
				txtDay = (TextView) view.findViewById(R.id.detailWeatherTextDay3);
				layDay = (LinearLayout) view.findViewById(R.id.detailWeatherHeaderLayout3);
				break;
			case 4:
				imgView = (ImageView) view.findViewById(R.id.detailWeatherImageDay4);
				txtDay = (TextView) view.findViewById(R.id.detailWeatherTextDay4);
				layDay = (LinearLayout) view.findViewById(R.id.detailWeatherHeaderLayout4);
				break;
			case 5:
				imgView = (ImageView) view.findViewById(R.id.detailWeatherImageDay5);
				txtDay = (TextView) view.findViewById(R.id.detailWeatherTextDay5);
				layDay = (LinearLayout) view.findViewById(R.id.detailWeatherHeaderLayout5);
				break;
			}
			
			if(imgView != null){

				// The drawable name is "weather_" plus the numeric code; with no match the icon
				// keeps its layout default.
				int drawableResId = LanguageHelper.getResId("weather_" + value, SkiresortApplication.getAppContext(), R.drawable.class);
				// No drawable for this code leaves the icon empty.
				if (drawableResId > 0) {
					imgView.setImageDrawable(getResources().getDrawable(drawableResId));
				}
				
				// The pattern "E" gives the abbreviated weekday name in the helper's locale.
				SimpleDateFormat df = new SimpleDateFormat("E", LanguageHelper.getLocale());
				String dayName = df.format(wetter.datum);			
				
				// The captured one-based tab number becomes page index childIndex - 1 in
				// selectDay, so wetterdaten and the parsed wetterdata list must line up by
				// position.
				final int childIndex = day;
				layDay.setOnClickListener(
				        new View.OnClickListener() {
				            @Override
				            public void onClick(View v) {
				            	// Taps are ignored until the first page has been added.
				            	if(initialized){
				            		selectDay(childIndex);
				            	}
				            }
				        }
				);
				txtDay.setText(dayName);
			}
			
			day++;
		}
	}
	
	/**
	 * Moves the yellow highlight from the previous tab to day and, when day differs from the
	 * previous selection, shows page day - 1. Calls made during a slide are dropped entirely,
	 * highlight included. day must be 1 to 5, the only values with a header layout.
	 */
	private void selectDay(int day){
		if(!changingDay){
			// Computed before selectedDay is overwritten, so a tap on the current tab only
			// re-applies the highlight.
			boolean sameDay = (day == selectedDay);
			
			LinearLayout ll = getWeatherHeaderLayoutForDay(selectedDay, view);
			if(ll != null){
				ll.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			selectedDay = day;
			ll = getWeatherHeaderLayoutForDay(selectedDay, view);
			ll.setBackgroundColor(getResources().getColor(R.color.skiresort_yellow));

			if(!sameDay){
				showDay(day - 1);
			}
		}
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the field view, which still holds the inflated layout, to stop the header's
        // rotating breadcrumb label.
        RotatingTextView lblBreadcrumb = (RotatingTextView)view.findViewById(R.id.lblDetailHeaderBreadcrumb);
        lblBreadcrumb.stop();
    }

	@Override
    public void onDetach() {
		// With -1, the next selectDay(1) in onCreateView treats day 1 as new; clearing the cache
		// and the flipper makes every page rebuild inside the newly inflated views.
		selectedDay = -1;
		initializedDayView.clear();
		dayFlipper.removeAllViews();
		
	    super.onDetach();
    }
}
