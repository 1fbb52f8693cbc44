package material.manele.manele.dutacristian;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title (text1), description (text2) and, on the
 * current row, the player's state (track_state). A tap plays the row's track; a long press opens
 * the row's context menu, which the listener builds.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

  public interface OnTrackClickListener {
    void onTrackSelected(int trackIndex);
  }

  public interface OnTrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int track);
  }

  private final LayoutInflater inflater;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener contextMenuListener;
  private final int rowLayout;
  private Playlist playlist;

  public AudioListAdapter(Context context,
                          OnTrackClickListener clickListener,
                          OnTrackContextMenuListener contextMenuListener,
                          Playlist playlist,
                          int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * The track at position, or null outside the playlist.
   */
  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : "");
    holder.description.setText(item != null ? item.description : "");

    // The row at the current index stands out, and shows the player's state while it plays or is
    // paused.
    boolean current = playlist != null && playlist.isCurrentIndex(position);
    if (current) {
      holder.itemView.setBackgroundResource(R.color.current_track_row);
    } else {
      holder.itemView.setBackground(holder.background);
    }
    AudioService.State state = current ? playlist.state : null;
    holder.state.setVisibility(state == AudioService.State.Playing || state == AudioService.State.Paused
      ? View.VISIBLE : View.GONE);
    holder.state.setText(state == AudioService.State.Paused ? R.string.state_paused : R.string.state_playing);
  }

  public class ViewHolder extends RecyclerView.ViewHolder implements
    View.OnClickListener,
    View.OnCreateContextMenuListener {

    final TextView title;
    final TextView description;
    final TextView state;
    final Drawable background;

    ViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(android.R.id.text1);
      description = (TextView) itemView.findViewById(android.R.id.text2);
      state = (TextView) itemView.findViewById(R.id.track_state);
      background = itemView.getBackground();
      itemView.setOnClickListener(this);
      // Also makes the row long-clickable: a long press shows this context menu.
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // NO_POSITION (-1) while the row is being rebound; the listener ignores it.
      clickListener.onTrackSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
