package de.brineria.sat.mysat.geofds.datatypes;

/**
 * A POI's media file, content in Base64.
 */
public class FeaturePoiMediaContent {
	public String upload_name;
	public String size;
	public String content_format;
	public String content;
}
