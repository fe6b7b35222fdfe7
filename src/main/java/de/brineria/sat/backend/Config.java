package de.brineria.sat.backend;

import de.brineria.sat.R;
import de.brineria.sat.info.InfoItem;
import de.brineria.sat.orientation.Category;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Globally available configuration parameters.
 */
public class Config
{
	//Name of the file where some settings are stored using {@link android.content.SharedPreferences}
	public static String prefFile               = "settings";
	//Name of the shared preference where the timestamp of the latest download is stored
	public static String prefLastTimeStampJson  = "lastTimeStampJson";

	//keys to store the selected categories to in the shared preference file
	public static String prefCatStages          = "catStages";
	public static String prefCatStagesOther     = "catStagesOther";
	public static String prefCatVillages        = "catVillages";
	public static String prefCatTopics          = "catTopics";
	public static String prefCatParking         = "catParking";
	public static String prefCatMedical         = "catMedical";
	public static String prefCatToilets         = "catToilets";
	public static String prefCatShuttle         = "catShuttle";
	public static String prefCatMisc            = "catMisc";

	public static String prefUsername           = "username";
	public static String prefLastLatitude       = "lastLatitude";
	public static String prefLastLongitude      = "lastLongitude";

	//initiliaze as null and use only with getCategories()
	private static ArrayList<Category> categories  = null;
	private static ArrayList<InfoItem> infoItems  = null;
	private static ArrayList<InfoItem> multimediaItems  = null;

	//offline map data: asset file and absolute path to the osmdroid folder
	public static String mapAssetFile           = "Wernigerode.zip";
	public static String osmdroidDir            = "/mnt/sdcard/osmdroid/";

	/**
	 * URLs to load data from.
	 * Complete URL for downloading data is composed from one of the URLs below and {@link #timeStampParam}+timestamp of the latest download.
	 **/
	public static String actorUrl               = "http://events.example/de/export.html?localevents[cmd]=json&localevents[view]=actor";
	public static String stagesUrl              = "http://events.example/de/export.html?localevents[cmd]=json&localevents[view]=location";
	public static String eventUrl               = "http://events.example/de/export.html?localevents[cmd]=json&localevents[view]=events";
	//time parameter for downloading actors, stages and events (appended to the URL)
	public static String timeStampParam         = "&localevents[time]=";
	public static String newsUrl                = "http://city.example/service/aktuelles/articlelist/xml/";

	//login credentials to use geofs
	public static String geofsUser              = "YOUR_GEOFS_USER";
	public static String geofsPwd               = "YOUR_GEOFS_PASSWORD";
	public static String geofsEndpoint          = "http://maps-service.example/webmap-lsa/ws/geofs/v1.3/?wsdl";

    //email address to send competition entries to
    public static String competitionEmail       = "photocontest@festival.example";

    //types of settable POIs
    public static final int POI_TYPE_IMAGE  = 1;
    public static String POI_TYPE_IMAGE_TITLE   = "Bild";
    public static final int POI_TYPE_TEXT   = 4;
    public static String POI_TYPE_TEXT_TITLE    = "Text";

// === GPS tracking global config =============================================================
    //minimum time between two GPS updates in ms
    public static int minTimeGPS        = 7000;
    //fastest GPS update interval in ms
    public static int fastestTimeGPS    = 2000;
    //minimal distance between two GPS position updates
    public static int minDistanceGPS = 5;

// === value for the prescribed image format ==================================================
    public static int IMAGE_UPLOAD_WIDTH = 1900;
    public static int IMAGE_UPLOAD_HEIGHT = 1200;


    //get a ArrayList with all the categories
	public static ArrayList<Category> getCategories()
	{
		if(categories == null)
		{
			categories = new ArrayList<Category>(9);
			categories.add(new Category("Medienbühnen", R.drawable.purple_marker));
			categories.add(new Category("weitere Bühnen", R.drawable.cyan_marker));
			categories.add(new Category("Regionaldörfer", R.drawable.orange_marker));
			categories.add(new Category("Themenbereiche", R.drawable.yellow_marker));
			categories.add(new Category("Parkplätze", R.drawable.blue_marker));
			categories.add(new Category("Sanitäter", R.drawable.red_marker));
			categories.add(new Category("Toiletten", R.drawable.green_marker));
			categories.add(new Category("Shuttleverkehr", R.drawable.magenta_marker));
			categories.add(new Category("Weitere Standorte", R.drawable.white_marker));
		}
		return categories;
	}


	//get a Category searched by the name
	public static Category getCategory(String name)
	{
		if(categories == null)
		{
			getCategories();
		}
		Category curCategory;
		for(Iterator<Category> iterator = categories.iterator();iterator.hasNext();)
		{
			curCategory = iterator.next();
			if(curCategory.name.equals(name))
			{
				return curCategory;
			}
		}
		return null;
	}



	public static ArrayList<InfoItem> getInfoItems()
	{
		if(infoItems == null)
		{
			//initialize the array and add entries to it
			infoItems = new ArrayList<InfoItem>(8);
			infoItems.add(new InfoItem("Anreise (INSA)", false, "http://www.starker-nahverkehr.de"));
			infoItems.add(new InfoItem("Sponsoren", true, "sponsoren.html"));
			infoItems.add(new InfoItem("Button", true, "button.html"));
			infoItems.add(new InfoItem("Service", true, "service.html"));
			infoItems.add(new InfoItem("Wettbewerb Mein SAT", true, "meinsat.html"));
			infoItems.add(new InfoItem("Webseite SAT 2014", false, "http://www.festival.example"));
			infoItems.add(new InfoItem("Über die App", true, "app.html"));
			infoItems.add(new InfoItem("Impressum", true, "impressum.html"));
		}
		return infoItems;
	}

	public static ArrayList<InfoItem> getMultimediaItems()
	{
		if(multimediaItems == null)
		{
			//initialize the array and add entries to it
			multimediaItems = new ArrayList<InfoItem>(3);
			multimediaItems.add(new InfoItem("Video über Wernigerode", false, "http://youtu.be/vIcSrQsiiKw"));
			multimediaItems.add(new InfoItem("Interaktives Programmheft", false, "http://www.calameo.com/read/0020966036e83ed4827b8"));
			multimediaItems.add(new InfoItem("Livestream Offener Kanal Wernigerode", false, "http://www.ok-wernigerode.de/ok-livestream.html"));
		}
		return multimediaItems;
	}

	//get the string representation
	public static String getPoiTypeTitle(int poiTypeID)
	{
		String ret = null;
        switch(poiTypeID)
        {
            case POI_TYPE_IMAGE:
                ret = POI_TYPE_IMAGE_TITLE;
                break;
            case POI_TYPE_TEXT:
                ret = POI_TYPE_TEXT_TITLE;
                break;
        }
        return ret;
	}


}
