package de.brineria.sat.mysat.geofds.datatypes;

/**
 * A POI of a tour as sent to the geodata server; fb_media is set for POIs with a media file.
 */
public class FeaturePoi {
	public static final String FEATURE_TYPE = "poi";

	public String name;
	public String erfasser;
	public String erfassungsdatum;
	public String kurzbeschreibung;
	public String POI_KATEGORIE;
	public String POI_TAGS;
	public String Tour_ID;
	public String classification;
	public FeatureGps fb_koordinaten;
	public FeaturePoiMedia fb_media;
}
