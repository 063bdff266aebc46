/*
 * Takes the MTI from field 0 of the request map, gets a RequestHandler for it from HandlerFactory
 * and returns that handler's doExcute result as the response map.
 */
package com.callador.iso8583.listener;

import com.callador.iso8583.handler.HandlerFactory;
import com.callador.iso8583.handler.RequestHandler;

import java.util.Map;

public class ISORequestProcessor implements IRequestProcessor {

  @Override
  public Map<Integer, String> ProcessMessage(Map<Integer, String> reqMap) {
    String mti = reqMap.get(0);
    RequestHandler handler = HandlerFactory.getRequestHandler(mti);
    return handler.doExcute(reqMap);
  }

}
