/*
 * Returns an empty map for every request, so Listener adds no fields to the response it built.
 */
package com.callador.iso8583.listener;

import java.util.HashMap;
import java.util.Map;

public class IsoStubProcessor implements IRequestProcessor {

	@Override
	public Map<Integer, String> ProcessMessage(Map<Integer, String> reqMap) {
		HashMap<Integer, String> respMap = new HashMap<Integer, String>();
		return respMap;
	}

}
