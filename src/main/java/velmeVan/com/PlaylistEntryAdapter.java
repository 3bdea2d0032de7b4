/*
 * Binds PlaylistEntry items to list rows, recycling row views and caching their child lookups in a
 * ViewHolder stored as the row's tag. getView takes a recycled or newly inflated row and sets its
 * background, texts, rating image, icon or cover, and checkbox from the entry at that position.
 * The checkbox listener is added once per row when its holder is built. It writes the user's tick
 * back into whichever entry the row currently shows, found through the checkbox's tag.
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

//Playlist Row
public final class PlaylistEntryAdapter extends ArrayAdapter<PlaylistEntry> 
{
	/**
	 * Holds the child views of one row, so findViewById runs once per inflated row rather than on
	 * every bind.
	 */
	private static class ViewHolder 
	{
		public TextView titleView;
		public TextView subTitleView;
		public TextView albumAndYearView;
		public TextView trackLength;
		public TextView trackNumber;
		public ImageView imageView;
		public ImageView trackRating;
		public CheckBox checkBoxItem;
	}

	private final int itemLayoutResource;

	/**
	 * Passes 0 as the layout because getView is overridden and inflates itemLayoutResource
	 * itself.
	 */
	public PlaylistEntryAdapter(final Context context, final int itemLayoutResource) 
	{
		super(context, 0);
		this.itemLayoutResource = itemLayoutResource;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) 
	{
		final View view = getWorkingView(convertView);
		final ViewHolder viewHolder = getViewHolder(view);
		final PlaylistEntry playlistEntry = getItem(position);

		//Highlight
		if (playlistEntry.getHighlight())
		{
			// 0x44FFFFFF is white at alpha 0x44, a faint overlay, while the other branch uses
			// alpha 0 and leaves the row transparent. Both branches must set a color because
			// recycled rows keep the previous entry's background.
			view.setBackgroundColor(0x44FFFFFF);
		}
		else
		{
			view.setBackgroundColor(0xFFFFFF);
		}
		//Set Info
		viewHolder.titleView.setText(playlistEntry.getTitle());

		final String formattedSubTitle = String.format("%s", playlistEntry.getAuthor());
		viewHolder.subTitleView.setText(formattedSubTitle);

		final String formattedAlbumAndYear = String.format("%s, %s", playlistEntry.getAlbum(), playlistEntry.getYear());
		viewHolder.albumAndYearView.setText(formattedAlbumAndYear);

		viewHolder.trackLength.setText(playlistEntry.getLength());
		// Track numbers are shown one higher than stored: an entry holding 0 displays "1".
		viewHolder.trackNumber.setText(String.valueOf(playlistEntry.getTrackNumber() + 1));

		//Rating
		if (playlistEntry.getRating() <= 0)
		{
			// Ratings map to eleven images in steps of 25, with inclusive upper bounds. A rating
			// of 0 or less gives 00of50, 60 falls in the up-to-75 step and gives 15of50, and
			// anything above 225 gives 50of50.
			viewHolder.trackRating.setImageResource(R.drawable.rating00of50);
		}
		else
			if (playlistEntry.getRating() <= 25)
			{
				viewHolder.trackRating.setImageResource(R.drawable.rating05of50);
			}
			else
				if (playlistEntry.getRating() <= 50)
				{
					viewHolder.trackRating.setImageResource(R.drawable.rating10of50);
				}
				else
					if (playlistEntry.getRating() <= 75)
					{
						viewHolder.trackRating.setImageResource(R.drawable.rating15of50);
					}
					else
						if (playlistEntry.getRating() <= 100)
						{
							viewHolder.trackRating.setImageResource(R.drawable.rating20of50);
						}
						else
							if (playlistEntry.getRating() <= 125)
							{
								viewHolder.trackRating.setImageResource(R.drawable.rating25of50);
							}
							else
								if (playlistEntry.getRating() <= 150)
								{
									viewHolder.trackRating.setImageResource(R.drawable.rating30of50);
								}
								else
									if (playlistEntry.getRating() <= 175)
									{
										viewHolder.trackRating.setImageResource(R.drawable.rating35of50);
									}
									else
										if (playlistEntry.getRating() <= 200)
										{
											viewHolder.trackRating.setImageResource(R.drawable.rating40of50);
										}
										else
										{
											if (playlistEntry.getRating() <= 225)
											{
												viewHolder.trackRating.setImageResource(R.drawable.rating45of50);
											}
											else
											{
												viewHolder.trackRating.setImageResource(R.drawable.rating50of50);
											}
										}

		//Icon
		if (playlistEntry.getIcon() != -1)
		{
			// Any icon other than -1 is a drawable resource id; -1 makes the row show the entry's
			// cover bitmap instead.
			viewHolder.imageView.setImageResource(playlistEntry.getIcon());
		}
		else
		{
			viewHolder.imageView.setImageBitmap(playlistEntry.getCover());
		}

		//Checkbox
		viewHolder.checkBoxItem.setTag(playlistEntry);
		// The tag set just above lets the shared click listener find this entry. setChecked does
		// not fire that OnClickListener, so binding never writes back into the entry.
		viewHolder.checkBoxItem.setChecked(playlistEntry.isChecked());


		// GONE removes the checkbox from the layout rather than just hiding it, so the other views
		// take its space.
		if (playlistEntry.checkboxState() == true)
		{
			viewHolder.checkBoxItem.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.checkBoxItem.setVisibility(View.GONE);
		}

		return view;
	}

	private View getWorkingView(final View convertView) 
	{
		// The workingView is basically just the convertView re-used if possible
		// or inflated new if not possible
		View workingView = null;

		// convertView is null when the list has no recycled row to offer; otherwise it already
		// carries a ViewHolder tag from an earlier bind.
		if(null == convertView) 
		{
			final Context context = getContext();
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
		// The viewHolder allows us to avoid re-looking up view references

		// Since views are recycled, these references will never change
		final Object tag = workingView.getTag();
		ViewHolder viewHolder = null;

		// A view without a ViewHolder tag is a fresh inflation and gets its holder built here.
		if(null == tag || !(tag instanceof ViewHolder)) 
		{
			viewHolder = new ViewHolder();

			viewHolder.titleView = (TextView) workingView.findViewById(R.id.news_entry_title);
			viewHolder.subTitleView = (TextView) workingView.findViewById(R.id.news_entry_subtitle);
			viewHolder.albumAndYearView = (TextView) workingView.findViewById(R.id.news_entry_album_and_year);
			viewHolder.trackLength = (TextView) workingView.findViewById(R.id.news_entry_track_length);
			viewHolder.trackNumber = (TextView) workingView.findViewById(R.id.news_entry_track_number);
			viewHolder.trackRating = (ImageView) workingView.findViewById(R.id.imageRatingSong);
			viewHolder.imageView = (ImageView) workingView.findViewById(R.id.news_entry_icon);
			viewHolder.checkBoxItem = (CheckBox) workingView.findViewById(R.id.news_entry_checkBox);

			if (viewHolder.checkBoxItem != null)
			{
				// Registered once per inflated row. Because it reads the entry from the tag on
				// each click, it stays correct after the row is rebound to another entry.
				viewHolder.checkBoxItem.setOnClickListener( new View.OnClickListener() 
				{  
					public void onClick(View v) 
					{  
						CheckBox cb = (CheckBox) v ;
						PlaylistEntry entry = (PlaylistEntry) cb.getTag();
						entry.setChecked(cb.isChecked()); 
					}  
				});
			}

			workingView.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (ViewHolder) tag;
		}

		return viewHolder;
	}

}
