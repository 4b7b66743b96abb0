/*
 * Wraps one private SharedPreferences file with typed getters and setters. Every write is
 * committed at once through a single shared editor, and reads return fixed defaults for missing
 * keys.
 */
package com.velvebex.viewer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationManager {

	private static final String NAME = "qbooks";
	
	private SharedPreferences config;
	private SharedPreferences.Editor configEditor;
	
	public ConfigurationManager(Context context){
		// Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
		this.config = context.getSharedPreferences(NAME, 0);
		this.configEditor = this.config.edit();
	}
	
	public void putString(String key, String value){
		this.configEditor.putString(key, value);
		// commit writes synchronously, so the value is stored before the method returns.
		this.configEditor.commit();
	}
	
	public void putLong(String key, long value){
		this.configEditor.putLong(key, value);
		this.configEditor.commit();
	}
	
	public void putInt(String key, int value){
		this.configEditor.putInt(key, value);
		this.configEditor.commit();
	}
	
	public void putBoolean(String key, boolean value){
		this.configEditor.putBoolean(key, value);
		this.configEditor.commit();
	}
	
	public String getString(String key){
		// Missing keys read as an empty string, 0 or false, which cannot be told apart from stored
		// defaults, so use contains to distinguish them.
		return this.config.getString(key, "");
	}
	
	public long getLong(String key){
		return this.config.getLong(key, 0);
	}
	
	public int getInt(String key){
		return this.config.getInt(key, 0);
	}
	
	public boolean getBoolean(String key){
		return this.config.getBoolean(key, false);
	}
	
	public boolean contains(String key){
		return this.config.contains(key);
	}
	
	public void remove(String key){
		this.configEditor.remove(key);
		this.configEditor.commit();
	}
	
	public void clearAll(){
		this.configEditor.clear();
		this.configEditor.commit();
	}
	
}
