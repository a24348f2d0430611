/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, one queued intent
 * at a time, and reports each outcome through local broadcasts. The playlist being worked on is
 * kept in a static field: a successful load or expand replaces it, and the expand and save actions
 * read it. Every status change is written to SharedPreferences as well as memory, so other
 * components can ask for the state through the static query methods without a reference to the
 * service. A cancel intent is handled in onStartCommand on the main thread before it is queued. It
 * sets a volatile flag and cancels any running loader or expander, which the worker thread checks
 * once its load or expand returns.
 */
package com.calnovio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1616464582_d4b22f1ba6_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and can be read by other callers. It is
     * replaced after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    @Override public void onCreate()
    { 
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override public void onDestroy()
    {
        // A running read or write is marked cancelled unless the status is SAVING, so a save that
        // is in progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting()))
        { 
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning()))
        { 
            this.expander.cancel();
        }

        super.onDestroy();
    }


    @Override protected void onHandleIntent(Intent intent)
    { 
        // A null intent has no action to dispatch, so it is ignored.
        if (intent == null)
        { 
            return;
        }

        String action = intent.getAction();

        if ("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.action.LOAD".equals(action))
        { 
            this.setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.calnovio.PlaylistManager.extra.FILENAME");
    
            // Default maximum age is one day.
            long maxAge = intent.getLongExtra("com.calnovio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                              86400000L);
            
            // With a null filename the error broadcast carries no FILENAME extra. With an empty
            // one it carries the empty string.
            if (filename == null || "".equals(filename))
            { 
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.sendErrorBroadcast(filename, null);

                return;
            }

            // loadPlaylist sets the status itself (STALE, FRESH, NOT_FOUND or ERROR_LOADING). It
            // returns null for every outcome except a completed read.
            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);

            // Cancellation can arrive from onStartCommand while the load runs on this thread, so
            // it is checked afterwards. If any of the three flags is set, a playlist that was read
            // is discarded and not made current.
            if (this.cancelled ||
                (this.loader != null && this.loader.isCancelled()) ||
                (this.expander != null && this.expander.isCancelled()))
            { 
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.sendErrorBroadcast(filename, null);
            }
            else if (loadedPlaylist == null)
            { 
                // The STATUS extra lets receivers tell why nothing was loaded, for example STALE
                // as opposed to NOT_FOUND.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            { 
                if (loadedPlaylist != null)
                { 
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast is sent, because the broadcast
                    // only carries the id. Receivers fetch the object through getCurrentPlaylist.
                    Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if ("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.action.CANCEL".equals(action))
        { 
            // The cancel work was already done in onStartCommand when this intent arrived. The
            // queued copy needs nothing more.
            return;
        }
        else if ("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.action.EXPAND".equals(action))
        { 
            this.setStatus(PlaylistStatus.EXPANDING);

            boolean save = false;
    
            // Expansion always starts from the current playlist. Without one it fails with
            // ERROR_EXPANDING and an error broadcast with no extras.
            Playlist originalPlaylist = Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.getCurrentPlaylist();
            String originalPlaylistId = (originalPlaylist != null? originalPlaylist.id : null);

            if (originalPlaylist == null)
            { 
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, null);

                return;
            }

            // Each of the four array resource ids falls back to 0 when its extra is absent.
            int filesResourceId = intent.getIntExtra("com.calnovio.PlaylistManager.extra.FILES_RES_ID",
                                                     0);
            int titlesResourceId = intent.getIntExtra("com.calnovio.PlaylistManager.extra.TITLES_RES_ID",
                                                      0);
            int descriptionsResourceId =
                intent.getIntExtra("com.calnovio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                   0);
            int trackTypesResourceId = intent.getIntExtra("com.calnovio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                          0);
            String filename = intent.getStringExtra("com.calnovio.PlaylistManager.extra.FILENAME");
    
            // A null filename also passes this test. In that case savePlaylist later reports
            // ERROR_SAVING if saving was requested.
            if (!("".equals(filename)))
            { 
                save = intent.getBooleanExtra("com.calnovio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist newPlaylist = null;
    
            // The flag may already be set by a cancel that arrived before this intent was handled.
            // In that case nothing is expanded and the cancellation is reported once here.
            if (this.cancelled)
            { 
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, originalPlaylist.id);
            }
            else if (originalPlaylist != null)
            { 
                Resources resources = this.getResources();

                if (resources != null)
                { 
                    this.expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                                                  originalPlaylist.title);

                    // Normally this is always true.
                    if (this.expander != null)
                    { 
                        String[] fileNames = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions =
                            resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
    
                        // The expander is built with only the id and title. The remaining metadata
                        // is copied so the expanded playlist keeps it.
                        this.expander.description = originalPlaylist.description;
                        this.expander.artist = originalPlaylist.artist;
                        this.expander.album = originalPlaylist.album;
                        this.expander.artwork = originalPlaylist.artwork;
    
                        // The four string arrays are passed to expand together, and build produces
                        // the new playlist.
                        newPlaylist =
                            this.expander
                                .expand(fileNames, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // This is checked before the result, because a cancelled expander may still have built
            // a playlist.
            if (this.expander != null && this.expander.isCancelled())
            { 
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.sendErrorBroadcast(null, originalPlaylistId);
            }
            else if (newPlaylist != null)
            { 
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the new playlist before it becomes current and before the
                // broadcast goes out.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null)
                { 
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save writes the expanded playlist, which is now current. The status then
                // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (save)
                { 
                    this.savePlaylist(newPlaylist, filename);
                }
            }
            else if (!this.cancelled)
            { 
                // This is reached when no playlist was built, for example because getResources
                // returned null. It is skipped when the cancelled flag is set, since that case was
                // already reported above.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.sendErrorBroadcast(null, originalPlaylistId);
            }
        }
        else if ("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.action.SAVE".equals(action))
        { 
            this.setStatus(PlaylistStatus.SAVING);

            // savePlaylist reports ERROR_SAVING itself when there is no current playlist or the
            // filename is null or empty.
            Playlist playlist = Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra("com.calnovio.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
            return;
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before the intent is queued. This lets a
     * cancel reach a load or expand that is running, instead of waiting behind it. The cancel
     * intent is still passed on to the queue, where onHandleIntent ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    { 
        if (intent != null)
        { 
            if ("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            { 
                this.cancelled = true;

                if (this.loader != null)
                { 
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null)
                { 
                    this.expander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels whatever is still
                // reading, writing or expanding.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


  /**
   * Volatile because the worker thread assigns it, while onStartCommand and onDestroy read it on
   * the main thread. savePlaylist reuses this same field for writing.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager broadcastManager;

  /**
   * Set on the main thread and read by the worker thread. Nothing shown resets it to false.
   */
  private volatile boolean cancelled;


    /**
     * Reads the status that setStatus last persisted, so it still reflects that value after the
     * service has stopped. It returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    { 
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager",
                                                               Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        { 
            return PlaylistStatus.valueOf
                       (prefs.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    /**
     * The string names the worker thread. The starting UNKNOWN status is held in memory only until
     * the first setStatus persists a value.
     */
    public Audioplayer_1616464582_d4b22f1ba6_PlaylistManager()
    { 
        super("Audioplayer_1616464582_d4b22f1ba6_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Builds an explicit intent for this service.
     */
    static Intent createLoadIntent(Context context, String filename)
    { 
        Intent loadIntent = new Intent
                                ("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.action.LOAD", null, context,
                                 Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.class);
        loadIntent.putExtra("com.calnovio.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 means the playlist is never considered stale.
        loadIntent.putExtra("com.calnovio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }


    /**
     * The current time is taken before open, and the loader's timestamp is checked before the
     * playlist itself is read. For example, with maxAge 86400000 and a timestamp two days old, age
     * is 172800000, which exceeds maxAge, so the status becomes STALE and null is returned. A
     * timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    { 
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        { 
            try
            { 
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);

                // If open was cancelled without failing, neither branch runs. The status stays
                // LOADING and null is returned, and the caller then sees isCancelled.
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                { 
                    long age = now - this.loader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    { 
                        this.setStatus(PlaylistStatus.STALE);

                        return playlist;
                    }

                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.hasFailed())
                { 
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            { 
                // FileNotFoundException extends IOException, so this catch must come first to give
                // NOT_FOUND.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            { 
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * The returned prefix is shared by every action and broadcast name in this class.
     */
    public static String getActionPrefix()
    { 
        return "com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist playlist)
    { 
        Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.currentPlaylist = playlist;
    }


  private volatile PlaylistStatus status;


    /**
     * A fresh loader wrapping the playlist replaces the field, so onStartCommand can cancel the
     * write. onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    { 
        if (playlist == null || filename == null || "".equals(filename))
        { 
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null)
        { 
            return;
        }

        try
        { 
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendPlaylistSavedBroadcast(filename);
        }
        catch (IOException e)
        { 
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendErrorBroadcast(filename, null);
        }
    }


    /**
     * The in-memory value fills the STATUS extra of broadcasts, and the persisted copy serves
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    { 
        this.status = newStatus;
        this.saveStatus("STATUS", this.status);
    }


    private void sendPlaylistSavedBroadcast(String filename)
    { 
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * commit writes synchronously, so the status is stored before the broadcast that usually
     * follows. Blocking here is done on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status)
    { 
        SharedPreferences prefs =
            this.getSharedPreferences
                ("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs == null)
        { 
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
        { 
            return;
        }

        editor.putString(key, status.name());
        editor.commit();
    }


    /**
     * Always carries the current status. The filename and playlist id are added only when they are
     * non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    { 
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calnovio.Audioplayer_1616464582_d4b22f1ba6.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null)
        { 
            broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        { 
            broadcastIntent.putExtra("com.calnovio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist()
    { 
        return Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.currentPlaylist;
    }


    /**
     * Like the two queries below, this reads the persisted status rather than the in-memory field
     * of a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    { 
        return Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    { 
        PlaylistStatus status = Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    { 
        PlaylistStatus status = Audioplayer_1616464582_d4b22f1ba6_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


}
