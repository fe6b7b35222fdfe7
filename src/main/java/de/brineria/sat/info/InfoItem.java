/*
 * One list entry; toString gives the title shown in lists, and address is an asset path or a URI
 * depending on isLocal.
 */
package de.brineria.sat.info;

public class InfoItem
{
	
	public String title = null;
	public boolean isLocal = true;
	public String address = null;
	
	public InfoItem(String title, boolean isLocal, String address)
	{
		this.title = title;
		this.isLocal = isLocal;
		this.address = address;
	}
	
	
	@Override
	public String toString()
	{
		return title;
	}
}
