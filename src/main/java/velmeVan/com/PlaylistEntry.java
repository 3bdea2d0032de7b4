/*
 * Carries one track's details for a playlist row, together with the row state that
 * PlaylistEntryAdapter reads when binding a view: highlight, whether the checkbox is shown and
 * ticked, and the cover bitmap. Track details are fixed at construction except track number, icon
 * and cover, which have setters. The adapter's checkbox listener writes ticks back through
 * setChecked.
 */
package velmeVan.com;

import android.graphics.Bitmap;

public final class PlaylistEntry
{
	//Private Attributes
	private  final String title;
	private  final String artist;
	private  final String album;
	private  final String year;
	/**
	 * Rating drives the adapter's star image in steps of 25, from 0 or less up to anything above
	 * 225.
	 */
	private  final Integer rating;
	private  final String length;
	/**
	 * Shown by the adapter as this value plus one.
	 */
	private  Integer trackNumber;
	/**
	 * An icon of -1 makes the adapter show the cover bitmap instead of a drawable resource.
	 */
	private  Integer icon;
	private  final String path;

	private  boolean checked = false;
	private  boolean checkbox = false;
	private  boolean highlight = false;

	/**
	 * Starts true and is not read or cleared by anything here; only setCoverDirty changes it.
	 */
	private  boolean coverDirty = true;
	private  Bitmap cover;


	//Constructor
	public PlaylistEntry(String a_Title, String a_Artist, String a_Album, String a_Year, Integer a_Rating, String a_Length, Integer a_TrackNumber, Integer a_Icon, String a_Path, Bitmap a_Cover, boolean a_Checked, boolean a_Checkbox) 
	{
		this.title = a_Title;
		this.artist = a_Artist;
		this.album = a_Album;
		this.year = a_Year;
		this.rating = a_Rating;
		this.length = a_Length;
		this.trackNumber = a_TrackNumber;
		this.icon = a_Icon;
		this.path = a_Path;
		this.cover = a_Cover;
		this.checked = a_Checked;
		this.checkbox = a_Checkbox;
	}

	//Public Methods
	public void setTextHighlight(boolean a_Highlight)
	{
		highlight = a_Highlight;
	}

	public boolean getHighlight()
	{
		return highlight;
	}

	public void setCoverDirty(boolean a_Dirty)
	{
		coverDirty = a_Dirty;
	}

	public boolean getCoverDirty()
	{
		return coverDirty;
	}

	public String getTitle() 
	{
		return title;
	}

	public String getAuthor() 
	{
		return artist;
	}

	public String getAlbum() 
	{
		return album;
	}

	public String getYear() 
	{
		return year;
	}

	public Integer getRating() 
	{
		return rating;
	}

	public String getLength() 
	{
		return length;
	}

	public Integer getTrackNumber() 
	{
		return trackNumber;
	}

	public void setTrackNumber(Integer a_TrackNumber) 
	{
		trackNumber = a_TrackNumber;
	}

	public Integer getIcon() 
	{
		return icon;
	}

	public String getPath() 
	{
		return path;
	}

	public void setCover(Bitmap a_Bitmap)
	{
		cover = a_Bitmap;
	}

	public Bitmap getCover()
	{
		return cover;
	}

	public void setIcon(Integer a_Icon) 
	{
		icon = a_Icon;
	}

	public void setChecked(boolean a_Checked) 
	{
		checked = a_Checked;
	}

	public boolean isChecked() 
	{
		return checked;
	}

	public void showCheckbox(boolean a_Checkbox) 
	{
		checkbox = a_Checkbox;
	}

	public boolean checkboxState() 
	{
		return checkbox;
	}
}
