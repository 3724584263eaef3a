/*
 * Binds a Playlist's items to RecyclerView rows inflated from the layout id given to the
 * constructor, and hands row clicks and context-menu requests to the two listeners by adapter
 * position. Row count and row contents are read from the held playlist on every bind, so
 * setPlaylist, which calls notifyDataSetChanged, is the way to swap in a new list. A null playlist
 * shows no rows. Only the row at the playlist's current index is selected and shows the player
 * state's name; every other row hides its status view.
 */
package com.wellenix.wisin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, and the player's state on the current track.
 * A click plays a row; a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	/**
	 * Gets the row's adapter position; RecyclerView reports NO_POSITION (-1) while a data change
	 * is still pending layout.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater=LayoutInflater.from(context);
		this.clickListener=clickListener;
		this.menuListener=menuListener;
		this.playlist=playlist;
		this.rowLayoutRes=rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist=playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem of a row, null out of range. */
	public Object getItem(int position) {
		// Checks the playlist for null before asking it, so callers get null instead of an
		// exception when no list is set.
		return((playlist==null) ? null : playlist.getItem(position));
	}

	@Override
	public int getItemCount() {
		return((playlist==null) ? 0 : playlist.size());
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return(new ViewHolder(inflater.inflate(rowLayoutRes, parent, false)));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Binding only happens for positions below getItemCount, which is 0 while the playlist is
		// null.
		AudioItem item=playlist.getItem(position);
		boolean hasTitle=(item.title!=null)&&(item.title.length()>0);
		// A null or empty title falls back to the item's uri, so untitled tracks still show
		// something.
		holder.title.setText(hasTitle ? item.title : item.uri);
		holder.description.setText(item.description);
		boolean current=(position==playlist.getCurrentIndex());
		// With current index 2 and state Playing, only row 2 reads "Playing". GONE instead of
		// INVISIBLE lets the other rows give up the space.
		holder.status.setText(current ? playlist.playerState.name() : "");
		holder.status.setVisibility(current ? View.VISIBLE : View.GONE);
		holder.itemView.setSelected(current);
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView status;

		ViewHolder(View row) {
			super(row);
			title=row.findViewById(R.id.title);
			description=row.findViewById(R.id.description);
			status=row.findViewById(R.id.status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateContextMenu(menu, getAdapterPosition());
		}
	}
}
