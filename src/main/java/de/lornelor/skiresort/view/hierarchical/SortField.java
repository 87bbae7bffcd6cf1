/*
 * Plain holder pairing a display caption with a sort column and an ascending flag.
 */
package de.lornelor.skiresort.view.hierarchical;

class SortField
{
	String caption;
	String field;
	boolean asc;
	
	public SortField(String caption, String field,boolean asc)
	{
		super();
		this.caption=caption;
		this.field=field;
		this.asc=asc;
	}
}
