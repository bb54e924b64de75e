/*
 * Runs one album's screen: the album's artist, description, cover and track list, where tracks can
 * be played, downloaded or inspected. onCreate registers two local broadcast receivers and binds
 * the cache service. It then shows the held playlist or starts the subclass's playlist service to
 * load one, and a not-loaded broadcast makes it build a skeletal playlist and request an expand. A
 * track-info lookup shows progress dialog 3 and runs an ItemLookup. Its listener returns through
 * showTrackInfo, which hands off on the UI thread to one of three subclass callbacks that fill the
 * track fields and open dialog 2.
 */
package com.draderen.farrukoofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * An album screen: cover, artist, description and tracks of one album. The subclass names the
 * album's playlist service, its resources and its track info callbacks.
 */
public abstract class AudioActivity extends Activity {
    // Shown by dialog 2; the track info callbacks fill them.
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * Set true by the callbacks just before dialog 2 is shown, and reset to false by that dialog's
     * dismiss listener.
     */
    boolean trackInfoShown;
    /**
     * Written by the subclass item listeners, and only for error codes -3 and -1.
     */
    String errorMessage;

    /**
     * Built by refreshDialogFields. It is used as the message when dialog 2 is first created.
     */
    private String trackInfoText = "";
    /**
     * Held so that refreshDialogFields can update dialog 2 after its first showing. Activity
     * reuses a created dialog for later showDialog(2) calls, so onCreateDialog does not run again.
     */
    private AlertDialog trackInfoDialog;
    /**
     * The lookup in progress. Each new lookup replaces it, and clearPendingState sets it to null.
     */
    private ItemLookup itemLookup;
    /**
     * Null until the binder connects and again after a disconnect. Status text and download
     * actions check for this.
     */
    private AudioCacheService cacheService;
    /**
     * Set only by showPlaylist. The adapter reports 0 rows while it is null.
     */
    private Playlist playlist;
    private TrackAdapter adapter;
    private AspectRatioImageView cover;
    private TextView artist;
    private TextView description;
    private LocalBroadcastManager broadcastManager;

    abstract String getAlbumId();

    abstract Class<? extends Service> getPlaylistService();

    abstract Intent createLoadIntent(String filename);

    abstract String getActionPrefix();

    abstract String getExtraPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract boolean isLoadingOrExpanding();

    abstract int getTitleId();

    abstract int getArtistId();

    abstract int getDescriptionId();

    abstract int getCoverId();

    abstract int getFilesId();

    abstract int getTitlesId();

    abstract int getDescriptionsId();

    abstract int getTrackTypesId();

