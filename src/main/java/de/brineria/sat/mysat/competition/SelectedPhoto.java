package de.brineria.sat.mysat.competition;

/**
 * Klasse zum merken der ausgewaehlten Bilder.
 */
public class SelectedPhoto {

	/**
	 * poiid des Bilder
	 */
	public int poiid = 0;
	/**
	 * Titel des Bildes
	 */
	public String title = null;
	/**
	 * Dateiname des Bildes
	 */
	public String file = null;
	

	/**
	 * Plain value holder for one chosen photo; fields are public and set as given.
	 */
	public SelectedPhoto(int poiid, String title, String file)
	{
		super();
		this.poiid = poiid;
		this.title = title;
		this.file = file;
	}


	/**
	 * Two photos count as equal when their poiid matches; title and file are not compared.
	 */
	@Override
	public boolean equals(Object o)
	{
		return poiid == ((SelectedPhoto) o).poiid;
	}
}
