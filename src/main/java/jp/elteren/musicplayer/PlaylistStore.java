/*
 * Stores playlists and their ordered track entries in a local SQLite database, with track order
 * kept in a per-entry ordinal. mutate applies one named change inside a single transaction, using
 * the private helpers to assign, check and renumber ordinals. The read methods join stored rows
 * with a MediaLibrary lookup to fill in track details, durations and availability. Entries are
 * keyed by playlist and media URI, and enabled foreign keys make deleting a playlist remove its
 * entries too.
 */
package jp.elteren.musicplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlaylistStore extends SQLiteOpenHelper {
    PlaylistStore(Context context) { super(context, "playlists.db", null, 1); }
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlists (id TEXT PRIMARY KEY, name TEXT NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        // The composite primary key allows a given URI only once per playlist, which is what makes
        // "add" fail and "addMany" skip on duplicates.
        db.execSQL("CREATE TABLE entries (playlist_id TEXT NOT NULL, ordinal INTEGER NOT NULL, media_uri TEXT NOT NULL, volume_name TEXT, media_id TEXT, cached_title TEXT, PRIMARY KEY (playlist_id, media_uri), FOREIGN KEY (playlist_id) REFERENCES playlists(id) ON DELETE CASCADE)");
        db.execSQL("CREATE INDEX entries_order ON entries(playlist_id, ordinal)");
    }
    /**
     * SQLite leaves foreign keys off on each new connection, so without this the ON DELETE CASCADE
     * would not run and deleted playlists would leave orphan entries.
     */
    @Override public void onConfigure(SQLiteDatabase db) { db.setForeignKeyConstraintsEnabled(true); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migrations exist, so raising the version passed to the superclass makes opening an
        // existing database throw here.
        if (oldVersion != newVersion) throw new IllegalStateException("Missing playlist migration " + oldVersion + " to " + newVersion);
    }
    private static long now() { return System.currentTimeMillis(); }
    private static String name(JSONObject src) throws JSONException {
        // A missing "name" key throws JSONException; a blank or whitespace-only name is rejected,
        // and the trimmed value is what gets stored.
        String name = src.getString("name").trim(); if (name.isEmpty()) throw new IllegalArgumentException("プレイリスト名を入力してください"); return name;
    }
    /**
     * Any exception thrown before setTransactionSuccessful makes endTransaction roll back every
     * write of the action. The result is empty except for "id" after create and "added" after
     * addMany.
     */
    JSONObject mutate(String action, JSONObject src) throws JSONException {
        SQLiteDatabase db = getWritableDatabase(); JSONObject out = new JSONObject(); db.beginTransaction();
        try {
            String id = src.optString("id");
            switch (action) {
                case "create": { String nid = UUID.randomUUID().toString(); ContentValues cv=new ContentValues(); cv.put("id",nid); cv.put("name",name(src)); cv.put("created_at",now()); cv.put("updated_at",now()); db.insertOrThrow("playlists",null,cv); out.put("id", nid); break; }
                // Checking for exactly one affected row turns an unknown id into an exception and
                // a rollback.
                case "rename": { ContentValues cv=new ContentValues(); cv.put("name",name(src)); cv.put("updated_at",now()); require(db.update("playlists",cv,"id=?",new String[]{id})==1); break; }
                case "delete": require(db.delete("playlists","id=?",new String[]{id})==1); break;
                // insertOrThrow makes a URI already in the playlist throw and roll back; touch
                // also fails when the playlist does not exist.
                case "add": insertEntry(db,id,src,nextOrdinal(db,id),false); touch(db,id); break;
                // Duplicates are skipped; only inserted tracks take up an ordinal.
                case "addMany": JSONArray tracks=src.getJSONArray("tracks"); int next=nextOrdinal(db,id), added=0; for(int i=0;i<tracks.length();i++) if(insertEntry(db,id,tracks.getJSONObject(i),next+added,true)) added++; touch(db,id); out.put("added",added); break;
                // Renumbering closes the gap, so ordinals 0,1,2 become 0,1 after the middle entry
                // is removed.
                case "remove": require(db.delete("entries","playlist_id=? AND media_uri=?",new String[]{id,src.getString("uri")})==1); normalize(db,id); touch(db,id); break;
                // The URI list must name every entry of the playlist exactly once. Example:
                // entries A,B,C with uris [C,A,B] give C=0, A=1, B=2. A URI not in the playlist
                // fails require and rolls back the whole move.
                case "move": JSONArray uris=src.getJSONArray("uris"); int count; try(Cursor c=db.rawQuery("SELECT COUNT(*) FROM entries WHERE playlist_id=?",new String[]{id})){c.moveToFirst();count=c.getInt(0);} if(uris.length()!=count) throw new IllegalArgumentException("曲順の件数が一致しません"); HashSet<String> seen=new HashSet<>(); for(int i=0;i<uris.length();i++){String uri=uris.getString(i); if(!seen.add(uri)) throw new IllegalArgumentException("曲順に同じ曲が含まれています"); ContentValues cv=new ContentValues(); cv.put("ordinal",i); require(db.update("entries",cv,"playlist_id=? AND media_uri=?",new String[]{id,uri})==1);} touch(db,id); break;
                default: throw new IllegalArgumentException("Unknown playlist action: " + action);
            }
            db.setTransactionSuccessful(); return out;
        } finally { db.endTransaction(); }
    }
    private static void require(boolean ok) { if (!ok) throw new IllegalArgumentException("対象が見つかりません"); }
    private static int nextOrdinal(SQLiteDatabase db, String playlistId) {
        // COALESCE starts an empty playlist at 0; otherwise the result is max plus one, so
        // ordinals 0..3 give 4.
        try(Cursor c=db.rawQuery("SELECT COALESCE(MAX(ordinal)+1, 0) FROM entries WHERE playlist_id=?",new String[]{playlistId})){c.moveToFirst();return c.getInt(0);} }
    private static boolean insertEntry(SQLiteDatabase db, String id, JSONObject src, int ordinal, boolean ignore) throws JSONException {
        // media_id is the text after the last '/', or the whole URI when it has none.
        String uri=src.getString("uri"); ContentValues cv=new ContentValues(); cv.put("playlist_id",id); cv.put("media_uri",uri); cv.put("volume_name",src.optString("volume")); cv.put("media_id",uri.substring(uri.lastIndexOf('/')+1)); cv.put("cached_title",src.optString("title")); cv.put("ordinal",ordinal);
        // CONFLICT_IGNORE returns -1 for a skipped duplicate, which becomes false here.
        if (ignore) return db.insertWithOnConflict("entries",null,cv,SQLiteDatabase.CONFLICT_IGNORE) != -1;
        return db.insertOrThrow("entries",null,cv) != -1;
    }
    private static void touch(SQLiteDatabase db,String id){ContentValues cv=new ContentValues();cv.put("updated_at",now());require(db.update("playlists",cv,"id=?",new String[]{id})==1);} 
    // Renumbers ordinals to 0..n-1 in their current order.
    private static void normalize(SQLiteDatabase db,String id){JSONArray rows=new JSONArray();try(Cursor c=db.rawQuery("SELECT media_uri FROM entries WHERE playlist_id=? ORDER BY ordinal",new String[]{id})){while(c.moveToNext())rows.put(c.getString(0));}for(int i=0;i<rows.length();i++){ContentValues cv=new ContentValues();cv.put("ordinal",i);db.update("entries",cv,"playlist_id=? AND media_uri=?",new String[]{id,rows.optString(i)});}}
    JSONArray playlists(MediaLibrary library) throws JSONException {
        Map<String,Long> durations=new HashMap<>();
        // Durations are summed per playlist over tracks the library still finds, with negative
        // values counted as 0. Example: found tracks of 180000 and 200000 ms give 380000.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT playlist_id,media_uri FROM entries",null)){while(c.moveToNext()){MediaLibrary.Track track=library.find(c.getString(1));if(track!=null)durations.merge(c.getString(0),Math.max(0L,track.duration),Long::sum);}}
        JSONArray out=new JSONArray();
        // The LEFT JOIN keeps empty playlists, and COUNT over the entry column gives them 0; the
        // count includes entries the library no longer finds.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT p.id,p.name,p.created_at,p.updated_at,COUNT(e.media_uri) FROM playlists p LEFT JOIN entries e ON e.playlist_id=p.id GROUP BY p.id ORDER BY p.updated_at DESC",null)){
            while(c.moveToNext()){JSONObject item=new JSONObject();item.put("id",c.getString(0));item.put("name",c.getString(1));item.put("createdAt",c.getLong(2));item.put("updatedAt",c.getLong(3));item.put("count",c.getInt(4));item.put("durationMs",durations.getOrDefault(c.getString(0),0L));out.put(item);}
        }
        return out;
    }
    JSONArray entries(String playlistId, MediaLibrary library) throws JSONException {
        JSONArray out=new JSONArray();
        try(Cursor c=getReadableDatabase().rawQuery("SELECT media_uri,volume_name,cached_title FROM entries WHERE playlist_id=? ORDER BY ordinal",new String[]{playlistId})){
            // A track the library cannot find is rebuilt from the cached volume and title, with
            // durationMs 0 and available set to false, so the list keeps its full length and
            // order.
            while(c.moveToNext()){String uri=c.getString(0);MediaLibrary.Track track=library.find(uri);JSONObject item=track==null?new JSONObject():track.json();boolean available=track!=null;if(!available){item.put("uri",uri);item.put("volume",c.getString(1));item.put("title",c.getString(2));item.put("artist","利用不可");item.put("durationMs",0);}item.put("available",available);out.put(item);}
        }
        return out;
    }
}
