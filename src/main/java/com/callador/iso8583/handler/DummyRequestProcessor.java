package com.callador.iso8583.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Placeholder handler for message types without a dedicated handler.
 *
 */
public class DummyRequestProcessor extends RequestHandler {

    /**
     * Returns an empty response map.
     */
    @Override
    public Map<Integer, String> doExcute(final Map<Integer, String> reqMap) {
        // A new map is returned on each call, so callers may add fields to it.
        return new HashMap<Integer, String>();
    }
}
