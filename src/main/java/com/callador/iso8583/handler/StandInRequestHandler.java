/*
 * Replies to every request with a map whose only entry is field 39 set to "902", whatever the
 * request contains.
 */
package com.callador.iso8583.handler;

import java.util.HashMap;
import java.util.Map;

public class StandInRequestHandler extends RequestHandler {

    @Override
    public Map<Integer, String> doExcute(final Map<Integer, String> reqMap) {
        Map<Integer, String> response = new HashMap<Integer, String>();
        response.put(39, "902"); // invalid transaction since Standin is not supported.
        return response;
    }

}
