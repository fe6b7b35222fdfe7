package de.brineria.sat.mysat.geofds.datatypes;

/**
 * A recorded tour as sent to the geodata server.
 */
public class FeatureTour {
	public static final String FEATURE_TYPE = "tour";

	public String name;
	public String erfasser;
	public String erfassungsdatum;
	public String TOUR_LAENGE;
	public String TOUR_DAUER;
	public FeatureGps fb_koordinaten;
}
