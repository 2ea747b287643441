/*
 * An IntentService that handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on its worker
 * thread. A static playlist field carries the result between them: LOAD and EXPAND replace it on
 * success, and EXPAND and SAVE read it. LOAD reads a file and keeps it only if it is young enough.
 * EXPAND copies the current playlist's metadata, adds tracks from four string-array resources and
 * can then save. Static helpers let other code query the saved status without an instance. CANCEL
 * acts in onStartCommand on the main thread by setting flags that the worker checks after loading
 * or expanding.
 */
package com.cyritix.besthdmotorcyclesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service that loads, expands and saves playlists.
// Status is kept in shared preferences and results are reported through local broadcasts.
public class  Audio59792_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; it also reaches code that calls
     * getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * report this value.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) marks it cancelled while the
     * worker thread assigns and uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio59792_PlaylistManager() {
        super("Audio59792_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent without this
     * extra would fall back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.LOAD", null, c, Audio59792_PlaylistManager.class);
        intent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the age check
     * passes; otherwise returns null, leaving STALE, NOT_FOUND or ERROR_LOADING, or the caller's
     * LOADING if the read stopped without an exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {Playlist playlist=null;
        playlistFile =new Playlist.PlaylistFile();
        if (playlistFile !=null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long now=System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled()&&!playlistFile.hasFailed()) {
                    // Example: maxAge 86400000 and a file saved 90000000 ms ago gives a difference
                    // above the limit, so STALE; a negative difference (saved time in the future)
                    // is also stale when maxAge is positive.
                    long difference=now- playlistFile.savedTimeMillis;
                    // a max age of 0 or less disables the staleness check
                    if (maxAgeMillisecs<=0||(difference>=0&&difference<=maxAgeMillisecs)) {
                        playlist= playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) { PlaylistStatus status=PlaylistStatus.UNKNOWN; SharedPreferences prefs= context.getSharedPreferences("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs!=null)&&prefs.contains("STATUS")) status=PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every action and broadcast name used here starts with this prefix.
     */
    public static String getActionPrefix() {return "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.";}
    static void setCurrentPlaylist(Playlist playlist) { Audio59792_PlaylistManager.currentPlaylist = playlist;}

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without writing;
     * otherwise status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null||filename==null||"".equals(filename)) {setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return;}
        setStatus(PlaylistStatus.SAVING);
        playlistFile =new Playlist.PlaylistFile(playlist);
        if (playlistFile ==null) return; // shouldn't really happen
        try { playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);}
    }

    /**
     * The field is set before saving so that a following broadcastError reports the new status.
     */
    private void setStatus(PlaylistStatus status){this.status=status; saveStatus("STATUS", status);}

    private void broadcastPlaylistSaved(String filename) {Intent intent=new Intent();
        intent.setAction("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs= getSharedPreferences("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            // commit writes synchronously on the worker thread, so readStatus sees the new value
            // before any broadcast that follows.
            if (editor!=null) {editor.putString(tag, status.name()); editor.commit();}
        }
    }

    /**
     * Callers set the status first, because the STATUS extra is read from the field; null filename
     * or id are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {Intent intent=new Intent();
        intent.setAction("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) intent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME",filename);
        if (playlistId!=null) intent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    /**
     * These checks read the persisted status, so they work from any context without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
	return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
    }

    /**
     * Every broadcast method depends on this manager, which IntentService creates before any
     * onHandleIntent call.
     */
    @Override public void onCreate() {super.onCreate(); localBroadcastManager = LocalBroadcastManager.getInstance(this);}

    @Override public void onDestroy() {
        // A read in progress is marked cancelled, but a write under SAVING is left alone so the
        // file save is not abandoned.
        if (!(status==PlaylistStatus.SAVING) && playlistFile !=null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state= Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander!=null&&(expander.isRunning()||expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename=intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent.
            long maxAgeMillisecs=intent.getLongExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
            // An empty or missing filename fails before any read, and broadcastError then carries
            // no filename.
            if (filename==null||"".equals(filename)) {setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return;}
            final Playlist loadedPlaylist=loadPlaylist(filename, maxAgeMillisecs);
            // Counts as cancelled if the flag is set, the file read was cancelled, or an expander
            // left from an earlier EXPAND in this instance was cancelled.
            if (!cancelled && (playlistFile ==null||!playlistFile.isCancelled())&&(expander==null||!expander.isCancelled())) {
                if (loadedPlaylist!=null) { // not null if can load
                    if (loadedPlaylist!=null) { Intent broadcastIntent=new Intent();
                        broadcastIntent.setAction("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist =loadedPlaylist;
                        broadcastIntent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {Intent broadcastIntent=new Intent();
                    // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the read stopped without an exception.
                    broadcastIntent.setAction("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null);}
        } else if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; only its id,
            // name and row attributes are kept, the tracks come from resources.
            final Playlist emptyPlaylist=Audio59792_PlaylistManager.currentPlaylist;
            if (emptyPlaylist==null) {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return;}
            final String playlistId=emptyPlaylist.id;
            // All four resource ids must be supplied, since getStringArray throws
            // Resources.NotFoundException for the default 0.
            final int filesResId= intent.getIntExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILES_RES_ID",0);
            final int titlesResId= intent.getIntExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.TITLES_RES_ID",0);
            final int descriptionsResId= intent.getIntExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
            final int trackTypesResId= intent.getIntExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
            final String filename=intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string test, so with the flag set savePlaylist
            // later reports ERROR_SAVING.
            final boolean saveAfter=(!"".equals(filename))&&intent.getBooleanExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
            Playlist expanded=null;
            if (cancelled) {setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, emptyPlaylist.id); return;} else if (emptyPlaylist!=null) {
                final Resources res=getResources(); if (res!=null) {
                expander =new Playlist.PlaylistExpander(emptyPlaylist.id, emptyPlaylist.name);
                if (expander !=null) {
                    // The four arrays go to addTracks together in the order files, titles,
                    // descriptions, track types.
                    final String[] files=res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descriptionsResId);
                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Row display attributes are copied so the expanded playlist keeps the
                    // original's look.
                    expander.rowSize=emptyPlaylist.rowSize;
                    expander.rowStyle=emptyPlaylist.rowStyle;
                    expander.rowLayout=emptyPlaylist.rowLayout;
                    expander.rowColor=emptyPlaylist.rowColor;
                    expanded= expander.addTracks(files, titles, descriptions,trackTypes).build();
                }
                }
            }
            // Checked after build because onStartCommand may cancel the expander on the main
            // thread while addTracks runs.
            if (expander !=null && expander.isCancelled()) {setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId);}
            else if (expanded!=null) {setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and PLAYLIST_EXPANDED
                // goes out.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded!=null) {Intent broadcastIntent=new Intent();
                    broadcastIntent.setAction("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist =expanded;
                    broadcastIntent.putExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving happens after the EXPANDED broadcast, so the stored status moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfter) savePlaylist(expanded, filename);
            } else {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId);}
        } else if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if none has been loaded or expanded yet, this
            // ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.cyritix.besthdmotorcyclesounds.PlaylistManager.extra.FILENAME"));
        } else if ("com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.CANCEL".equals(action)) { } // cancelling is handled in onStartCommand
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the work in progress.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null&& "com.cyritix.besthdmotorcyclesounds.Audio59792.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled =true;
            // Marking the file and expander cancelled lets the worker see cancellation in its
            // checks after loadPlaylist or build returns.
            if (playlistFile !=null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (expander!=null) expander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancellation checks on the file and
            // expander.
            stopSelf();
        }
        // The CANCEL intent still reaches onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
