/*
 * Runs a playlist screen that subclasses configure through the constructor and the abstract hooks.
 * onCreate registers a local broadcast receiver, binds AudioCacheService and asks the load service
 * for the playlist. Prefixed playlist broadcasts refresh the shown copy, and a not-loaded
 * broadcast starts an expansion from the resource arrays; every received broadcast redraws the
 * rows with their cache status. A tap resolves and plays a track, and a long press opens a menu
 * that reads track info, downloads or deletes. Track info is read on a worker thread whose result
 * is posted back to the main thread and dropped once lookup no longer names that thread.
 */
package com.calnovio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

abstract class PlayerActivity extends Activity
        implements ServiceConnection, View.OnClickListener, View.OnLongClickListener {
    /**
     * Milliseconds, 15 s, before lookUp runs the caller's timeout task.
     */
    private static final long TRACK_INFO_TIME_LIMIT = 15000;

    private final String playlistId;
    private final int playlistTitleResId;
    private final String actionPrefix;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int trackTypesResId;
    /**
     * Main-thread handler: the lookup result and the timeout both run here, so they are serialized
     * with each other and with UI code.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Timeout task of the latest lookUp; stopTimeLimit removes it from the handler.
     */
    private Runnable timeLimit;
    /**
     * The thread whose result is still wanted; a posted result is used only if it comes from this
     * exact thread, so clearing or replacing it discards late results.
     */
    private Thread lookup;
    /**
     * Copy shown by the adapter; null, and the list empty, until a prefixed broadcast other than
     * PLAYLIST_NOT_LOADED arrives.
     */
    private Playlist playlist;
    /**
     * Set when AudioCacheService binds and cleared on disconnect; rows show an empty status while
     * it is null.
     */
    CacheController cache;

    PlayerActivity(String playlistId, int playlistTitleResId, String actionPrefix, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        this.playlistId = playlistId;
        this.playlistTitleResId = playlistTitleResId;
        this.actionPrefix = actionPrefix;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.trackTypesResId = trackTypesResId;
    }

    /**
     * Returns the intent that starts the playlist service for a file name; onCreate sends it
     * unchanged, and the receiver adds the expand action and extras.
     */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    // Resolves the item with the screen's ResultListener and returns the error message it kept, if any.
    abstract String resolve(AudioItem item);

    abstract void showTrackInfo(AudioItem item);

    abstract String getTrackInfo();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing playlist is replaced by an empty one with this screen's id and title, and
            // the service is asked to expand it from the four resource arrays and save it
            // afterwards.
            if (action.equals(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(new Playlist(playlistId, getString(playlistTitleResId)));
                startService(createLoadIntent(playlistId + ".playlist").setAction(actionPrefix + "action.EXPAND")
                        .putExtra("com.calnovio.PlaylistManager.extra.FILES_RES_ID", filesResId)
                        .putExtra("com.calnovio.PlaylistManager.extra.TITLES_RES_ID", titlesResId)
                        .putExtra("com.calnovio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId)
                        .putExtra("com.calnovio.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId)
                        .putExtra("com.calnovio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
                // Returns before refreshing and redrawing, so the shown copy stays as it was until
                // a later prefixed broadcast.
                return;
            }
            // Actions under this screen's prefix reload the shown copy from the manager; every
            // action that reaches this point redraws the rows, so cache status changes show.
            if (action.startsWith(actionPrefix)) {
                playlist = getCurrentPlaylist();
            }
            adapter.notifyDataSetChanged();
        }
    };

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            // No rows until a playlist has been received.
            return playlist == null ? 0 : playlist.tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            // The activity handles every row's clicks and finds the item through the tag set in
            // onBindViewHolder.
            view.setOnClickListener(PlayerActivity.this);
            view.setOnLongClickListener(PlayerActivity.this);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = playlist.tracks.get(position);
            holder.itemView.setTag(item);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            // Stays empty until the cache service is bound.
            String status = "";
            if (cache != null) {
                CacheItem cached = cache.getCacheItem(item.location);
                // Indexes cache_status by CacheStatus ordinal, so that array must follow the
                // enum's order; a cached item shows the DOWNLOADED text whatever its status, e.g.
                // cached with status ERROR still reads as DOWNLOADED.
                status = getResources().getStringArray(R.array.cache_status)[cached.cached
                        ? CacheItem.CacheStatus.DOWNLOADED.ordinal() : cached.status.ordinal()];
            }
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(status);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView list = findViewById(R.id.tracks);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        // Listens for this screen's three playlist broadcasts and the cache service's status,
        // download and delete broadcasts.
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.calnovio.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.calnovio.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.calnovio.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service is started, so its broadcasts find a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // BIND_AUTO_CREATE creates the cache service if needed; cache is set only later, in
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
        // Requests the playlist file named after the screen id, e.g.
        // audioplayer_1616462177_075c97eb12.playlist.
        startService(createLoadIntent(playlistId + ".playlist"));
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending timeout and orphans any running lookup, so neither acts on this
        // activity after it is destroyed.
        stopTimeLimit();
        releaseLookup();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The unchecked cast needs the service's binder to be a ServiceBinder; the cache file is
        // then named after the screen id, and the rows redraw with statuses now that cache is set.
        cache = ((ServiceBinder<CacheController>) service).getService();
        cache.setCurrentFile(playlistId + ".cache");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cache = null;
    }

    @Override
    public void onClick(View view) {
        // A null result means no message was recorded, and nothing is shown.
        String message = resolve((AudioItem) view.getTag());
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        final AudioItem item = (AudioItem) view.getTag();
        new AlertDialog.Builder(this).setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 reads track info, 1 downloads the row's file, and any other choice
                // deletes it from the cache.
                if (which == 0) {
                    showTrackInfo(item);
                } else {
                    String action = which == 1 ? "com.calnovio.AudioCache.action.DOWNLOAD"
                            : "com.calnovio.AudioCache.action.DELETE";
                    startService(new Intent(action, null, PlayerActivity.this, AudioCacheService.class)
                            .putExtra("com.calnovio.extra.FROM_URI", item.location));
                }
            }
        }).show();
        // Returning true consumes the long press, so the row's click does not also fire.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info dialog whose text comes from getTrackInfo; every other id, including
        // the 3 that lookUp shows, gets the progress dialog.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(getTrackInfo()).create();
        }
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.reading_track_info));
        return dialog;
    }

    final void play(AudioItem item, ResolvedTrack track) {
        // Plays the resolved location rather than the item's own, at the item's index in the shown
        // playlist; indexOf gives -1 for an item not in it.
        AudioService.play(this, playlist, playlist.tracks.indexOf(item), track.location, cache);
    }

    // Reads the tags off the main thread; the result reaches the callbacks only while the lookup is not released.
    final void lookUp(final AudioItem item, final InfoCallback callback, Runnable timeout, final Runnable onError) {
        // Shows progress dialog 3, keeps timeout as timeLimit and schedules it 15 s ahead before
        // the thread starts, so it is pending even if the thread ends at once.
        showDialog(3);
        timeLimit = timeout;
        lookup = new Thread() {
            @Override
            public void run() {
                TrackInfo info = null;
                try {
                    // Runs off the main thread; any exception leaves info null, which the posted
                    // task treats as a failure.
                    info = TrackInfo.read(item.location);
                } catch (Exception e) {
                    // Reported through onError.
                }
                final Thread thread = this;
                final TrackInfo result = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result from a thread that is no longer the current lookup, because it
                        // was released or replaced, is dropped.
                        if (lookup != thread) {
                            return;
                        }
                        if (result != null) {
                            // On success, the time limit and the lookup are left in place here.
                            callback.onTrackInfo(result);
                        } else {
                            // On failure, the timeout is removed and the lookup released before
                            // onError runs, so the timeout cannot fire afterwards.
                            stopTimeLimit();
                            releaseLookup();
                            onError.run();
                        }
                    }
                });
            }
        };
        handler.postDelayed(timeout, TRACK_INFO_TIME_LIMIT);
        lookup.start();
    }

    final void stopTimeLimit() {
        handler.removeCallbacks(timeLimit);
    }

    /**
     * Only makes the current thread's pending result be ignored; the thread keeps running until
     * TrackInfo.read returns.
     */
    final void releaseLookup() {
        lookup = null;
    }
}
