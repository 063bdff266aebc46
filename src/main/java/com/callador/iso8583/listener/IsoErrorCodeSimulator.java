/*
 * Answers every request, whatever it holds, with a map containing only field 39. The value comes
 * from the server preference "response.code", and "000" is used when that preference is unset.
 */
package com.callador.iso8583.listener;

import com.callador.iso8583.server.ISO8583ServerManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsoErrorCodeSimulator implements IRequestProcessor {
    
	private static Log LOG = LogFactory.getLog(IsoErrorCodeSimulator.class);
		
	@Override
	public Map<Integer, String> ProcessMessage(Map<Integer, String> reqMap) {
		Map<Integer, String> respMap = new HashMap<Integer, String>();
	
		// Read anew for each request rather than cached in a field.
		String res_code = ISO8583ServerManager.getSingleton().getPreferences().get("response.code", "000");
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Response code read from preferences: " + res_code);
		}
		
		respMap.put(39, res_code);
		
		return respMap;
	}

}
