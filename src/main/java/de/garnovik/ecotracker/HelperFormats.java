package de.garnovik.ecotracker;

import java.text.DecimalFormat;
import java.util.Locale;

public class HelperFormats {
	public static DecimalFormat speedFormat;
	static {
		// == compares references, and getLanguage returns lowercase, so this test may never match.
		speedFormat = new DecimalFormat("#.## "+(Locale.getDefault().getLanguage()=="EN"? "mp/h":"km/h"));
	}
	public static DecimalFormat tmpFormat;
	static {
		tmpFormat = new DecimalFormat("#.## \u00ba"+(Locale.getDefault().getLanguage()=="EN"? "F":"C"));
	}
	
	//Factor to convert miles to km and vice versa
	public static double MileKilometerFactor=1.609344;
	
	//Factor to convert Feet to meters and vice versa
	public static double FootMeterFactor=0.3048 ;
	
}
