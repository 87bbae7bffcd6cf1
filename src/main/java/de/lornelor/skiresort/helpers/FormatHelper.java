/*
 * Formats dates, amounts and numbers for the current app language, and converts between dp and px.
 * The formatters are built from localized pattern strings and LanguageHelper's locale when the
 * class loads; reinitFormatter must be called after the language changes, or the old patterns stay
 * in use. formatAmount and formatNumber change the fraction settings of shared NumberFormat
 * instances on every call.
 */
package de.lornelor.skiresort.helpers;

import android.content.res.Resources;
import android.util.TypedValue;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatHelper {
	
	/**
	 * These static formatters are built once, when FormatHelper is first used.
	 */
	static SimpleDateFormat normalDateFormat = new SimpleDateFormat(LanguageHelper.getLocalizedString(R.string.normalDateFormat));
	static SimpleDateFormat normalDateTimeFormat = new SimpleDateFormat(LanguageHelper.getLocalizedString(R.string.normalDateAndTimeFormat));
	static SimpleDateFormat weatherDateFormat = new SimpleDateFormat(LanguageHelper.getLocalizedString(R.string.weatherDateFormat));
	static NumberFormat amountNf = NumberFormat.getNumberInstance(LanguageHelper.getLocale());
	static NumberFormat numberNF = NumberFormat.getNumberInstance(LanguageHelper.getLocale());
	
	/**
	 * Rebuilds every formatter from the current localized patterns and locale.
	 */
	public static void reinitFormatter() {
		weatherDateFormat = new SimpleDateFormat(LanguageHelper.getLocalizedString(R.string.weatherDateFormat));
		normalDateTimeFormat = new SimpleDateFormat(LanguageHelper.getLocalizedString(R.string.normalDateAndTimeFormat));
		normalDateFormat = new SimpleDateFormat(LanguageHelper.getLocalizedString(R.string.normalDateFormat));
		numberNF = NumberFormat.getNumberInstance(LanguageHelper.getLocale());
		amountNf = NumberFormat.getNumberInstance(LanguageHelper.getLocale());
	}
	
	/**
	 * Unlike formatWeatherDate, this does not guard against a null date.
	 */
	public static String formatDate(Date date) {
		return normalDateFormat.format(date);
	}
	
	public static String formatDateWithTime(Date date) {
		return normalDateTimeFormat.format(date);
	}
	
	public static String formatWeatherDate(Date date) {
		return date!=null?weatherDateFormat.format(date):"";
	}
	
	/**
	 * In a locale with a decimal comma, "12" becomes "12,00" and then "12,-". In a locale with a
	 * decimal point, "12.00" does not match the pattern and stays as it is.
	 */
	public static String formatAmount(String string) {
		float val = Float.parseFloat(string);
		String result = formatAmount(val);
		if (result!=null) result = result.replaceAll(",00$", ",-");
		return result;
	}
	
	public static String formatAmount(float amount) {
		// The digit limits are set again on every call so that amounts always show exactly two
		// decimals; for example, 3.456 becomes 3.46 in the locale's notation.
		amountNf.setMinimumFractionDigits(2);
		amountNf.setMaximumFractionDigits(2);
		return amountNf.format(amount);
	}

	/**
	 * Exactly one decimal: 2 becomes 2.0 in the locale's notation.
	 */
	public static String formatNumber(float value) {
		return formatNumber(value, 1, 1);
	}

	public static String formatNumber(float value, int min, int max) {
		numberNF.setMinimumFractionDigits(min);
		numberNF.setMaximumFractionDigits(max);
		return numberNF.format(value);
	}

	/**
	 * At a density of 2.0, 10 dp becomes 20 px; the cast drops any fraction.
	 */
	public static int dp2px(int dp) {
		 Resources r = SkiresortApplication.getAppContext().getResources();
		 return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	public static int px2dp(int px) {
		 Resources r = SkiresortApplication.getAppContext().getResources();
		 // At a density of 2.0, 25 px gives 12.5, which the cast cuts down to 12 dp.
		 float retDp = (px / r.getDisplayMetrics().density);
		 return (int) retDp;
	}
	
}