    abstract ItemLookup.ItemListener createItemListener(AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** Shows dialog 2 for a track that is not downloaded. */
    abstract Runnable createResetRunnable(AudioItem item);

    /** Tells the user the lookup failed. */
    abstract Runnable createErrorRunnable();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder returned for AudioCacheService is expected to be a ServiceBinder that
            // exposes the service.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the service at this album's cache file, for example "audio472459.cache",
            // before any status is read.
            cacheService.changeCache(getAlbumId() + ".cache");
            // Rows bound before the connection showed no status, so they are redrawn now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no service, getStatusText falls back to CacheItem.empty() and the download,
            // cancel and delete actions do nothing.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist file did not exist, so a playlist is built from the album's resources
            // instead.
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((getActionPrefix() + "broadcast.ERROR").equals(action)) {
                Toast.makeText(AudioActivity.this, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
            } else {
                // Only PLAYLIST_LOADED and PLAYLIST_EXPANDED reach this branch, given the filter
                // built in onCreate. showPlaylist ignores a null playlist.
                showPlaylist(getCurrentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four cache actions redraws every row, so each status text is computed
            // again.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_activity);
        cover = findViewById(R.id.cover);
        artist = findViewById(R.id.artist);
        description = findViewById(R.id.description);
        adapter = new TrackAdapter();
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new LinearLayoutManager(this));
        tracks.setAdapter(adapter);

        // The services' broadcasts carry CATEGORY_DEFAULT, so the filters must hold it to match.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The action names depend on getActionPrefix, so each album screen only hears its own
        // playlist service.
        IntentFilter playlistFilter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addAction(getActionPrefix() + "broadcast.ERROR");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        // Cache actions are fixed strings shared by every album screen.
        IntentFilter cacheFilter = new IntentFilter("com.example.farrukoofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.example.farrukoofflinealbums.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.example.farrukoofflinealbums.AudioCache.broadcast.DELETED");
        cacheFilter.addAction("com.example.farrukoofflinealbums.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // BIND_AUTO_CREATE starts the cache service if needed. The connection callback then
        // selects the cache file.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // An existing playlist is shown at once. Otherwise a load starts only if none is already
        // loading or expanding, and a load in progress will still broadcast its result.
        Playlist current = getCurrentPlaylist();
        if (current != null) {
            showPlaylist(current);
        } else if (!isLoadingOrExpanding()) {
            // For example, album "audio471013" loads "audio471013.playlist".
            startService(createLoadIntent(getAlbumId() + ".playlist"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another album screen may have selected its own cache file meanwhile.
        if (cacheService != null) {
            cacheService.changeCache(getAlbumId() + ".cache");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // The receivers and the binding made in onCreate are released here, before the activity is
        // destroyed.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pause) {
            // Pause and stop go to AudioService as start commands. The screen keeps no reference
            // to the player.
            startService(new Intent(AudioService.ACTION_PAUSE, null, this, AudioService.class));
            return true;
        }
        if (item.getItemId() == R.id.stop) {
            startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Created once with the text current at that moment. Later text changes reach it
            // through refreshDialogFields.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, including the OK button, clears the flag.
                    trackInfoShown = false;
                }
            });
            return trackInfoDialog;
        }
        if (id == 3) {
            // Indeterminate, with no cancel handling here. It is closed by removeDialog(3) in each
            // of the three result handlers.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called by the item listener on the lookup's thread.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        // Dialogs, views and the track fields are only touched on the UI thread, whatever thread
        // the lookup calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // failed is checked before path, so a failed result with a null path gets the
                // error toast and not dialog 2.
                if (result.failed) {
                    createErrorRunnable().run();
                } else if (result.path == null) {
                    // A successful result without a path falls back to title and path only.
                    createResetRunnable(item).run();
                } else {
                    createTrackInfoCallback(item).onTrackInfo(result.info);
                }
            }
        });
    }

    void resetTrackInfo() {
        // Clears every field so that a callback cannot leave values from the previous track.
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackPath = "";
    }

    /**
     * Writes the track fields into dialog 2's text, one labelled line each, leaving out blank
     * ones.
     */
    void refreshDialogFields() {
        // Labels must come in the same order as the values below, with at least six entries, since
        // labels[i] is read for each value.
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        String[] values = {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null and empty values are skipped. For example, with only title "Intro" and path
            // "a.mp3", the text is labels[0] + ": Intro", a newline, then labels[5] + ": a.mp3".
            if (values[i] != null && values[i].length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(labels[i]).append(": ").append(values[i]);
            }
        }
        trackInfoText = text.toString();
        // Null until dialog 2 is first created. Before that, the new text is picked up when the
        // dialog is built.
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    void clearPendingState() {
        itemLookup = null;
    }

    private void lookUpTrackInfo(AudioItem track) {
        // The progress dialog is shown before the lookup starts, so any of the three handlers can
        // remove it.
        showDialog(3);
        // The listener is bound to this track, so a result is applied to this track even if the
        // user selects another in the meantime.
        itemLookup = new ItemLookup(cacheService, track, createItemListener(track));
        itemLookup.start();
    }

    private void showPlaylist(Playlist playlist) {
        // A null playlist is ignored, which keeps the previous one, or none, on screen.
        if (playlist != null) {
            this.playlist = playlist;
            artist.setText(playlist.artist);
            description.setText(playlist.description);
            // Artwork is optional. Without it, the cover view keeps whatever the layout gives it.
            if (playlist.artwork != null) {
                Glide.with(this).load(playlist.artwork).into(cover);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets a playlist holding only the album's details and has the playlist service add the
     * tracks from the album's arrays and save it.
     */
    private void expandPlaylist() {
        // The skeleton takes the album id and title. Its tracks are left for the service to add.
        Playlist skeletal = new Playlist(getAlbumId(), getString(getTitleId()));
        skeletal.description = getString(getDescriptionId());
        skeletal.artist = getString(getArtistId());
        skeletal.artwork = "android.resource://" + getPackageName() + "/drawable/"
                + getResources().getResourceEntryName(getCoverId());
        // Stored as the current playlist before the service is started, so the album details are
        // available while expanding.
        setCurrentPlaylist(skeletal);
        Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, getPlaylistService());
        intent.putExtra(getExtraPrefix() + "FILES_RES_ID", getFilesId());
        intent.putExtra(getExtraPrefix() + "TITLES_RES_ID", getTitlesId());
        intent.putExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", getDescriptionsId());
        intent.putExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", getTrackTypesId());
        intent.putExtra(getExtraPrefix() + "FILENAME", getAlbumId() + ".playlist");
        // Together with FILENAME, this asks the service to write the expanded playlist to "<album
        // id>.playlist".
        intent.putExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTrackActions(final AudioItem track) {
        new AlertDialog.Builder(this)
                .setTitle(track.title)
                .setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Items are chosen by position in R.array.track_actions: 0 is the lookup,
                        // 1 download, 2 cancel, and every higher index deletes the download.
                        if (which == 0) {
                            // The lookup runs even when the cache service is not bound.
                            lookUpTrackInfo(track);
                        } else if (cacheService != null) {
                            if (which == 1) {
                                cacheService.downloadFile(track.path);
                            } else if (which == 2) {
                                cacheService.cancelDownload(track.path);
                            } else {
                                cacheService.deleteDownload(track.path);
                            }
                        }
                    }
                })
                .show();
    }

    private String getStatusText(AudioItem track) {
        // When the service is unbound, an empty item is used, which shows the downloaded text or
        // an empty string.
        CacheItem item = cacheService != null ? cacheService.getItem(track.path) : CacheItem.empty();
        switch (item.status) {
            case QUEUED:
                return getString(R.string.status_queued);
            case DOWNLOADING:
                return getString(R.string.status_downloading);
            case CANCELLED:
                return getString(R.string.status_cancelled);
            case ERROR:
                return getString(R.string.status_error);
            default:
                // Covers every status not listed above. Text appears only when the file is
                // downloaded.
                return item.downloaded ? getString(R.string.status_downloaded) : "";
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.audio_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Only called for positions below getItemCount, which is 0 while playlist is null.
            AudioItem track = playlist.tracks.get(position);
            holder.title.setText(track.title);
            holder.status.setText(getStatusText(track));
        }

        @Override
        public int getItemCount() {
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION comes back while the adapter is being updated. Such a click is ignored.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The whole playlist is handed to the player, starting at the tapped track.
                AudioService.play(AudioActivity.this, playlist, position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                showTrackActions(playlist.tracks.get(position));
            }
            // The long click is reported as handled, so no plain click follows it.
            return true;
        }
    }
}
