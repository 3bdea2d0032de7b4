/*
 * One row of a library list: an id, a display name, counter text, an optional cover and a path. It
 * also carries two flags for the row's checkbox, whether it is ticked and whether it is shown. The
 * cover and both flags can change after construction, while the other fields stay fixed.
 */
package velmeVan.com;

import android.graphics.Bitmap;

final class LibraryEntry {
	private final Integer id;
	private final String name;
	private final String songPath;
	private final String counter;
	/**
	 * May be null, and is replaced through setCover; the adapter passes it straight to the row's
	 * ImageView.
	 */
	private Bitmap cover;
	private boolean checked = false;
	private boolean checkbox = false;

	/**
	 * This form always shows the checkbox; the seven-argument form lets the caller hide it.
	 */
	public LibraryEntry(Integer artistID, String artistName, String counter,
			Bitmap artistCover, String path, boolean checked) {
		this.id = artistID;
		this.name = artistName;
		this.cover = artistCover;
		this.songPath = path;
		this.counter = counter;
		this.checked = checked;
		this.checkbox = true;
	}

	public LibraryEntry(Integer artistID, String artistName, String counter,
			Bitmap artistCover, String path, boolean checked, boolean checkbox) {
		this.id = artistID;
		this.name = artistName;
		this.cover = artistCover;
		this.songPath = path;
		this.counter = counter;
		this.checked = checked;
		this.checkbox = checkbox;
	}

	public Integer getID() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getCounter() {
		return this.counter;
	}

	public void setCover(Bitmap artistCover) {
		this.cover = artistCover;
	}

	public Bitmap getCover() {
		return this.cover;
	}

	public String getPath() {
		return this.songPath;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public void showCheckbox(boolean checkbox) {
		this.checkbox = checkbox;
	}

	public boolean checkboxState() {
		return checkbox;
	}
}
