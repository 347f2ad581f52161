/*
 * Drives the player screen. onCreate builds the grid adapter over tracks, registers for the
 * playlist manager's local broadcasts and requests a load of the playlist file, and the receiver
 * fills tracks. Tapping a track shows dialog 3 and reads its info on a worker thread. The static
 * helpers serve the listener and runnable classes, which fill the track fields that onCreateDialog
 * reads when building dialog 2.
 */
package com.obvavik.jokertingtones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: its playlist's tracks in a grid, and a chosen track's info in a dialog (2),
 * with a progress dialog (3) while the info is read. The playlist comes from the app's playlist
 * file; on the first start there is none, so the bundled playlist is expanded and saved to it.
 */
public class Audioplayer_1604044023_16507fe8c2 extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.xml";

    String trackInfoError;
    /**
     * The track fields are cleared by resetTrackDetails and read by onCreateDialog for dialog 2.
     */
    boolean trackInfoShown;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackSource;

    /**
     * This is the adapter's backing list. It is changed only in the receiver, which
     * LocalBroadcastManager runs on the main thread.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audioplayer_1604044023_16507fe8c2_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // An empty playlist is set first, and the expand service is started. Its EXPANDED
                // broadcast then takes the else branch and fills the grid.
                Audioplayer_1604044023_16507fe8c2_PlaylistManager.setLoadedPlaylist(
                        new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name)));
                startService(Audioplayer_1604044023_16507fe8c2_PlaylistManager.createExpandIntent(context, R.array.playlist_files,
                        R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, PLAYLIST_FILENAME));
            } else {
                // The playlist's tracks are copied in, so the adapter keeps its own list, and
                // notifyDataSetChanged redraws the grid.
                tracks.clear();
                tracks.addAll(Audioplayer_1604044023_16507fe8c2_PlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // Each bind replaces the click listener with one for the item now at this
                // position.
                holder.itemView.setOnClickListener(view -> showTrackInfo(item));
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        final RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);

        final IntentFilter filter = new IntentFilter(Audioplayer_1604044023_16507fe8c2_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1604044023_16507fe8c2_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1604044023_16507fe8c2_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load is started, so the result broadcast cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1604044023_16507fe8c2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // This matches the registration in onCreate, so the receiver does not outlive the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Shows dialog 3 while the track's info is read off the main thread; the callbacks then show
     * dialog 2, or a toast after a failure.
     */
    void showTrackInfo(final AudioItem item) {
        // Shown on the main thread before the worker starts, so dialog 3 is up for the whole
        // request.
        showDialog(3);
        final TrackInfoRequest request = new TrackInfoRequest(item.source, new Audioplayer_1604044023_16507fe8c2_TrackInfoListener(this, item));
        new Thread(() -> {
            // Only a false result from execute posts the failure toast here.
            if (!request.execute()) {
                runOnUiThread(new Audioplayer_1604044023_16507fe8c2_ShowFailureToast(this));
            }
        }).start();
    }

    /**
     * Hands the track's details to the details callback on the main thread, or, when the file has
     * no artist, album or genre, shows the track without them.
     */
    static void updateTrackInfo(final Audioplayer_1604044023_16507fe8c2 screen, final AudioItem item, final TrackInfo info) {
        // The blank runnable is used only when all three are null. Otherwise nulls become "", so
        // artist "X" with no album or genre gives TrackDetails("X", "", "").
        if ((info.artist == null) && (info.album == null) && (info.genre == null)) {
            screen.runOnUiThread(new Audioplayer_1604044023_16507fe8c2_ShowBlankDetails(screen, item));
        } else {
            final TrackDetails details = new TrackDetails(blankIfNull(info.artist), blankIfNull(info.album), blankIfNull(info.genre));
            // The details listener is built and called inside the posted lambda, on the main
            // thread.
            screen.runOnUiThread(() -> new Audioplayer_1604044023_16507fe8c2_DetailsListener(screen, item).onDetailsLoaded(details));
        }
    }

    private static String blankIfNull(final String value) {
        return (value != null) ? value : "";
    }

    static void resetTrackDetails(final Audioplayer_1604044023_16507fe8c2 screen) {
        screen.trackTitle = "";
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackGenre = "";
        screen.trackComment = "";
        screen.trackSource = "";
        // Cleared with the fields, so the flag is false until a listener or runnable fills them
        // again.
        screen.trackInfoShown = false;
    }

    /**
     * Drops the cached dialog 2, so that showDialog builds it anew from the current fields.
     */
    static void prepareTrackDialog(final Audioplayer_1604044023_16507fe8c2 screen) {
        screen.removeDialog(2);
    }

    static void refreshDisplay(final Audioplayer_1604044023_16507fe8c2 screen) {
        // The screen title follows the track title, which may be "" right after a reset.
        screen.setTitle(screen.trackTitle);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Only ids 3 and 2 are built here. Any other id goes to Activity's default.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment, trackSource))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
