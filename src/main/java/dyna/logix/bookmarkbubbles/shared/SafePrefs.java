/*
 * Wraps a SharedPreferences store so that reading a key saved under another type does not throw.
 * The typed getters delete the mismatched entry and return the caller's default. getString instead
 * returns the stored value's text form. Editing goes through SafeEditor, which retries puts the
 * same way.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

public class SafePrefs implements SharedPreferences{
	
	
	
	private final SharedPreferences prefs;
	
	public SafePrefs(SharedPreferences prefs){
		this.prefs = prefs;
	}
	
	/**
	 * ofDefault uses the app's default preference file. ofApp opens a separate named store in
	 * multi-process mode.
	 */
	public static SafePrefs ofDefault(Context context){
		return new SafePrefs(PreferenceManager.getDefaultSharedPreferences(context));
	}
	
	public static SafePrefs ofApp(Context context){
		return new SafePrefs(context.getSharedPreferences("dyna.logix.bookmarkbubbles_wear_apps_prefs", Context.MODE_MULTI_PROCESS));
	}
	
	
	
	
	@Override
	public SafeEditor edit(){
		return new SafeEditor(prefs.edit());
	}
	
	@Override
	public boolean contains(String key){
		return prefs.contains(key);
	}
	
	@Override
	public Map<String, ?> getAll(){
		return prefs.getAll();
	}
	
	@Override
	public String getString(String key, String defValue){
		// For example, if an int 5 is stored under the key, this returns "5" rather than the
		// default.
		try{
			return prefs.getString(key, defValue);
		}catch(ClassCastException e){
			// stored under another type: hand back its text form
			return String.valueOf(getAll().get(key));
		}
	}
	
	@Override
	public boolean getBoolean(String key, boolean defValue){
		try{
			return prefs.getBoolean(key, defValue);
		}catch(ClassCastException e){
			// The removal goes through the plain editor, not SafeEditor, so later reads fall
			// straight to the default.
			prefs.edit().remove(key).apply();
			return defValue;
		}
	}
	
	@Override
	public float getFloat(String key, float defValue){
		try{
			return prefs.getFloat(key, defValue);
		}catch(ClassCastException e){
			prefs.edit().remove(key).apply();
			return defValue;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getStringSet(String key, Set<String> defValues){
		// Unlike the other getters, this catches any exception, not only ClassCastException, and
		// handles it like a type mismatch.
		try{
			return prefs.getStringSet(key, defValues);
		}catch(Exception e){
			prefs.edit().remove(key).apply();
			return defValues;
		}
	}
	
	@Override
	public int getInt(String key, int defValue){
		try{
			return prefs.getInt(key, defValue);
		}catch(ClassCastException e){
			prefs.edit().remove(key).apply();
			return defValue;
		}
	}
	
	@Override
	public long getLong(String key, long defValue){
		try{
			return prefs.getLong(key, defValue);
		}catch(ClassCastException e){
			prefs.edit().remove(key).apply();
			return defValue;
		}
	}
	
	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener){
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}
	
	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener){
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
