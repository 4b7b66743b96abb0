/*
 * Builds and sends Google Analytics app-view and event hits through EasyTracker. Both send methods
 * first tag the tracker with the hashed user ID. They then fill custom dimensions 1 to 3 with
 * CLIENT_ID, the user ID and a Si/No flag for whether an ID exists, and dimension 4 with a role
 * label from the stored config. After that come the screen name and any dimensions and metrics the
 * caller passes. putDimensionExtras prepares per-book dimensions 5 to 15 in the shared static
 * DIMENSION_EXTRAS, and getUserId caches its hash in the static USER_ID.
 */
package com.velvebex.viewer.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.evvoza.qbooks.reader.LibraryAct;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Analytics {
	public static String CLIENT_ID;
	public static String USER_ID;
	public static Map<Integer,String> DIMENSION_EXTRAS = new HashMap<Integer, String>();
	
	/**
	 * Prefix hashed together with the stored e-mail, so the same e-mail always yields the same
	 * user ID.
	 */
	private static String SALT = "ANALYTICS_SALT_PLACEHOLDER";
    
	public static void sendAppView(Context context, String screen_name) {
		Analytics.sendAppView(context, screen_name, null, null);
	}
	
	public static void sendAppView(Context context, String screen_name, Map<Integer, String> dimensions) {
		Analytics.sendAppView(context, screen_name, dimensions, null);
	}
	
	public static void sendAppView(Context context, String screen_name, Map<Integer, String> dimensions, Map<Integer, String> metrics) {
		
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// The &uid field is set on the tracker itself, not only on this hit's map.
		easyTracker.set("&uid",  Analytics.getUserId());
		
		MapBuilder builder = MapBuilder.createAppView();
		// CLIENT_ID is sent as it stands, so dimension 1 carries whatever value it holds at send
		// time.
		builder.set(Fields.customDimension(1), Analytics.CLIENT_ID);
		builder.set(Fields.customDimension(2), Analytics.getUserId());
		builder.set(Fields.customDimension(3), Analytics.getUserId() == null ? "No" : "Si");
		
		// Only the roles teacher and pupil get a label, and any other stored role leaves dimension
		// 4 unset.
		if(LibraryAct.CONFIG.contains(SyncronizeCalatog.USER_CATALOG_ROL)){
			String rol = LibraryAct.CONFIG.getString(SyncronizeCalatog.USER_CATALOG_ROL);
				
			if(rol != null){
				if(rol.equals("teacher")){
					builder.set(Fields.customDimension(DIMENSION_ROL), "Profesor");
				}else if(rol.equals("pupil")){
					builder.set(Fields.customDimension(DIMENSION_ROL), "Alumno");
				}
			}
		}
		
		builder.set(Fields.SCREEN_NAME, screen_name);
		
		// Caller dimensions are applied after the fixed ones, so a caller key from 1 to 4 replaces
		// the value set above.
		if(dimensions != null){
			for(Map.Entry<Integer, String> e : dimensions.entrySet()){
				builder.set(Fields.customDimension(e.getKey()), e.getValue());
			}
		}
		
		if(metrics != null){
			for(Map.Entry<Integer, String> e : metrics.entrySet()){
				builder.set(Fields.customMetric(e.getKey()), e.getValue());
			}
		}
		
		Map<String, String> hitParamsTest = builder.build();
		easyTracker.send(hitParamsTest);
		
	}
	
	public static void sendEvent(Context context, String screen_name, Map<Integer, String> dimensions, Map<Integer, String> metrics, String category, String action, String label, boolean nonInteraction){
		EasyTracker easyTracker = EasyTracker.getInstance(context);
		easyTracker.set("&uid",  Analytics.getUserId());
		
		// The event value argument is null, so events carry no numeric value.
		MapBuilder builder = MapBuilder.createEvent(category, action, label, null);
		builder.set(Fields.customDimension(1), Analytics.CLIENT_ID);
		builder.set(Fields.customDimension(2), Analytics.getUserId());
		builder.set(Fields.customDimension(3), Analytics.getUserId() == null ? "No" : "Si");
		
		if(LibraryAct.CONFIG.contains(SyncronizeCalatog.USER_CATALOG_ROL)){
			String rol = LibraryAct.CONFIG.getString(SyncronizeCalatog.USER_CATALOG_ROL);
				
			if(rol != null){
				if(rol.equals("teacher")){
					builder.set(Fields.customDimension(DIMENSION_ROL), "Profesor");
				}else if(rol.equals("pupil")){
					builder.set(Fields.customDimension(DIMENSION_ROL), "Alumno");
				}
			}
		}		
					
		builder.set(Fields.SCREEN_NAME, screen_name);
		
		if(dimensions != null){
			for(Map.Entry<Integer, String> e : dimensions.entrySet()){
				builder.set(Fields.customDimension(e.getKey()), e.getValue());
			}
		}
		
		if(metrics != null){
			for(Map.Entry<Integer, String> e : metrics.entrySet()){
				builder.set(Fields.customMetric(e.getKey()), e.getValue());
			}
		}
		
		// Marks the hit as non-interaction only when asked, and otherwise leaves the field unset.
		if(nonInteraction)
			builder.set(Fields.NON_INTERACTION, "1");
		
		Map<String, String> hitParamsTest = builder.build();
		easyTracker.send(hitParamsTest);
	}
	
	/**
     * Get User ID: MD5 hex of the salted stored e-mail, or null without e-mail
     */
	private static String getUserId(){
		
		// The hash is computed only while USER_ID is null. Once it is set and the e-mail key
		// exists, the cached value is returned unchanged. Removing the e-mail key clears it, so it
		// is recomputed after an e-mail is stored again.
		if(Analytics.USER_ID == null && LibraryAct.CONFIG.contains(SyncronizeCalatog.EMAIL_KEY)){
			String email = LibraryAct.CONFIG.getString(SyncronizeCalatog.EMAIL_KEY);
		
			try {
				String salt = SALT + email;
		        // If MD5 is unavailable, the exception is swallowed, USER_ID stays null and
		        // dimension 3 sends No.
		        MessageDigest m = MessageDigest.getInstance("MD5");
		        m.update(salt.getBytes());
		        byte[] b = m.digest();
		        
		        Analytics.USER_ID = SupportUtils.byteToHex(b);
		    } catch (NoSuchAlgorithmException e) {

		    }
		}
		else{
			if(!LibraryAct.CONFIG.contains(SyncronizeCalatog.EMAIL_KEY))
				Analytics.USER_ID = null;
		}
		
		return Analytics.USER_ID;
	}
	
	/**
	 * Empty strings become N/D, while null values are stored as null. Publisher and std_id are
	 * stored exactly as given, and a null edition becomes N/D.
	 */
	public static void putDimensionExtras(String publisher, String author, String editiorial, String subject, String course, Integer edition, String alpha, String centre, String std_id, String book_id){				

		Map<Integer, String> dimensions = new HashMap<Integer, String>(); 

		dimensions.put(DIMENSION_PUBLISHER, publisher);
		
		if(author != null && author.equals(""))
			author = "N/D";
		dimensions.put(DIMENSION_AUTHOR, author);
		
		if(editiorial != null && editiorial.equals(""))
			editiorial = "N/D";
		dimensions.put(DIMENSION_EDITORIAL, editiorial);
		
		if(subject != null && subject.equals(""))
			subject = "N/D";
		dimensions.put(DIMENSION_SUBJECT, subject);
		
		if(course != null && course.equals(""))
			course = "N/D";
		dimensions.put(DIMENSION_COURSE, course);
		
		if(edition == null)
			dimensions.put(DIMENSION_EDITION, "N/D");
		else
			dimensions.put(DIMENSION_EDITION, String.valueOf(edition));
		
		if(alpha != null && alpha.equals(""))
			alpha = "N/D";
		dimensions.put(DIMENSION_ALPHA, alpha);
		
		if(centre != null && centre.equals(""))
			centre = "N/D";
		dimensions.put(DIMENSION_CENTRE, centre);	
		
		dimensions.put(DIMENSION_STUDENT, std_id);

		if(book_id != null && book_id.equals(""))
			book_id = "N/D";
		dimensions.put(DIMENSION_BOOK, book_id);
		
		// the group has no value yet
		dimensions.put(DIMENSION_GROUP, "N/D");
				
		// Replaces the whole shared map rather than merging, so values from an earlier call do not
		// linger.
		DIMENSION_EXTRAS = dimensions;
	}

	/**
	 * Slots 4 to 15 are distinct from the fixed slots 1 to 3 that every hit fills.
	 */
	private static final int DIMENSION_PUBLISHER = 5;
	private static final int DIMENSION_AUTHOR = 6;
	private static final int DIMENSION_EDITORIAL = 7;
	private static final int DIMENSION_SUBJECT = 8;
	private static final int DIMENSION_COURSE = 9;
	private static final int DIMENSION_EDITION = 10;
	private static final int DIMENSION_ALPHA = 11;
	private static final int DIMENSION_CENTRE = 12;
	private static final int DIMENSION_STUDENT = 13;
	private static final int DIMENSION_BOOK = 14;
	private static final int DIMENSION_GROUP = 15;
	private static final int DIMENSION_ROL = 4;
}
