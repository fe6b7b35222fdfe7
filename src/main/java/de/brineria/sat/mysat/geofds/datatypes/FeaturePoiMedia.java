package de.brineria.sat.mysat.geofds.datatypes;

/**
 * Description of a POI's media file; the content follows with setMediaContent.
 */
public class FeaturePoiMedia {
	public String caption;
	public String description;
	public String upload_name;
	public String size;
	public String content_format;
}
