package com.callador.iso8583.util;

import java.util.prefs.Preferences;

import net.paybox.util.prefs.PBXPreferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsoConstants {
	
	protected static Log LOG = LogFactory.getLog ( IsoConstants.class );
	
	protected static Preferences prefs = null;
	
	public static final String MANAGECARD_PAYEE = "managecard.payee";

	/**
	 * Shared preference node
	 * 
	 * @return {@link Preferences}
	 */
	public synchronized static Preferences getPreferences() {

		// Created on first use; synchronized so concurrent callers get the same node.
		if ( prefs == null ) {

			prefs = PBXPreferences.getSystemNode ( IsoConstants.class );
		}

		return prefs;

	}

	/**
	 * Looks up a value in the shared preference node.
	 * 
	 * @param key {@link String}
	 * @return the stored value, or null if the key is not present
	 */
	public static String getPreferenceKey ( final String key ) {
		// A blank key is only logged, not rejected; the lookup below still runs.
		if ( key == null || key.trim().length() <= 0 ) {
			LOG.info ( "Key value should not be empty" );
		}
		
		// A null default lets an absent key be detected and returned as null.
		String value = getPreferences().get ( key , null );
		
		if ( value == null ) {
			LOG.error ( "The value for the key : " + key + " is not found in Preferences." );
			return null;
		}
		
		LOG.info ( "Key : " + key + " Value : " + value );
		
		return value;
	}


}
