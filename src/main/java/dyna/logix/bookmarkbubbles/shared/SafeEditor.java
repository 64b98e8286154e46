/*
 * Wraps a SharedPreferences.Editor so that a failing put does not stop an edit. Each put retries
 * once after removing the key first. Every method returns this, so calls can be chained. The
 * Editor interface methods route to these safer versions, so callers that only see a plain Editor
 * get the same behaviour.
 */
package dyna.logix.bookmarkbubbles.shared;

import android.content.SharedPreferences;

import java.util.Set;

public class SafeEditor implements SharedPreferences.Editor{
	
	SharedPreferences.Editor delegate;
	
	public SafeEditor(SharedPreferences.Editor delegate){
		this.delegate = delegate;
	}
	
	public SafeEditor clearAll(){
		delegate.clear();
		return this;
	}
	
	public SafeEditor removeKey(String key){
		delegate.remove(key);
		return this;
	}
	
	@Override
	public void apply(){
		delegate.apply();
	}
	
	/**
	 * If the delegate throws, the key's removal is queued and the value is put again, so a key
	 * held under another type can still be overwritten. Each put*Safe method below follows the
	 * same pattern.
	 */
	public SafeEditor putStringSafe(String key, String value){
		try{
			delegate.putString(key, value);
		}catch(Exception e){
			delegate.remove(key).putString(key, value);
		}
		return this;
	}
	
	
	
	public SafeEditor putStringSetSafe(String key, Set<String> values){
		try{
			delegate.putStringSet(key, values);
		}catch(Exception e){
			delegate.remove(key).putStringSet(key, values);
		}
		return this;
	}
	
	public SafeEditor putIntSafe(String key, int value){
		try{
			delegate.putInt(key, value);
		}catch(Exception e){
			delegate.remove(key).putInt(key, value);
		}
		return this;
	}
	
	public SafeEditor putLongSafe(String key, long value){
		try{
			delegate.putLong(key, value);
		}catch(Exception e){
			delegate.remove(key).putLong(key, value);
		}
		return this;
	}
	
	
	public SafeEditor putFloatSafe(String key, float value){
		try{
			delegate.putFloat(key, value);
		}catch(Exception e){
			delegate.remove(key).putFloat(key, value);
		}
		return this;
	}
	
	
	
	public SafeEditor putBooleanSafe(String key, boolean value){
		try{
			delegate.putBoolean(key, value);
		}catch(Exception e){
			delegate.remove(key).putBoolean(key, value);
		}
		return this;
	}
	
	/**
	 * These overrides forward to the *Safe methods and return this, keeping the Editor contract
	 * while adding the retry.
	 */
	@Override
	public SafeEditor putBoolean(String key, boolean value){
		putBooleanSafe(key, value);
		return this;
	}
	
	@Override
	public SafeEditor putFloat(String key, float value){
		putFloatSafe(key, value);
		return this;
	}
	
	@Override
	public SafeEditor putInt(String key, int value){
		putIntSafe(key, value);
		return this;
	}
	
	@Override
	public SafeEditor putLong(String key, long value){
		putLongSafe(key, value);
		return this;
	}
	
	@Override
	public SafeEditor putString(String key, String value){
		putStringSafe(key, value);
		return this;
	}
	
	@Override
	public SafeEditor putStringSet(String key, Set<String> values){
		putStringSetSafe(key, values);
		return this;
	}
	
	
	@Override
	public SafeEditor clear(){
		
		return clearAll();
	}
	
	@Override
	public SafeEditor remove(String key){
		return removeKey(key);
	}
	
	
	/**
	 * Unlike apply, commit writes synchronously and reports whether the write succeeded.
	 */
	@Override
	public boolean commit(){
		return delegate.commit();
	}
}
