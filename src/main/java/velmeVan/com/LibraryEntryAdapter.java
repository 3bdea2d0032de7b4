/*
 * Binds LibraryEntry items to list rows. It inflates the layout only when no recycled row is
 * offered and caches the child views in a ViewHolder kept as the row's tag. Each bind copies name,
 * counter, cover and checked state into the row and shows or hides the checkbox. The checkbox's
 * own tag points at its current entry, so a tap writes the new state back to that entry. The list
 * starts empty and is filled through ArrayAdapter's add methods.
 */
package velmeVan.com;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class LibraryEntryAdapter extends ArrayAdapter<LibraryEntry> {

	private final int itemLayoutResource;

	public LibraryEntryAdapter(final Context context, final int itemLayoutResource) {
	    // The resource id 0 passed up is never used, because getView inflates itemLayoutResource
	    // itself.
	    super(context, 0);
	    this.itemLayoutResource = itemLayoutResource;
	}
	
	@Override 
	public View getView(final int position, final View convertView, final ViewGroup parent) { 
		final View workingView = getWorkingView(convertView);
		final ViewHolder viewHolder = getViewHolder(workingView);
		final LibraryEntry object = getItem(position); 
		
		viewHolder.artistView.setText(object.getName());
		viewHolder.counterView.setText(object.getCounter());
		viewHolder.imageView.setImageBitmap(object.getCover());
		// Retagging on every bind keeps the click listener pointed at the right entry after a
		// recycled row starts showing a different item.
		viewHolder.checkBoxItem.setTag(object);
		// Needed because a recycled row still carries the previous item's tick.
		viewHolder.checkBoxItem.setChecked(object.isChecked());
		if (object.checkboxState())
			viewHolder.checkBoxItem.setVisibility(View.VISIBLE);
		else
			viewHolder.checkBoxItem.setVisibility(View.GONE);		
		return workingView;
	}
	
	private View getWorkingView(final View convertView)
	{
		// The workingView is basically just the convertView re-used if possible
		// or inflated new if not possible
		View workingView = null;
	 
		if(null == convertView)
		{
			final Context context = getContext();
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 
			// Inflating with a null parent means the root's layout params from the XML are not
			// applied.
			workingView = inflater.inflate(itemLayoutResource, null);
		}
		else
		{
			workingView = convertView;
		}
	 
		return workingView;
	}
	
	private ViewHolder getViewHolder(final View workingView)
	{
		final Object tag = workingView.getTag();
	 	ViewHolder viewHolder;
	 
		// A row whose tag holds something other than a ViewHolder gets a fresh holder that
		// overwrites the tag.
		if(null != tag && tag instanceof ViewHolder)
		{
			viewHolder = (ViewHolder)tag;
		}
		else
		{
			viewHolder = new ViewHolder();
			viewHolder.artistView = (TextView)workingView.findViewById(R.id.list_library_name);
			viewHolder.counterView = (TextView)workingView.findViewById(R.id.list_library_counter);
			viewHolder.imageView = (ImageView)workingView.findViewById(R.id.list_library_icon);
			viewHolder.checkBoxItem = (CheckBox) workingView.findViewById(R.id.list_library_entry_checkBox);
			// The listener is attached once per inflated row rather than on each bind; it reads
			// the entry from the tag at click time.
			if (viewHolder.checkBoxItem != null)
				viewHolder.checkBoxItem.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						LibraryEntry entry = (LibraryEntry) cb.getTag();
						entry.setChecked(cb.isChecked());
					}
				});
	 
			workingView.setTag(viewHolder);
	 
		}
		return viewHolder;
	 
	}
	
	private static class ViewHolder {
		public TextView artistView;
		public TextView counterView;
		public ImageView imageView;
		public CheckBox checkBoxItem;
	} 
}
