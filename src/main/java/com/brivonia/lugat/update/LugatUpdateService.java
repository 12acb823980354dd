/*
 * Brings the local dictionary in line with a server over HTTP and writes the results through the
 * app's content provider. onHandleIntent runs three passes in order: new resources, fetched in
 * batches while the server flags more, then changed term values, then deletions. Each pass reads
 * the newest local added_on, posts it as the form field added_on, reads the reply body as a string
 * and parses it as JSON. Network errors are only logged and leave the body empty. Parsing then
 * fails, so the pass writes nothing and the batch loop stops.
 */
package com.brivonia.lugat.update;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LugatUpdateService  extends IntentService{
	// Http params: the server's address comes from the system property lugat.server, with the
	// emulator's host as the default on a device
	private static final String SERVER_URL = System.getProperty("lugat.server", "http://10.0.2.2");
	/**
	 * Each endpoint receives the same added_on form field; the three differ only in the JSON shape
	 * they return.
	 */
	private static final String ADDED_RESOURCES_URL = SERVER_URL + "/added.php";
	private static final String UPDATED_RESOURCES_URL = SERVER_URL + "/updated.php";
	private static final String DELETED_RESOURCES_URL = SERVER_URL + "/deleted.php";
	// Content provider
	private static final String AUTHORITY = "com.brivonia.lugat";
	private static final Uri TERMS_URI = Uri.parse("content://" + AUTHORITY + "/terms");
	private static final Uri DEFINITIONS_URI = Uri.parse("content://" + AUTHORITY + "/definitions");
	private static final Uri LANGUAGES_URI = Uri.parse("content://" + AUTHORITY + "/languages");
	private static final Uri RESOURCES_URI = Uri.parse("content://" + AUTHORITY + "/resources");
	/**
	 * Reassigned from the application context at the start of every pass, so each pass works with
	 * a fresh reference before it touches the provider.
	 */
	private ContentResolver contentResolver;

	/**
	 * Returning null means clients can start this service but cannot bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * IntentService uses this name for its worker thread.
	 */
	public LugatUpdateService() {
		super("LugatUpdateService");
	}

	/**
	 * IntentService runs this on its worker thread, one queued intent at a time, so the blocking
	 * HTTP calls stay off the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Log.i("Lugat", "Beggining get data in child process");
		// Each successful batch inserts newer added_on values, so the next call posts a later
		// timestamp and receives the following batch; the loop ends once a call returns false.
		while (saveNewResources()) {
			Log.i("Lugat", "More new resources to fetch");
		}
		// Updates and deletions run only once, after every batch of new resources has been stored.
		updateCurrentResources();
		deleteResources();

		Log.i("Lugat", "End child process");
	}

	// Fetches resources added after the latest local one; returns true if the server reports more to fetch
	private  boolean saveNewResources(){	  
		// Stays empty if the request fails or the response has no entity, and that makes the JSON
		// parse below throw.
		String data = "";
		contentResolver =  getApplicationContext().getContentResolver();
		// get timestamp from database 
		Cursor cr = contentResolver.query(RESOURCES_URI, new String[]{"added_on"},
				null, null, "added_on" + " DESC LIMIT 1");
		// Sorting added_on in descending order puts the newest timestamp first, and only that
		// first row is read.
		try {		

			HttpClient client = new DefaultHttpClient();
			// request to server with last added date parameter if resources are isset
			Log.i("Lugat", "Preper request to " +  ADDED_RESOURCES_URL);
			HttpPost postReq = new HttpPost(ADDED_RESOURCES_URL);
			Log.i("Lugat", "Make request to " +  ADDED_RESOURCES_URL);
			// With no local resources the POST carries no body, so no added_on is sent to the
			// server.
			if (cr.getCount() > 0) {
				cr.moveToFirst();
				List<NameValuePair> params = new ArrayList<NameValuePair>(); 
				params.add(new BasicNameValuePair("added_on", cr.getString(0))); 
				Log.i("Lugat", "Adding param: " + "added_on"
						+ " with value: " + cr.getString(0) );			
				postReq.setEntity(new UrlEncodedFormEntity(params)); 
			}
			// The cursor is only needed to build the request, so it is closed before the network
			// call.
			cr.close();
			HttpResponse responseGet = client.execute(postReq);
			Log.i("Lugat", "Take respinse entity ");
			// get entity 
			HttpEntity resEntityGet = responseGet.getEntity();    

			if (resEntityGet != null) {  
				data = EntityUtils.toString(resEntityGet) ;
				Log.i("Lugat", "Symbols size of content: " +  data.length());
			}  		
		} catch (ClientProtocolException e) {
			Log.e("Lugat", "ClientProtocol exception: " + e.getMessage());

		} catch (IOException e) {

			Log.e("Lugat", "Some exception: " + e.getMessage());
		}				        
		// Expected shape: element 0 is an array of resource records, element 1 is an object
		// holding the next flag. Example: [[{...},{...}],{"next":1}] stores two records and asks
		// for another batch.
		try {
			//  JSON string do JSON array 
			JSONArray jsonDataArray = new JSONArray( data ) ;
			JSONArray terms = jsonDataArray.getJSONArray(0);
			Log.i("Lugat", "JSON array element count: " + terms.length());
			for (int i = 0; i < terms.length(); i++) {
				// Values
				JSONObject rec = terms.getJSONObject(i);
				Log.i("Lugat", "SQL resource id: " + rec.getString("resource_id") );
				ContentValues cv = new ContentValues(); 

				// The local resource _id takes the server's resource_id, so later update and
				// delete selections by resource_id match these rows.
				cv.put("_id", rec.getString("resource_id"));
				cv.put("added_on", rec.getString("added_on"));
				// insert by Uri and get latest id
				Uri lastID = contentResolver.insert(RESOURCES_URI, cv);	   
				Log.i("Lugat", "Last inserted resource id: " + lastID.getLastPathSegment() );

				// 1 - ru, 2 - uz-Cyrl, 3 - uz-Latn, 4 - en				
				ContentValues cv1 = new ContentValues(); 
				cv1.put("resource_id", rec.getString("resource_id"));
				cv1.put("value", rec.getString("ru"));
				cv1.put("language_id", "1");
				lastID = contentResolver.insert(TERMS_URI, cv1);
				Log.i("Lugat", "Last inserted term id: " + lastID.getLastPathSegment() );

				ContentValues cv2 = new ContentValues(); 
				cv2.put("resource_id", rec.getString("resource_id"));
				cv2.put("value", rec.getString("uz_cyrl"));
				cv2.put("language_id", "2");
				lastID = contentResolver.insert(TERMS_URI, cv2);	
				Log.i("Lugat", "Last inserted term id: " + lastID.getLastPathSegment() );

				ContentValues cv3 = new ContentValues(); 
				cv3.put("resource_id", rec.getString("resource_id"));
				cv3.put("value", rec.getString("uz_latn"));
				cv3.put("language_id", "3");
				lastID = contentResolver.insert(TERMS_URI, cv3);					
				Log.i("Lugat", "Last inserted term id: " + lastID.getLastPathSegment() );

				ContentValues cv4 = new ContentValues(); 
				cv4.put("resource_id", rec.getString("resource_id"));
				cv4.put("value", rec.getString("en"));
				cv4.put("language_id", "4");
				lastID = contentResolver.insert(TERMS_URI, cv4);						
				Log.i("Lugat", "Last inserted term id: " + lastID.getLastPathSegment() );

				ContentValues cv5 = new ContentValues(); 
				cv5.put("resource_id", rec.getString("resource_id"));
				cv5.put("value", rec.getString("definition_ru"));
				// language id 1 - ru
				cv5.put("language_id", "1");				
				// Only the last definition insert's id is logged; the other three results are not
				// read.
				contentResolver.insert(DEFINITIONS_URI, cv5);

				ContentValues cv6 = new ContentValues(); 
				cv6.put("resource_id", rec.getString("resource_id"));
				cv6.put("value", rec.getString("definition_uz_cyrl"));
				cv6.put("language_id", "2");				
				contentResolver.insert(DEFINITIONS_URI, cv6);

				ContentValues cv7 = new ContentValues(); 
				cv7.put("resource_id", rec.getString("resource_id"));
				cv7.put("value", rec.getString("definition_uz_latn"));
				cv7.put("language_id", "3");				
				contentResolver.insert(DEFINITIONS_URI, cv7);

				ContentValues cv8 = new ContentValues(); 
				cv8.put("resource_id", rec.getString("resource_id"));
				cv8.put("value", rec.getString("definition_en"));
				cv8.put("language_id", "4");				
				lastID = contentResolver.insert(DEFINITIONS_URI, cv8);					
				Log.i("Lugat", "Last inserted definition id: " + lastID.getLastPathSegment() );		
			} 
			// JSONObject.getInt also accepts the string "1", so {"next":"1"} and {"next":1} both
			// continue the loop; any other value ends it.
			JSONObject next = jsonDataArray.getJSONObject(1);
			Log.i("Lugat", "Next term flag: " + next.getString("next") );
			return next.getInt("next") == 1;
		} catch (JSONException e) {
			Log.e("Lugat", "JSON exception: " + e.getMessage());
		} catch (SQLiteException sqlex) {
			Log.e("Lugat", "SQL exception: " + sqlex.getMessage());			
		}
		// Reached after a JSON or SQLite error. Returning false stops the batch loop in
		// onHandleIntent, even if some records of the batch were already inserted.
		return false;
	}




	// Updates term values of resources reported as changed by the server
	private  void updateCurrentResources(){	  
		// Same request as saveNewResources but against the updated endpoint; an empty body again
		// makes the parse fail and the pass writes nothing.
		String data = "";
		contentResolver =  getApplicationContext().getContentResolver();
		// get timestamp from database 
		Cursor cr = contentResolver.query(RESOURCES_URI, new String[]{"added_on"},
				null, null, "added_on" + " DESC LIMIT 1");
		try {			
			HttpClient client = new DefaultHttpClient();
			// request to server with last added date parameter if resources are isset
			Log.i("Lugat", "Preper request to " +  UPDATED_RESOURCES_URL);
			HttpPost postReq = new HttpPost(UPDATED_RESOURCES_URL);
			Log.i("Lugat", "Make request to " +  UPDATED_RESOURCES_URL);
			if (cr.getCount() > 0) {
				cr.moveToFirst();
				List<NameValuePair> params = new ArrayList<NameValuePair>(); 
				params.add(new BasicNameValuePair("added_on", cr.getString(0))); 
				Log.i("Lugat", "Adding param: " + "added_on"
						+ " with value: " + cr.getString(0) );			
				postReq.setEntity(new UrlEncodedFormEntity(params)); 
			}
			cr.close();
			HttpResponse responseGet = client.execute(postReq);
			Log.i("Lugat", "Take respinse entity ");
			// get entity 
			HttpEntity resEntityGet = responseGet.getEntity();    

			if (resEntityGet != null) {  
				data = EntityUtils.toString(resEntityGet) ;
				Log.i("Lugat", "Symbols size of content: " +  data.length());
			}  		
		} catch (ClientProtocolException e) {
			Log.e("Lugat", "ClientProtocol exception: " + e.getMessage());

		} catch (IOException e) {
			Log.e("Lugat", "Some exception: " + e.getMessage());
		}				        
		try {
			//  JSON string do JSON array 
			JSONArray jsonDataArray = new JSONArray( data ) ;
			// Unlike the added endpoint, this reply is parsed as a flat array of records with no
			// next flag, so this pass runs only once.
			Log.i("Lugat", "JSON array element count: " + jsonDataArray.length());
			for (int i = 0; i < jsonDataArray.length(); i++) {
				// Values update by resource ID
				JSONObject rec = jsonDataArray.getJSONObject(i);
				// One ContentValues is reused; each put replaces the single "value" key before the
				// next update, which selects the term of its own language only.
				ContentValues cv = new ContentValues(); 
				cv.put("value", rec.getString("ru"));
				// Each update touches only the term row matching both resource_id and language id;
				// if no such row exists the update changes nothing. Definitions are not changed by
				// this pass.
				contentResolver.update(TERMS_URI, cv, "resource_id" +" = ? AND language_id = ?", new String[] {rec.getString("resource_id"), "1"});
				cv.put("value", rec.getString("uz_cyrl"));
				contentResolver.update(TERMS_URI, cv, "resource_id" +" = ? AND language_id = ?", new String[] {rec.getString("resource_id"), "2"});
				cv.put("value", rec.getString("uz_latn"));
				contentResolver.update(TERMS_URI, cv, "resource_id" +" = ? AND language_id = ?", new String[] {rec.getString("resource_id"), "3"});
				cv.put("value", rec.getString("en"));
				contentResolver.update(TERMS_URI, cv, "resource_id" +" = ? AND language_id = ?", new String[] {rec.getString("resource_id"), "4"});
			}
		} catch (JSONException e) {
			Log.e("Lugat", "JSON exception: " + e.getMessage());
		} catch (SQLiteException sqlex) {
			Log.e("Lugat", "SQL exception: " + sqlex.getMessage());			
		}
	}

	// Deletes resources and their terms and definitions reported as removed by the server
	private  void deleteResources(){	  
		// Posts the newest local added_on to the deleted endpoint and expects a flat array of
		// records, each carrying at least resource_id and ru.
		String data = "";
		contentResolver =  getApplicationContext().getContentResolver();
		// get timestamp from database 
		Cursor cr = contentResolver.query(RESOURCES_URI, new String[]{"added_on"},
				null, null, "added_on" + " DESC LIMIT 1");
		try {			
			HttpClient client = new DefaultHttpClient();
			// request to server with last added date parameter if resources are isset
			Log.i("Lugat", "Preper request to " +  DELETED_RESOURCES_URL);
			HttpPost postReq = new HttpPost(DELETED_RESOURCES_URL);
			Log.i("Lugat", "Make request to " +  DELETED_RESOURCES_URL);
			if (cr.getCount() > 0) {
				cr.moveToFirst();
				List<NameValuePair> params = new ArrayList<NameValuePair>(); 
				params.add(new BasicNameValuePair("added_on", cr.getString(0))); 
				Log.i("Lugat", "Adding param: " + "added_on"
						+ " with value: " + cr.getString(0) );			
				postReq.setEntity(new UrlEncodedFormEntity(params)); 
			}
			cr.close();
			HttpResponse responseGet = client.execute(postReq);
			Log.i("Lugat", "Take respinse entity ");
			// get entity 
			HttpEntity resEntityGet = responseGet.getEntity();    

			if (resEntityGet != null) {  
				data = EntityUtils.toString(resEntityGet) ;
				Log.i("Lugat", "Symbols size of content: " +  data.length());
			}  		
		} catch (ClientProtocolException e) {
			Log.e("Lugat", "ClientProtocol exception: " + e.getMessage());

		} catch (IOException e) {
			Log.e("Lugat", "Some exception: " + e.getMessage());
		}				        
		try {
			//  JSON string do JSON array 
			JSONArray jsonDataArray = new JSONArray( data ) ;
			Log.i("Lugat", "JSON array element count: " + jsonDataArray.length());
			// The resource row is deleted before the term and definition rows that carry its resource_id.
			for (int i = 0; i < jsonDataArray.length(); i++) {
				// Values delete by resource ID
				JSONObject rec = jsonDataArray.getJSONObject(i);
				ContentValues cv = new ContentValues(); 
				cv.put("value", rec.getString("ru"));
				// The resource row is matched on _id, while terms and definitions are matched on
				// resource_id; both hold the same server id because saveNewResources stored it in
				// both.
				contentResolver.delete(RESOURCES_URI, "_id" +" = ?", new String[] {rec.getString("resource_id")});
				cv.put("value", rec.getString("ru"));
				contentResolver.delete(TERMS_URI, "resource_id" +" = ?", new String[] {rec.getString("resource_id")});
				contentResolver.delete(DEFINITIONS_URI, "resource_id" +" = ?", new String[] {rec.getString("resource_id")});
			}
		} catch (JSONException e) {
			Log.e("Lugat", "JSON exception: " + e.getMessage());
		} catch (SQLiteException sqlex) {
			Log.e("Lugat", "SQL exception: " + sqlex.getMessage());			
		}
	}


	/**
	 * Probes the database at a fixed path by opening it read-only. Only if that open throws does
	 * it copy the bundled asset of the same name over that path. IOException from the asset or the
	 * file streams goes to the caller.
	 */
	private void copyDataBase() throws IOException {
		String DB_PATH = "/data/data/com.brivonia.lugat/databases/";
		String DB_NAME = "db_lugat";		 
		SQLiteDatabase checkDB = null;		 
		try {	 
			checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);	 

		} catch (SQLiteException e) {	 

			//database can't be opened, copy it from assets
			Log.i("Lugat", "Copy the exist DB from service");
			InputStream myInput = getApplicationContext().getAssets().open(DB_NAME);	
			String outFileName = DB_PATH + DB_NAME;		 
			//Open the db file as the output stream	
			OutputStream myOutput = new FileOutputStream(outFileName);	 

			//transfer bytes from the input file to the output file	
			byte[] buffer = new byte[1024];	
			int length;	
			// read returns -1 at the end of the stream, which ends the loop.
			while ((length = myInput.read(buffer))>0) {	
				myOutput.write(buffer, 0, length);	
			}

			//Close the streams	
			myOutput.flush();	
			myOutput.close();	
			myInput.close();	
		}		
		// checkDB is non-null only when the read-only open succeeded; it was opened only to test
		// that the file exists, so it is closed right away.
		if (checkDB != null) {	
			checkDB.close();	
		}		 	 
	} 

}
