/*
 * Rows are bound from the adapter's current Playlist: position i shows playlist.getItem(i). The
 * playlist's serviceState is drawn only on the row its current index points at. setPlaylist swaps
 * the list and redraws every row. Taps and context menus send the holder's adapter position back
 * through the two listeners, so callers always work in playlist positions.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist: title, description and, on the current track, the
 * service's play state. A tap plays the row; its context menu is built by the TrackMenuListener
 * plus a "Track info" item (group 6).
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

  public interface TrackClickListener {
    void onItemClick(int pos);
  }

  public interface TrackMenuListener {
    void buildTrackMenu(ContextMenu menu, int pos);
  }

  /**
   * An inner class, so each holder can reach the adapter's listeners.
   */
  class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final ImageView playState;

    ViewHolder(View view) {
      super(view);
      title = view.findViewById(R.id.title);
      description = view.findViewById(R.id.description);
      playState = view.findViewById(R.id.play_state);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition gives the row's position at the moment of the tap, even if rows were
      // rebound since the holder was created.
      clickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
      int pos = getAdapterPosition();
      // The listener's items are added first and the info item last; every item's id is the row
      // position, so a selection handler reads the track from getItemId.
      menuListener.buildTrackMenu(menu, pos);
      menu.add(6, pos, Menu.NONE, R.string.track_info);
    }
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final TrackMenuListener menuListener;
  private final int rowLayout;
  /**
   * May be null; the adapter then reports no rows.
   */
  private Playlist playlist;

  public TrackAdapter(Context context, TrackClickListener clickListener,
      TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Redraws all rows, since the new list may differ in length and order.
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // With no playlist the count is 0, so onBindViewHolder never reaches the unchecked playlist
    // below.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // Rows other than the current one get a null state and so a hidden icon.
    AudioService.State state = playlist.isCurrentIndex(position) ? playlist.serviceState : null;
    // STOPPED hides the icon as well; PAUSED shows the pause icon, and any other state shows the
    // play icon.
    if (state == null || state == AudioService.State.STOPPED) {
      holder.playState.setVisibility(View.GONE);
    } else {
      holder.playState.setImageResource(state == AudioService.State.PAUSED
          ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
      holder.playState.setVisibility(View.VISIBLE);
    }
  }
}
