/*
 * Builds the overview page of a ski resort's detail screen. Which buttons appear depends on which
 * resort data is present, and they are laid out two per row. Each button fills one shared in-page
 * info box with the details for its topic. The box is a background, a scroller, a content layout
 * and a close button, shown and hidden together by showInfoBox and hideInfoBox. Those two methods
 * also ask the host activity to stop or resume scrolling. Every show method writes into views
 * found in onCreateView, so it must run after onCreateView has inflated the layout. A resort
 * without details gets a fixed notice instead, and its close button finishes the activity.
 */
package de.lornelor.skiresort.view.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.AsyncImageLoader;
import de.lornelor.skiresort.helpers.FormatHelper;
import de.lornelor.skiresort.helpers.LanguageHelper;
import de.lornelor.skiresort.helpers.ResortHelper;
import de.lornelor.skiresort.model.Resort;
import de.lornelor.skiresort.view.common.RotatingTextView;
import de.lornelor.skiresort.view.common.gallery.ImageCache;
import de.lornelor.skiresort.view.common.gallery.ImageFetcher;
import de.lornelor.skiresort.view.common.gallery.ImageWorker;
import de.lornelor.skiresort.view.common.gallery.ThumbnailClickListener;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SkiresortDetailFragmentOverview extends Fragment {
	/**
	 * The resort being displayed; it is null for a fragment built with the no-arg constructor
	 * until onCreateView takes it from the host activity.
	 */
	public Resort resort = null;
	/**
	 * Root of the inflated layout; onCreateView sets it, and later lookups such as
	 * isInfoBoxVisible and onDestroyView read from it.
	 */
	View view;
	/**
	 * The four info-box views below are looked up once, then switched visible or invisible
	 * together by showInfoBox and hideInfoBox.
	 */
	private View imgInfoBack;
	private LinearLayout layInfoContent;
	private ScrollView layInfoScroller;
	private Button btnDetailOverviewInfoBoxClose;
	/**
	 * Worker used by addImage to load pictures asynchronously; showMediaDetails replaces it before
	 * each batch of images, so its setup must precede the addImage calls.
	 */
	private ImageWorker mImageWorker;
	/**
	 * Maps each requested image URL to the ImageView created for it in addImage; a repeated URL
	 * overwrites the earlier entry.
	 */
	private HashMap<String, ImageView> imageViewMap=new HashMap<String, ImageView>();
	
	public SkiresortDetailFragmentOverview() {
	}
	
	/**
	 * A resort passed here is not kept when Android recreates the fragment through the no-arg
	 * constructor; onCreateView covers that case by asking the activity.
	 */
	public SkiresortDetailFragmentOverview(Resort r) {
		setResort(r);
	}
	
	public void setResort(Resort resort) {
		this.resort=resort;
	}
	
	/**
	 * Appends a full-width horizontal row to the container with a fixed 20 px top margin and side
	 * margins from the detailWeatherPadding dimension, and returns it so buttons or images can be
	 * added to it.
	 */
	private LinearLayout addRow(LinearLayout container) {
    	LinearLayout currentRow=new LinearLayout(getActivity());
		currentRow.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		currentRow.setLayoutParams(lp);
		int paddLeftRight=(int) getResources().getDimension(R.dimen.detailWeatherPadding);
		ActivityHelper.setMarginInPx(currentRow, paddLeftRight, 20, paddLeftRight, 0);			
		container.addView(currentRow);
		return currentRow;
    }
    
    /**
     * Same as addButtonWithBubble with no bubble text.
     */
    private Button addButton(LinearLayout currentRow, int imgId, String title, OnClickListener clickListener) {
    	return addButtonWithBubble(currentRow, imgId, title, clickListener, null);
    }
    
    /**
     * Creates a detail button with an icon above its title and an optional bubble label, then
     * appends it to the row. A width of 0 with weight 1 makes two buttons in a row share its width
     * equally.
     */
    private Button addButtonWithBubble(LinearLayout currentRow, int imgId, String title, OnClickListener clickListener, String bubbleText) {
		SkiResortDetailButton button= new SkiResortDetailButton(getActivity(), bubbleText);
		LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		button.setLayoutParams(lp);
		button.setBackgroundResource(R.drawable.button2_9patch);
		button.setCompoundDrawablesWithIntrinsicBounds(0, imgId, 0, 0);
		button.setPadding(10, 3, 10, 3);
		button.setText(title);
		button.setTextAppearance(getActivity(), R.style.btnText);
		
		button.setOnClickListener(clickListener);
		int paddLeftRight=getResources().getDimensionPixelSize(R.dimen.detailWeatherPadding);		
		
		// The first button in a row gets only a right margin of 15 and the second only a left
		// margin of 15, so the gap sits between them and the outer edges stay flush.
		ActivityHelper.setMargin(button, currentRow.getChildCount()>0 ? 15 : 0, 0, currentRow.getChildCount()>0 ? 0 : 15, 0);
		
		((LinearLayout.LayoutParams)button.getLayoutParams()).weight=1;
		currentRow.addView(button);
		return button;
    }
 
	/**
	 * Inflates the page, builds the button grid from the resort data and prepares the info box.
	 * When the resort has no details, only the notice is shown.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates with the activity's own inflater and no parent, so the layout params are set by
		// hand just below.
		LayoutInflater li=(LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		view=li.inflate(R.layout.activity_skiresort_detail_start, null, false);
		
	    int width = getResources().getDisplayMetrics().widthPixels;
		// Forces the page to the full screen width in pixels.
		view.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
		
		if (resort==null) {
			// Reinstantiated by the Android OS
			resort=((SkiresortDetailActivity)getActivity()).getResort();
		}
		
		// Header mit Link etc. anlegen...
		SkiresortDetailHeaderHelper.fillDefaultHeader(view, resort, LanguageHelper.getLocalizedString(R.string.overview));		
		
		// Buttons anlegen...
		int buttons=0;
		// rowContainer holds the button rows; currentRow is always the row that the next button
		// goes into.
		LinearLayout rowContainer=(LinearLayout)view.findViewById(R.id.layDetailOverviewMain);
		LinearLayout currentRow=addRow(rowContainer);
		
		Button button=null;
		// Without details no buttons are added and button stays null; this is also why the
		// odd-count padding below lives only inside the else branch.
		if (!resort.hatDetails) {
			showNoDetailTeaser();
		} else {
			// The grid keeps two buttons per row. After each optional button, a new row is started
			// when the count has become even and the step actually added a button. For example,
			// with pists and lifts present the count reaches 2 and a new row opens, and tickets
			// then starts that second row.
			boolean insertedButton=false;			
			if (resort.pisten_km_gesamt!=null && resort.pisten_km_gesamt>0) {
				final float pistKmVal=resort.pisten_km_gesamt;
				// The bubble shows the total piste length; values under 10 pass 1 for both extra
				// formatting arguments and larger values pass 0, so a small total such as 7.5 can
				// keep its decimal.
				button=addButtonWithBubble(currentRow, R.drawable.skifahrer_gross, LanguageHelper.getLocalizedString(R.string.pists), new OnClickListener() {
					@Override
					public void onClick(View view) {
						showPistDetails();
					}
				}, FormatHelper.formatNumber(pistKmVal, pistKmVal<10?1:0, pistKmVal<10?1:0)+" km");
				buttons++;
				insertedButton=true;
			}
			
			// insertedButton stops a skipped button from opening a second empty row while the
			// count is still even from an earlier step.
			if (buttons%2==0 && insertedButton) {
				currentRow=addRow(rowContainer);
				insertedButton=false;
			}
			
			if (ResortHelper.resortHasTransportDetails(resort)) {
				// Lifts get a count bubble only when a positive total exists; otherwise the plain
				// button still opens the transport box.
				if (resort.lifte_gesamt!=null && resort.lifte_gesamt>0) {
					button=addButtonWithBubble(currentRow, R.drawable.gondel_lift_weiss, LanguageHelper.getLocalizedString(R.string.lifts), new OnClickListener() {
						@Override
						public void onClick(View view) {
							showTransportDetails();
						}
					}, resort.lifte_gesamt.toString());
				} else {
					button=addButton(currentRow, R.drawable.gondel_lift_weiss, LanguageHelper.getLocalizedString(R.string.lifts), new OnClickListener() {
						@Override
						public void onClick(View view) {
							showTransportDetails();
						}
					});
				}
				insertedButton=true;
				buttons++;
			}
			
			if (buttons%2==0 && insertedButton) {
				currentRow=addRow(rowContainer);
				insertedButton=false;
			}
					
			// The ticket button depends only on the adult price, so showTicketDetails always has
			// at least that row to show when reached from here.
			if (resort.skipass_erw_1t_hs!=null) {
				button=addButton(currentRow, R.drawable.skipaesse, LanguageHelper.getLocalizedString(R.string.skitickets), new OnClickListener() {
					@Override
					public void onClick(View view) {
						showTicketDetails();
					}
				});
				
				buttons++;
				insertedButton=true;
			}
			
			if (buttons%2==0 && insertedButton) {
				currentRow=addRow(rowContainer);
				insertedButton=false;
			}
		
			if (ResortHelper.resortHasSaisonDetails(resort)) {
				button=addButton(currentRow, R.drawable.betriebszeiten, LanguageHelper.getLocalizedString(R.string.operation), new OnClickListener() {
					@Override
					public void onClick(View view) {
						showSeasonInfo();
					}
				});
				
				buttons++;
				insertedButton=true;
			}					
			
			if (buttons%2==0 && insertedButton) {
				currentRow=addRow(rowContainer);		
				insertedButton=false;	
			}
			
			// A null title means there is no media to show, and then no button is added.
			final String mediaButtonTitle=ResortHelper.getTitleForMediaButton(resort);
			if (mediaButtonTitle!=null) {
				button=addButton(currentRow, R.drawable.videos, mediaButtonTitle, new OnClickListener() {
					@Override
					public void onClick(View view) {
						showMediaDetails();
					}
				});				
				buttons++;
				insertedButton=true;
			}
			
			if (buttons%2==0 && insertedButton) {
				currentRow=addRow(rowContainer);		
				insertedButton=false;	
			}
			
			if (resort.einstiegspunkte!=null && resort.einstiegspunkte.size()>0) {
				button=addButton(currentRow, R.drawable.routenplanung, LanguageHelper.getLocalizedString(R.string.navigation), new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Navigation opens a separate activity instead of the info box, passing
						// only the resort's region_id in the extras.
						Intent showDetailIntent=new Intent(v.getContext(), SkiresortDetailRoutingActivity.class);
				
						Bundle bundle=new Bundle();        					
						bundle.putInt("region_id", resort.region_id);
						showDetailIntent.putExtras(bundle);
						startActivity(showDetailIntent);
					}		
				});
				buttons++;
				insertedButton=true;
			}					
			
			if (buttons%2==0 && insertedButton) {
				currentRow=addRow(rowContainer);		
				insertedButton=false;	
			}
			
			// Any one of these contact fields is enough to show the contact button.
			if (resort.bergbahn_adresse1 !=null ||
				resort.bergbahn_ort != null ||
				resort.bergbahn_email != null ||
				resort.bergbahn_www != null||
				resort.bergbahn_name != null) {
				button=addButton(currentRow, R.drawable.telefon, LanguageHelper.getLocalizedString(R.string.bergbahn_kontakt), new OnClickListener() {
					@Override
					public void onClick(View v) {
						showBergbahnContactInfo();
					}
				});
				buttons++;
				insertedButton=true;
			}
			
			// Unlike the earlier steps, insertedButton is cleared whether or not a row was opened,
			// because the description button is the last one and needs no row check after it.
			if (buttons%2==0 && insertedButton) {
				currentRow=addRow(rowContainer);
			}
			insertedButton=false;	
			
			if (LanguageHelper.getKurzbeschreibung(resort)!=null) {
				button=addButton(currentRow, R.drawable.beschreibung, LanguageHelper.getLocalizedString(R.string.bergbahn_beschreibung), new OnClickListener() {
					@Override
					public void onClick(View v) {
						showBergbahnDescriptionInfo();
					}
				});
				buttons++;
			}
			
			// Always an even number of buttons please
			if (buttons%2==1) {
				final View emptyView=new View(getActivity());
				// The filler copies the last button's current width and height; weight 1 then
				// sizes it alongside that button.
				LayoutParams lp = new LinearLayout.LayoutParams(button.getWidth(), button.getHeight(), 1);
				emptyView.setLayoutParams(lp);
				ActivityHelper.setMargin(emptyView, currentRow.getChildCount()>0 ? 15 : 0, 0, currentRow.getChildCount()>0 ? 0 : 15, 0);
				((LinearLayout.LayoutParams)emptyView.getLayoutParams()).weight=1;
				currentRow.addView(emptyView);
			}
			
			
			// Die Info-Box-Zeug
			imgInfoBack=view.findViewById(R.id.imgDetailOverviewInfoBoxBackground);
			// The info box starts hidden and becomes visible only when a button opens it.
			imgInfoBack.setVisibility(View.INVISIBLE);
			layInfoContent=(LinearLayout)view.findViewById(R.id.layDetailOverviewInfoBoxContent);
			layInfoContent.setVisibility(View.INVISIBLE);
			layInfoScroller =(ScrollView) view.findViewById(R.id.layDetailOverviewInfoBoxScroller);
			layInfoScroller.setVisibility(View.INVISIBLE);
			btnDetailOverviewInfoBoxClose=(Button) view.findViewById(R.id.btnDetailOverviewInfoBoxClose);
			btnDetailOverviewInfoBoxClose.setVisibility(View.INVISIBLE);
			// In the detail case, closing the box only hides it and returns to the button grid.
			btnDetailOverviewInfoBoxClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideInfoBox();
				}
			});
			
			// Called once more so the host activity's scrolling is switched back on while the box
			// is hidden.
			hideInfoBox();
		}
		
		return view;
	}
    
    
    /**
     * Sets up the same info-box views as onCreateView but opens the box at once with a fixed
     * notice, and wires the close button to finish the whole activity instead of hiding the box.
     */
    private void showNoDetailTeaser() {
		imgInfoBack=view.findViewById(R.id.imgDetailOverviewInfoBoxBackground);
		imgInfoBack.setVisibility(View.INVISIBLE);
		layInfoContent=(LinearLayout)view.findViewById(R.id.layDetailOverviewInfoBoxContent);
		layInfoContent.setVisibility(View.INVISIBLE);
		layInfoScroller =(ScrollView) view.findViewById(R.id.layDetailOverviewInfoBoxScroller);
		layInfoScroller.setVisibility(View.INVISIBLE);
		btnDetailOverviewInfoBoxClose=(Button) view.findViewById(R.id.btnDetailOverviewInfoBoxClose);
		btnDetailOverviewInfoBoxClose.setVisibility(View.INVISIBLE);
		// With no details there is nothing behind the box, so closing it leaves the detail screen.
		btnDetailOverviewInfoBoxClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		
		// This is a reference comparison, so it only matches when getLocale returns the
		// Locale.GERMANY constant itself, which getLocale returns for German. Any other locale gets the
		// English text.
		if (LanguageHelper.getLocale()==Locale.GERMANY) {
			showInfoBox("Hinweis");
			// Each line of the notice is a separate centred value row; the empty rows act as
			// vertical spacing.
			ActivityHelper.addValueRow(getActivity(), "", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "Leider liegen uns noch keine", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "Informationen vor.", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "Haben Sie Informationen? Dann bitte", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "Email an", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "info@company.example", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "oder", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "Tel. +00/00/000000000", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "", layInfoContent).setGravity(Gravity.CENTER);
		} else {
			showInfoBox("Info");
			ActivityHelper.addValueRow(getActivity(), "", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "Unfortunately, we currently do not", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "have any information.", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "Do you have any information? If so,", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "please send us an email at", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "info@company.example", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "or call us at", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "Tel. +00/00/000000000", layInfoContent).setGravity(Gravity.CENTER);
			ActivityHelper.addValueRow(getActivity(), "", layInfoContent).setGravity(Gravity.CENTER);					
		}
    }
    
	/**
	 * Adds the centred box title with the infoBoxTitle style; showInfoBox calls it after clearing
	 * the content, so the title is always the first row.
	 */
	private void addTitleRow(String title) {	
		ActivityHelper.addRow(getActivity(), title, R.style.infoBoxTitle, layInfoContent)
			.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Adds one lift type as a horizontal row: the icon centred vertically on the left and, to its
	 * right, a column with the type name over its count.
	 */
	private void addRowForLift(String name, int count, int drawableId, ViewGroup parent) {
		LinearLayout liftRow=new LinearLayout(getActivity());
		liftRow.setOrientation(LinearLayout.HORIZONTAL);
		liftRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		ImageView image=new ImageView(getActivity());
		image.setImageResource(drawableId);
		image.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		image.setAdjustViewBounds(false);
		image.setScaleType(ScaleType.CENTER_INSIDE);
		ActivityHelper.setMargin(image, 0, 10, 10, 0);
		((LinearLayout.LayoutParams)image.getLayoutParams()).gravity=Gravity.CENTER_VERTICAL;

		LinearLayout textColumn=new LinearLayout(getActivity());
		textColumn.setOrientation(LinearLayout.VERTICAL);
		textColumn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	
		ActivityHelper.addKeyRow(getActivity(), name, textColumn);
		ActivityHelper.addValueRow(getActivity(), ""+count, textColumn);

		liftRow.addView(image);
		liftRow.addView(textColumn);		
		parent.addView(liftRow);
	}
	
	/**
	 * Builds one vertical piste column: the title, the absolute length on a coloured band, and the
	 * share of the total as a rounded percentage.
	 */
	private LinearLayout createPistCategory(String title, float absVal, float overAll, int color, int leftAndRightMargin) {
		TextView titleView=new TextView(getActivity());
		titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		titleView.setText(title);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextAppearance(getActivity(), R.style.infoValue);
	    
	    TextView absValueView=new TextView(getActivity());
	    absValueView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    absValueView.setText(FormatHelper.formatNumber(absVal)+" km");
	    absValueView.setBackgroundColor(color);
	    absValueView.setGravity(Gravity.CENTER);
	    absValueView.setTextAppearance(getActivity(), R.style.infoValue);
	    absValueView.setTextColor(Color.WHITE);
	    
	    TextView relValueView=new TextView(getActivity());
	    relValueView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	    // The share is absVal / overAll * 100, formatted with no decimals. For example, 12 km of
	    // 48 km gives 25%. Reached from the pist button, overAll is above 0.
	    relValueView.setText(FormatHelper.formatNumber((float) (absVal/overAll*100.0), 0, 0)+"%");
	    relValueView.setGravity(Gravity.CENTER);
	    relValueView.setTextAppearance(getActivity(), R.style.infoValue);	    
	    
	    LinearLayout ll=new LinearLayout(getActivity());
	    ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
	    ll.setOrientation(LinearLayout.VERTICAL);
	    ll.addView(titleView);
	    ll.addView(absValueView);
	    ll.addView(relValueView);
	    
	    // Only the coloured value band gets the side margin, so the middle column's band of 2
	    // separates it from its neighbours.
	    ActivityHelper.setMargin(absValueView, leftAndRightMargin, 5, leftAndRightMargin, 5);
	    
		return ll;
	}
	/**
	 * Fills the box with the total length, three side-by-side easy, medium and hard columns, a 100
	 * dp pie chart of their shares, and any extra ski-route length.
	 */
	private void showPistDetails() {
		showInfoBox(LanguageHelper.getLocalizedString(R.string.pists));
		
		if (resort.pisten_km_gesamt>0) {		
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.overall), layInfoContent);
			ActivityHelper.addValueRow(getActivity(), FormatHelper.formatNumber(resort.pisten_km_gesamt)+" km", layInfoContent);
		}
		
		LinearLayout ll=new LinearLayout(getActivity());
		ll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout easy=createPistCategory(LanguageHelper.getLocalizedString(R.string.easy), resort.pisten_km_leicht, resort.pisten_km_gesamt, getResources().getColor(R.color.pist_blue), 0);
		ll.addView(easy);
		
		LinearLayout middle=createPistCategory(LanguageHelper.getLocalizedString(R.string.medium), resort.pisten_km_mittel, resort.pisten_km_gesamt, getResources().getColor(R.color.pist_red), 2);
		ll.addView(middle);
		
		LinearLayout hard=createPistCategory(LanguageHelper.getLocalizedString(R.string.hard), resort.pisten_km_schwer, resort.pisten_km_gesamt, Color.BLACK, 0);
		ll.addView(hard);

		ActivityHelper.setMargin(ll, 0, 20, 0, 20);
		
		layInfoContent.addView(ll);
				
		// Create the PieChart
		float[] values={resort.pisten_km_leicht/resort.pisten_km_gesamt, resort.pisten_km_mittel/resort.pisten_km_gesamt, resort.pisten_km_schwer/resort.pisten_km_gesamt};
		int[] colors={getResources().getColor(R.color.pist_blue), getResources().getColor(R.color.pist_red), Color.BLACK};
		
		PieChartView pieChartView=new PieChartView(getActivity(), values, colors);
		pieChartView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, FormatHelper.dp2px(100)));
		layInfoContent.addView(pieChartView);
		
		if (resort.skirouten_km>0) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.additional_routes), layInfoContent);
			ActivityHelper.addValueRow(getActivity(), FormatHelper.formatNumber(resort.skirouten_km)+" km", layInfoContent);
		}
	}	
	
	private void showTransportDetails() {
		showInfoBox(LanguageHelper.getLocalizedString(R.string.lifts));
				    
		// The lift row appears when there are lifts or when heliskiing or catskiing is flagged.
		// Each part is appended in turn, and a separator goes before a part only if the text is
		// not empty. For example, 12 lifts with heliskiing give 12, the separator, then
		// Heliskiing.
		if ((resort.lifte_gesamt!=null && resort.lifte_gesamt>0) || (resort.heliskiing!=null && resort.heliskiing) || (resort.catskiing!=null && resort.catskiing)) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.nrOfLifts), layInfoContent);
			String val="";
			if (resort.lifte_gesamt!=null && resort.lifte_gesamt>0) {
				val+=resort.lifte_gesamt;
			}
			if (resort.heliskiing!=null && resort.heliskiing) {
				if (val.length()>0) {
					// getLocalizedFormat picks one of the two separators according to the current
					// language.
					val+=(LanguageHelper.getLocalizedFormat(", ", " / "));
				}
				val+="Heliskiing";
			}
			if (resort.catskiing!=null && resort.catskiing) {
				if (val.length()>0) {
					val+=(LanguageHelper.getLocalizedFormat(", ", " / "));
				}
				val+="Catskiing";
			}
			ActivityHelper.addValueRow(getActivity(), val, layInfoContent);
		}
		
		if (resort.lifte_kapazitaet>0) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.capacity_overall), layInfoContent);
			// Capacity is grouped by the app locale's integer format and followed by the localised
			// per-hour unit.
			ActivityHelper.addValueRow(getActivity(), NumberFormat.getIntegerInstance(LanguageHelper.getLocale()).format(resort.lifte_kapazitaet)+" "+LanguageHelper.getLocalizedString(R.string.pph), layInfoContent);
		}
		
		// Each lift type gets its own icon row only if its count is above zero, always in this
		// fixed order.
		if (resort.zahnradbahnen_gesamt>0)
			addRowForLift(LanguageHelper.getLocalizedString(R.string.zahnradbahnen_gesamt), resort.zahnradbahnen_gesamt, R.drawable.transport_zahnradbahnen_gesamt, layInfoContent);
		
		if (resort.standseilbahnen_gesamt>0)
			addRowForLift(LanguageHelper.getLocalizedString(R.string.standseilbahnen_gesamt), resort.standseilbahnen_gesamt, R.drawable.transport_standseilbahnen_gesamt, layInfoContent);
			
		if (resort.pendel_seilbahnen_gesamt>0)
			addRowForLift(LanguageHelper.getLocalizedString(R.string.pendel_seilbahnen_gesamt), resort.pendel_seilbahnen_gesamt, R.drawable.transport_pendel_seilbahnen_gesamt, layInfoContent);
		
		if (resort.umlauf_gondelbahnen_gesamt>0)
			addRowForLift(LanguageHelper.getLocalizedString(R.string.umlauf_gondelbahnen_gesamt), resort.umlauf_gondelbahnen_gesamt, R.drawable.transport_umlauf_gondelbahnen_gesamt, layInfoContent);

		if (resort.kombibahnen_gesamt>0)
			addRowForLift(LanguageHelper.getLocalizedString(R.string.kombibahnen_gesamt), resort.kombibahnen_gesamt, R.drawable.transport_kombibahnen_gesamt, layInfoContent);
		
		if (resort.sesselbahnen_gesamt>0)
			addRowForLift(LanguageHelper.getLocalizedString(R.string.sesselbahnen_gesamt), resort.sesselbahnen_gesamt, R.drawable.transport_sesselbahnen_gesamt, layInfoContent);
		
		if (resort.schlepp_tellerlifte_gesamt>0)
			addRowForLift(LanguageHelper.getLocalizedString(R.string.schlepp_tellerlifte_gesamt), resort.schlepp_tellerlifte_gesamt, R.drawable.transport_schlepp_tellerlifte_gesamt, layInfoContent);
		
		if (resort.seil_uebungslifte_gesamt>0)
			addRowForLift(LanguageHelper.getLocalizedString(R.string.seil_uebungslifte_gesamt), resort.seil_uebungslifte_gesamt, R.drawable.transport_seil_uebungslifte_gesamt, layInfoContent);
	}
	
	/**
	 * Fills the box with whichever contact parts exist: name, address lines, postcode and town,
	 * phone, email and a website button.
	 */
	private void showBergbahnContactInfo() {
		String text;
		showInfoBox(LanguageHelper.getLocalizedString(R.string.bergbahn_kontakt));
	
		// bergbahn_adresse2 is shown only when one of these other address fields is set, because
		// it is read inside this block.
		if (resort.bergbahn_adresse1!=null || resort.bergbahn_plz!=null || resort.bergbahn_ort!=null || resort.bergbahn_name!=null) {
			text=resort.bergbahn_name;
			if (text!=null) {
				ActivityHelper.addKeyRow(getActivity(), text, layInfoContent);
			}
	
			text=resort.bergbahn_adresse1;
			if (text!=null) {
				ActivityHelper.addValueRow(getActivity(), text, layInfoContent);
			}	
			text=resort.bergbahn_adresse2;
			if (text!=null) {
				ActivityHelper.addValueRow(getActivity(), text, layInfoContent);
			}	
			
			// Postcode and town share one line when both exist; otherwise whichever one is present
			// stands alone.
			if (resort.bergbahn_ort!=null && resort.bergbahn_plz!=null) {
				ActivityHelper.addValueRow(getActivity(), resort.bergbahn_plz+" "+ resort.bergbahn_ort, layInfoContent);
			} else if (resort.bergbahn_plz!=null) {
				ActivityHelper.addValueRow(getActivity(), resort.bergbahn_plz, layInfoContent);	
			} else if (resort.bergbahn_ort!=null){
				ActivityHelper.addValueRow(getActivity(), resort.bergbahn_ort, layInfoContent);
			}
		}
		
		TextView textView;
		text=resort.bergbahn_tel;
		// A phone number appears only if it is longer than five characters after trimming.
		if (text!=null && text.trim().length()>5) {			
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.unterkunft_telephone), layInfoContent);
			textView=ActivityHelper.addValueRow(getActivity(), text, layInfoContent);
			textView.setTextAppearance(getActivity(), R.style.infoValueLink);
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the number opens the dialer with a tel: URI; any exception from
					// starting it is caught and ignored, so the tap then does nothing.
					try {
						String url = "tel:" + resort.bergbahn_tel;
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);	    
					} catch (Exception e) {
					}
				}
			});
		}
	
		
		text=resort.bergbahn_email;
		if (text!=null) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.unterkunft_email), layInfoContent);
			textView=ActivityHelper.addValueRow(getActivity(), text, layInfoContent);
			textView.setTextAppearance(getActivity(), R.style.infoValueLink);
			
	    	textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends a plain-text ACTION_SEND with the resort address as the only
					// recipient, through a chooser titled with the localised send-mail text.
					Intent emailIntent = new Intent(Intent.ACTION_SEND); 
		        	String[] recipients = {resort.bergbahn_email};
		        	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		        	emailIntent.setType("text/plain");
		        	startActivity(Intent.createChooser(emailIntent, LanguageHelper.getLocalizedString(R.string.send_mail)));
				}
			});
			
		}
		
		if (resort.bergbahn_www!=null) {	
			Button button=new Button(getActivity());
			LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, FormatHelper.dp2px(50), 1);
			button.setLayoutParams(lp);
			button.setBackgroundResource(R.drawable.button2_9patch);
			button.setPadding(10, 3, 10, 3);
			button.setText(R.string.to_website);
			button.setTextAppearance(getActivity(), R.style.btnText);			
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {			
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://"+resort.bergbahn_www));
					startActivity(i);
				}
			});
			
			ActivityHelper.setMargin(button, 0, 15, 0, 0);
			((LinearLayout.LayoutParams)button.getLayoutParams()).weight=1;
			layInfoContent.addView(button);
		}
	}

	/**
	 * Shows the short description in the current language under an empty key row; the button is
	 * added only when this text exists.
	 */
	private void showBergbahnDescriptionInfo() {
		String text;
		showInfoBox(LanguageHelper.getLocalizedString(R.string.bergbahn_beschreibung));
	
		text=LanguageHelper.getKurzbeschreibung(resort);
		if (text!=null) {
			ActivityHelper.addKeyRow(getActivity(), "", layInfoContent);
			ActivityHelper.addValueRow(getActivity(), text, layInfoContent);
		}
	}
	
	/**
	 * Shows up to three season sections, each only when its helper returns non-null text.
	 */
	private void showSeasonInfo() {
		String text;
		showInfoBox(LanguageHelper.getLocalizedString(R.string.operation));
	
		text=ResortHelper.getSeasonStringForResort(resort);
		if (text!=null) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.current_season), layInfoContent);
			ActivityHelper.addValueRow(getActivity(), text, layInfoContent);
		}
		
		text=ResortHelper.getGeneralSeasonString(resort);
		if (text!=null) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.general_season), layInfoContent);
			ActivityHelper.addValueRow(getActivity(), text, layInfoContent);
		}		
		
		text=ResortHelper.getDailyOperationString(resort);
		if (text!=null) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.operation_per_day), layInfoContent);
			ActivityHelper.addValueRow(getActivity(), text, layInfoContent);
		}
	}
	
	/**
	 * Shows an intro text with a top margin, then the adult, youth and kid day prices, each only
	 * when present and each followed by the resort's currency.
	 */
	private void showTicketDetails() {
		showInfoBox(LanguageHelper.getLocalizedString(R.string.skitickets));
		
		TextView textView=ActivityHelper.addValueRow(getActivity(), LanguageHelper.getLocalizedString(R.string.ticket_header_text), layInfoContent);
		ActivityHelper.setMargin(textView, 0, 15, 0, 0);
		
		if (resort.skipass_erw_1t_hs!=null) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.adult), layInfoContent);
			ActivityHelper.addValueRow(getActivity(), FormatHelper.formatAmount(resort.skipass_erw_1t_hs)+" "+resort.skipass_waehrung, layInfoContent);
		}
		if (resort.skipass_jugendl_1t_hs!=null) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.youth), layInfoContent);
			ActivityHelper.addValueRow(getActivity(), FormatHelper.formatAmount(resort.skipass_jugendl_1t_hs)+" "+resort.skipass_waehrung, layInfoContent);
		}
		if (resort.skipass_kinder_1t_hs!=null) {
			ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.kid), layInfoContent);
			ActivityHelper.addValueRow(getActivity(), FormatHelper.formatAmount(resort.skipass_kinder_1t_hs)+" "+resort.skipass_waehrung, layInfoContent);
		}
	}
	
	/**
	 * Adds an image that takes an equal share of the row's width, plus a small indeterminate
	 * progress bar beside it, and hands both to mImageWorker for loading. The worker must be set
	 * before this call.
	 */
	private ImageView addImage(ViewGroup parent, final String imgUrl, OnClickListener clickListener) {
		ImageView image=new ImageView(getActivity());
		LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		image.setLayoutParams(lp);
		image.setOnClickListener(clickListener);	
		ActivityHelper.setMargin(image, 10, 0, 10, 0);
		((LinearLayout.LayoutParams)image.getLayoutParams()).weight=1;
		image.setAdjustViewBounds(true);
		
		
		// Tablets scale the picture to fit inside its bounds; other devices stretch it to fill the
		// view exactly.
		if (ActivityHelper.isTablet(getActivity())) {
			image.setScaleType(ScaleType.FIT_CENTER);
		} else {
			image.setScaleType(ScaleType.FIT_XY);
		}
		
		imageViewMap.put(imgUrl, image);
		parent.addView(image);
		ProgressBar pb=new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall);
		pb.setIndeterminate(true);
		// The progress bar shares the image's layout params object, so it gets the same weight and
		// margins.
		pb.setLayoutParams(lp);
		parent.addView(pb);
		
		mImageWorker.loadImage(imgUrl, image, null, pb);
		
		return image;
	}
	
    /**
     * Fills the box with an optional video thumbnail and up to nine pictures, two per row. Section
     * labels appear only when both kinds are present.
     */
    private void showMediaDetails() {   
    	showInfoBox(ResortHelper.getTitleForMediaButton(resort));
    	
    	boolean hasVideo=LanguageHelper.getVideoURL(resort)!=null;
    	boolean hasBilder=resort.bild1!=null;
    	
    	// The video thumbnail loads through a fetcher of size 400 with the cache named images;
    	// this fetcher is replaced below before any pictures are added.
    	mImageWorker=new ImageFetcher(getActivity(), 400);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), "images"));
		mImageWorker.setImageFadeIn(false);
    	
    	LinearLayout currentRow=null;
		
		if (hasVideo) {
			
			if (hasBilder) {
				ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.videos), layInfoContent);
			}
			
			currentRow=addRow(layInfoContent);
			
			
			// The thumbnail URL and the watch URL are both built from the video id that
			// LanguageHelper returns for the current language.
			addImage(currentRow, "http://img.youtube.com/vi/"+LanguageHelper.getVideoURL(resort)+"/0.jpg", new OnClickListener() {
				@Override
				public void onClick(View v) {  		        
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v="+LanguageHelper.getVideoURL(resort)))); 
				}
			});
		}
		
		if (hasBilder) {
			int images=0;
			
			if (hasVideo) {
				ActivityHelper.addKeyRow(getActivity(), LanguageHelper.getLocalizedString(R.string.images), layInfoContent);
			}
			
			
			ArrayList<String> imgUrls=new ArrayList<String>();
			String imgUrl;

			// Get the image URLs
			do {
				images++;
				try {
					Field field=Resort.class.getField("bild"+images);
					imgUrl=(String)field.get(resort);
				} catch (NoSuchFieldException e) {
					imgUrl=null;
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					imgUrl=null;
					e.printStackTrace();
				}
				if (imgUrl!=null) {
					imgUrls.add(imgUrl);
				}
			} while (images<9 && imgUrl!=null);
			images=0;

            
			// Pictures are fetched at half the screen width, since each takes half a row.
			int halfWidth=getResources().getDisplayMetrics().widthPixels/2;

			mImageWorker=new ImageFetcher(getActivity(), halfWidth);
			mImageWorker.setImageCache(AsyncImageLoader.getInstance().getCache());
			mImageWorker.setImageFadeIn(false);
			
			// A new row starts before every picture with an even index, so pictures pair up. The
			// URL actually loaded comes from getBildLinkForResort with the 1-based index rather
			// than the raw field value. The click listener gets that index and the full raw list.
			for (String s:imgUrls) {
				if (images %2==0)
					currentRow=addRow(layInfoContent);
				images++;
				imgUrl=ResortHelper.getBildLinkForResort(resort, halfWidth, images);
				
				addImage(currentRow, imgUrl, new ThumbnailClickListener(images, imgUrls, getActivity(), LanguageHelper.getRegionName(resort), 640));
			} 	
			
			
			// Fill up the last row
			if (images%2==1) {
				View emptyView=new View(getActivity());
				LayoutParams lp = new LinearLayout.LayoutParams(0, 10);
				lp.weight=1;
				emptyView.setLayoutParams(lp);
				ActivityHelper.setMargin(emptyView, 10, 10, 10, 10);
				((LinearLayout.LayoutParams)emptyView.getLayoutParams()).weight=1;
				currentRow.addView(emptyView);
			}
		}
    }	
	
	/**
	 * Clears any earlier content, shows all four box views, blocks the host activity's scrolling
	 * and adds the title, so each show method only appends rows after calling it.
	 */
	private void showInfoBox(String title) {
		layInfoContent.removeAllViews();
		imgInfoBack.setVisibility(View.VISIBLE);
		layInfoContent.setVisibility(View.VISIBLE);
		layInfoScroller.setVisibility(View.VISIBLE);
		btnDetailOverviewInfoBoxClose.setVisibility(View.VISIBLE);
		
		((SkiresortDetailActivity)getActivity()).disableScrolling(true);
		
		addTitleRow(title);
	}
	
	
	/**
	 * Hides the four box views and turns the host activity's scrolling back on. Its content stays
	 * in place until the next showInfoBox clears it.
	 */
	public void hideInfoBox() {
		imgInfoBack.setVisibility(View.INVISIBLE);
		layInfoContent.setVisibility(View.INVISIBLE);
		layInfoScroller.setVisibility(View.INVISIBLE);
		btnDetailOverviewInfoBoxClose.setVisibility(View.INVISIBLE);
		
		((SkiresortDetailActivity)getActivity()).disableScrolling(false);
	}
    
    /**
     * Looks up the background view on demand if it was never set; this needs onCreateView to have
     * run so view is not null.
     */
    public boolean isInfoBoxVisible() {
    	if (imgInfoBack==null) {
    		imgInfoBack=view.findViewById(R.id.imgDetailOverviewInfoBoxBackground);
    	}
    	return imgInfoBack.getVisibility()==View.VISIBLE;
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
		// Stops the breadcrumb RotatingTextView in the inflated header when the page's views are
		// torn down.
		RotatingTextView lblBreadcrumb=(RotatingTextView)view.findViewById(R.id.lblDetailHeaderBreadcrumb);
		lblBreadcrumb.stop();
    }
    
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    }
}
