package com.callador.iso8583.listener;

import java.util.Map;

/**
 * Field numbers map to string values. Field 0 holds the MTI, and the returned map holds the
 * response fields.
 */
public interface IRequestProcessor {
  
	/*
	 * This method process the request received from ISO8583Server
	 */
	public Map<Integer, String> ProcessMessage(Map<Integer, String> reqMap);
}
