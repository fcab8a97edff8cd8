/*
 * An adapter that also builds its own screen: the constructor makes the progress bar and the grid
 * and sets them as the activity's content. setPlaylist turns the playlist's parallel arrays into
 * AudioItems and redraws everything. Binding sets each title and a click listener that calls
 * onTrackClick with that row's item.
 */
package com.MiraLor.cardib.latestsongs.allsongsoffline;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of a player screen: a progress bar above a grid, laid out by ColumnGridLayoutManager,
 * with one title per track of a playlist. A tap on a title passes its track on.
 */
final class PlayerViews extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnTrackClick {
        void onTrackClick(AudioItem item);
    }

    final ProgressBar progressBar;
    private final OnTrackClick onTrackClick;
    /**
     * Starts empty, so the grid shows no rows before the first setPlaylist.
     */
    private AudioItem[] items = new AudioItem[0];

    /** Makes the views and sets them as the activity's content; the progress bar starts hidden. */
    PlayerViews(Activity activity, OnTrackClick onTrackClick) {
        this.onTrackClick = onTrackClick;
        progressBar = new ProgressBar(activity);
        progressBar.setVisibility(View.GONE);
        // Made in code: a RecyclerView inflated from XML needs the library's own R class.
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        grid.setAdapter(this);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(progressBar);
        content.addView(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(content);
    }

    /** Shows the tracks of the playlist; none when it is null. */
    void setPlaylist(Playlist playlist) {
        // The count comes from files alone, so titles and descriptions must be at least as long or
        // indexing throws. For example, 3 files with 2 titles fail at i = 2.
        int count = playlist == null || playlist.files == null ? 0 : playlist.files.length;
        items = new AudioItem[count];
        for (int i = 0; i < count; i++)
            items[i] = new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i]);
        // The whole grid is redrawn, because the new array may differ in length and content.
        notifyDataSetChanged();
    }

    /** The text of an info dialog: the non-empty fields, one a line. */
    static String infoText(String... fields) {
        StringBuilder text = new StringBuilder();
        // Null and empty fields are skipped, and newlines go only between kept fields. For
        // example, ("A", "", null, "B") gives "A\nB".
        for (String field : fields)
            if (field != null && field.length() > 0)
                text.append(text.length() > 0 ? "\n" : "").append(field);
        return text.toString();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // The padding is in pixels, not dp.
        view.setPadding(24, 24, 24, 24);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AudioItem item = items[position];
        ((TextView) holder.itemView).setText(item.title);
        // The listener captures the item bound at this position, and a later rebind replaces it.
        holder.itemView.setOnClickListener(view -> onTrackClick.onTrackClick(item));
    }

    @Override
    public int getItemCount() {
        return items.length;
    }
}
