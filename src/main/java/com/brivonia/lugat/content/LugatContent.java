/*
 * Loads pages of terms for the current language from a local SQLite file and keeps the latest page
 * in static state shared by every caller. getInstance sets the database directory and builds the
 * singleton once; its init loads the first ITEM_LIMIT terms. The static methods then replace
 * ITEM_MAP with a page chosen by offset and by the prefix filter in condition. select sets the
 * filter, changePage moves offset, and unsetSelectConditions clears both. Each query goes through
 * getDbHelper, so getInstance must run first to set DB_PATH.
 */
package com.brivonia.lugat.content;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import biz.welrivik.sqlite.SQLiteCursor;
import biz.welrivik.sqlite.SQLiteDatabase;

import com.brivonia.lugat.lang.Language;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class LugatContent {
	private static LugatContent instance;
	
	private static String DB_PATH;
	private static String DB_NAME = "db_lugat";
	
	/**
	 * Shared by every method. Each getDbHelper call replaces it with a new connection, and the
	 * methods close it after their query.
	 */
	private static SQLiteDatabase dbHelper = null;
	private ContentResolver contentResolver;
    private void init(){
    	Log.i("Lugat", "LugatContent init()");
    	
    	try{
    		// This local hides the static field only inside the try. After the block, the static
    		// field, which getDbHelper set to the same object, is the one that gets closed.
    		SQLiteDatabase dbHelper = getDbHelper();
    		Log.i("Lugat", "openDataBase in readonly mode");
    		
    		String query = "SELECT count(*) as total FROM resources";
    		SQLiteCursor tmpItemsCount = dbHelper.query(query);
    		while ( tmpItemsCount.next() ) {
    			// The total comes from the resources table, not from terms of the current
    			// language, so paging bounds use this count until select replaces it.
    			totalItemCount = resourceCount = tmpItemsCount.intValue("total");
    		}
    		tmpItemsCount.dispose();
    		
    		Log.i("Lugat", "dev totalItemCount: " + totalItemCount);
    		// The first character is upper-cased in SQL so the list shows capitalized terms. The
    		// first page takes ITEM_LIMIT rows with no offset, which matches offset 0.
    		query = "SELECT " +
    				"UPPER(SUBSTR(a.value, 1, 1)) || SUBSTR(a.value, 2) as term, " +
    				"a.language_id as lang, a.resource_id as resource_id " +
    				"FROM terms as a WHERE a.language_id =" + Language.getInstance().getCurrentLanguage() + " " +
    				"ORDER BY term COLLATE NOCASE ASC, term " +
    				"LIMIT " + ITEM_LIMIT;
            SQLiteCursor cursor = dbHelper.query(query);
            
            // Ids are 1-based positions within the loaded page, stored as strings; they are not
            // database keys. A stored term whose text is Null is shown as No translate.
            int index=1;
    	    while ( cursor.next() ) {
    	    	addItem(new ContentItem(
    				String.valueOf(index),
    				cursor.stringValue("resource_id"),
    				(cursor.stringValue("term").equals("Null")) ? 
    						"No translate" : cursor.stringValue("term"),
    				String.valueOf(Language.getInstance().getCurrentLanguage())
    	    	));
    	    	
            	index++;
    	    }
    	    cursor.dispose();
    	}
    	catch(Exception error){
    		Log.i("Lugat", "Lugat content error: " + error.getLocalizedMessage());
    	}
    	if(dbHelper != null){
    		Log.i("Lugat", "close openDataBase");
    		dbHelper.close();
    	}
    }
    
    private static SQLiteDatabase getDbHelper(){
        // Before getInstance has run, DB_PATH is null and the path begins with the text null. If
        // opening fails, the field keeps what it held before, or null if nothing was ever opened,
        // and that value is returned.
        String myPath = DB_PATH + DB_NAME;
    	try {
    		dbHelper = new SQLiteDatabase(myPath);
    		
        } catch(Exception ex) {
        	Log.i("Lugat", "Lugat content error: " + ex.getLocalizedMessage());
        }
        return dbHelper;
    }
    
    /**
     * One row of a loaded page: id is its 1-based position in that page, and resource_id links the
     * term to its resource.
     */
    public static class ContentItem {
    	public String id;
    	public String resource_id;
    	public String term;
    	public String term_language;
    	
    	public ContentItem(String id, String resource_id, String term, String term_language) {
    		this.id = id;
    		this.resource_id = resource_id;
    		this.term = term;
    		this.term_language = term_language;
    	}
    }
    
    private LugatContent(Context context){
    	contentResolver = context.getContentResolver();
        init();
    }
    
    public static LugatContent getInstance(Context context){
    	Log.i("Lugat", "LugatContext call getInstance");
    	// The path is taken from each caller's context, as the instance outlives an activity.
    	DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    	// Only the first call builds the instance and loads the first page; later calls just
    	// refresh DB_PATH.
    	if(instance == null){
    		instance = new LugatContent(context);
    	}
    	return instance;
    }
    
    /**
     * Keyed by page position as a string, so the TreeMap iterates 1, 10, 100, ... 2 and not in row
     * order; callers get term order from sortItems instead.
     */
    public static Map<String, ContentItem> ITEM_MAP = new TreeMap<String, ContentItem>();
    public static ArrayList<String> ID_LIST = new ArrayList<String>();
    /**
     * Rows per page, and also the step by which changePage moves offset.
     */
    public static int ITEM_LIMIT = 500;
    /**
     * Row offset of the loaded page, used in the SQL LIMIT offset, count form.
     */
    public static int offset = 0;
    public static int totalItemCount = 0;
    // The count that init reads, restored by unsetSelectConditions after select has narrowed it
    private static int resourceCount = 0;
    
    /**
     * Prefix that terms must start with; an empty string means no filter.
     */
    private static String condition = "";
    
    private static void addItem(ContentItem item){
    	ITEM_MAP.put(item.id, item);
        
    }
    
    public static void unsetSelectConditions(){
    	offset = 0;
    	condition = "";
    	totalItemCount = resourceCount;
    }
    
    public static ArrayList<String> getListOnCurrentLanguage(){
    	String likeStmt = "";
    	// Single quotes are doubled so the prefix stays one SQL string literal; % and _ in it
    	// still act as LIKE wildcards.
    	if(!condition.equals(""))
    		likeStmt = " AND a.value LIKE '" + condition.replace("'", "''") + "%'";
    	
    	ArrayList<String> list = new ArrayList<String>();
        HashMap<String, String> map = new HashMap<String, String>();
	    ValueComparator vc =  new ValueComparator(map);
	    TreeMap<String, String> sorted_map = new TreeMap<String, String>(vc);
	    
	    // Clear Item list 
        ITEM_MAP.clear();
        
        SQLiteDatabase dbHelper = getDbHelper();
        try{
        	// Reloads the page at the current offset and filter without moving it, in the same
        	// order as the other queries so the pages line up.
        	String query = "SELECT " +
    				"UPPER(SUBSTR(a.value, 1, 1)) || SUBSTR(a.value, 2) as term, " +
    				"a.language_id as lang, a.resource_id as resource_id " +
    				"FROM terms as a WHERE a.language_id =" + Language.getInstance().getCurrentLanguage() +
    				likeStmt + " " +
    				"ORDER BY a.language_id ASC, term COLLATE NOCASE ASC, term " +
    				"LIMIT " + offset + ", " + ITEM_LIMIT;
        	SQLiteCursor cursor = dbHelper.query(query);
        	int index=1;
    	    while ( cursor.next() ) {
    	    	addItem(new ContentItem(
    				String.valueOf(index),
    				cursor.stringValue("resource_id"),
    				(cursor.stringValue("term").equals("Null")) ? 
    						"No translate" : cursor.stringValue("term"),
    				String.valueOf(Language.getInstance().getCurrentLanguage())
    	    	));
            	index++;
    	    }
    	    cursor.dispose();
    	    if(dbHelper != null){
        		Log.i("Lugat", "close openDataBase");
            	dbHelper.close();
            }
        }
        catch(Exception error){
        	Log.i("Lugat", "Lugat content error: " + error.getLocalizedMessage());
        }
	    
	    // The id-to-term map must be complete before putAll, because the comparator reads terms
	    // from that same map while the sorted map is built.
	    Iterator<Entry<String, ContentItem>> iterator = ITEM_MAP.entrySet().iterator();
	    while (iterator.hasNext()) {
	        Map.Entry<String, ContentItem> pairs = iterator.next();
	        ContentItem item = pairs.getValue();
	        map.put(item.id, item.term);
	    }
	    sorted_map.putAll(map);
	    for(String val : sorted_map.values()){
	    	list.add(val);
	    }
	        
    	
		return list;
    }
    
    /**
     * Moves the page window forward or back by ITEM_LIMIT rows and reloads the items.
     * If the move is out of range the current items are returned unchanged.
     */
    public static ArrayList<String> changePage(boolean next){
    	String likeStmt = "";
    	if(!condition.equals(""))
    		likeStmt = " AND a.value LIKE '" + condition.replace("'", "''") + "%'";
    	
    	if( next ){
    		// With 1200 matching terms and ITEM_LIMIT 500, offset moves through 0, 500 and 1000
    		// and stops there, since 1500 >= 1200. An out-of-range move returns the current page
    		// re-sorted without touching the database.
    		if( (ITEM_LIMIT + offset) >= totalItemCount){
    			Log.i("Lugat", "Offset > item total count. Params offset: " + offset + " totalcount: " + totalItemCount);
        		return sortItems(ITEM_MAP);
        	}
    		offset = (offset + ITEM_LIMIT); 
    	}
        else {
        	// Going back from offset 0 would give -500, so the call stops and returns the current
        	// page.
        	if( (offset - ITEM_LIMIT) < 0){
        		Log.i("Lugat", "Offset < 0. Params offset: " + offset + " totalcount: " + totalItemCount);
        		return sortItems(ITEM_MAP);
        	}
        	
        	offset = (offset - ITEM_LIMIT);
        }
    	Log.i("Lugat", "Current offset value: " + offset);
    	SQLiteDatabase dbHelper = getDbHelper();
    	try{
    		String query = "SELECT " +
    				"UPPER(SUBSTR(a.value, 1, 1)) || SUBSTR(a.value, 2) as term, " +
    				"a.language_id as lang, a.resource_id as resource_id " +
    				"FROM terms as a WHERE a.language_id =" + Language.getInstance().getCurrentLanguage() +
    				likeStmt + " " +
    				"ORDER BY a.language_id ASC, term COLLATE NOCASE ASC, term " +
    				"LIMIT " + offset + ", " + ITEM_LIMIT;
    		SQLiteCursor cursor = dbHelper.query(query);
    		int index=1;
    		// The old page is cleared only once the query has run; if the query throws, the
    		// previous rows stay in ITEM_MAP.
    		ITEM_MAP.clear();
    	    while ( cursor.next() ) {
    	    	addItem(new ContentItem(
    				String.valueOf(index),
    				cursor.stringValue("resource_id"),
    				(cursor.stringValue("term").equals("Null")) ? 
    						"No translate" : cursor.stringValue("term"),
    				String.valueOf(Language.getInstance().getCurrentLanguage())
    	    	));
    	    	
            	index++;
    	    }
    	    cursor.dispose();
    	    if(dbHelper != null){
        		Log.i("Lugat", "close openDataBase");
        		dbHelper.close();
        	}
    	}catch(Exception error){
    		Log.i("Lugat", "Lugat content error: " + error.getLocalizedMessage());
    	}
    	return sortItems(ITEM_MAP);
    }
    
    /**
     * Returns the terms of items in order of their text. Equal terms are ordered by their id
     * strings, so neither is lost as a duplicate key.
     */
    private static ArrayList<String> sortItems(Map<String, ContentItem> items){
    	ArrayList<String> list = new ArrayList<String>();
        HashMap<String, String> map = new HashMap<String, String>();
	    ValueComparator vc =  new ValueComparator(map);
	    TreeMap<String, String> sorted_map = new TreeMap<String, String>(vc);
	    
	    Iterator<Entry<String, ContentItem>> iterator = items.entrySet().iterator();
	    while (iterator.hasNext()) {
	        Map.Entry<String, ContentItem> pairs = iterator.next();
	        ContentItem item = pairs.getValue();
	        map.put(item.id, item.term);
	    }
	    sorted_map.putAll(map);
	    for(String val : sorted_map.values()){
	    	list.add(val);
	    }
	    
	    return list;
    }

    /**
     * Loads every term of the current language that starts with letter, with no LIMIT. The filter
     * stays in condition for later page loads.
     */
    public static ArrayList<String> select(String letter){
    	condition = letter;
    	String likeStmt = "";
    	
    	if(!condition.equals(""))
    		likeStmt = " AND a.value LIKE '" + condition.replace("'", "''") + "%'";
    	
    	ITEM_MAP.clear();
    	
    	SQLiteDatabase dbHelper = getDbHelper();
        try{
        	String query = "SELECT " +
    				"UPPER(SUBSTR(a.value, 1, 1)) || SUBSTR(a.value, 2) as term, " +
    				"a.language_id as lang, a.resource_id as resource_id " +
    				"FROM terms as a WHERE a.language_id =" + Language.getInstance().getCurrentLanguage() +
    				likeStmt + " " +
    				"ORDER BY a.language_id ASC, term COLLATE NOCASE ASC, term";
        	SQLiteCursor cursor = dbHelper.query(query);
        	Log.i("Lugat", "Change page " + query);
    	    
        	// The full match count becomes the bound that changePage checks, replacing the
        	// resource count until unsetSelectConditions restores it.
        	totalItemCount = cursor.count();
        	int index=1;
    	    while ( cursor.next() ) {
    	    	addItem(new ContentItem(
    				String.valueOf(index),
    				cursor.stringValue("resource_id"),
    				(cursor.stringValue("term").equals("Null")) ? 
    						"No translate" : cursor.stringValue("term"),
    				String.valueOf(Language.getInstance().getCurrentLanguage())
    	    	));
            	index++;
    	    }
    	    
    	    cursor.dispose();
    	    
    	    if(dbHelper != null){
        		Log.i("Lugat", "close openDataBase");
        		dbHelper.close();
        	}
        }
        catch(Exception error){
        	Log.i("Lugat", "Lugat content error: " + error.getLocalizedMessage());
        }
	    
        return sortItems(ITEM_MAP);
    }
    
    /**
     * Scans only the loaded page, and value must be non-null. When terms repeat, the one whose id
     * comes first in string order wins; the text -1 means no match.
     */
    public static String getIdByValue(String value){
    	Iterator<Entry<String, ContentItem>> iterator = ITEM_MAP.entrySet().iterator();
	    while (iterator.hasNext()) {
	        Map.Entry<String, ContentItem> pairs = iterator.next();
	        ContentItem item = pairs.getValue();
	        if(value.equals(item.term))
	        	return item.resource_id;
	        
	    }
    	return "-1";
    }
    
    /**
     * Orders keys by the terms they map to in base, and compares the keys when two terms are equal
     * so a TreeMap keeps both. For ids 2 and 10 that both map to Apple, 10 sorts first because key
     * strings compare character by character.
     */
    static class ValueComparator implements Comparator<String> {

	    Map<String, String> base;
	    ValueComparator(Map<String, String> base) {
	        this.base = base;
	    }

	    @Override
	    public int compare(String a, String b) {
	    	// Every key compared must be in base; otherwise get returns null and the equals call
	    	// throws.
	    	String x = base.get(a);
	    	String y = base.get(b);
	    	
	    	if( x.equals(y) ) 
	    		return a.compareTo(b);
	    	
	    	return x.compareTo(y);
	    }
	} 
}
