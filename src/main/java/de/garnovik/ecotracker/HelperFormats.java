package de.garnovik.ecotracker;

import java.text.DecimalFormat;
import java.util.Locale;

public class HelperFormats {
	public static DecimalFormat speedFormat;
	static {
		speedFormat = new DecimalFormat("#.## "+("en".equals(Locale.getDefault().getLanguage())? "mp/h":"km/h"));
	}
	public static DecimalFormat tmpFormat;
	static {
		tmpFormat = new DecimalFormat("#.## \u00ba"+("en".equals(Locale.getDefault().getLanguage())? "F":"C"));
	}
	
	//Factor to convert miles to km and vice versa
	public static double MileKilometerFactor=1.609344;
	
	//Factor to convert Feet to meters and vice versa
	public static double FootMeterFactor=0.3048 ;
	
}
