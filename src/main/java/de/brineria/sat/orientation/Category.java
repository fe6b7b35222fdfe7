package de.brineria.sat.orientation;

/**
 * Kategorie für die Orientierung.
 * Beinhaltet den Schlüssel der Kategorie und den Marker für diese Kategorie.
 */
public class Category {

	/** Schlüssel und Name der Kategorie. */
	public String name;

	/** Id des Resources, die die Pin darstellt */
	public int pinResId;

	/**
	 * Legt eine Kategorie an.
	 * @param name Name der Kategorie
	 * @param pinResId ID des Resources, die die Pin darstellt
	 */
	public Category (String name, int pinResId) {
		// The name is the key that Config.getCategory looks up for a stage's category column.
		this.name = name;
		this.pinResId = pinResId;
	}
}
