package com.callador.iso8583.handler;

/**
 * Factory class for creating handlers depends on MTI.
 *
 */
public class HandlerFactory {

    /**
     * Static method which returns an instance of RequestHandler depends on MTI.
     *
     * @param mti
     *            MTI of the incoming message
     *
     * @return an instance of RequestHandler
     */
    public static RequestHandler getRequestHandler(final String mti) {
        RequestHandler handler = null;
        // The MTI must be numeric, otherwise NumberFormatException is thrown. Only 1100 and 1120
        // have their own handlers. A new handler is created per call.
        int iMti = Integer.parseInt(mti);
        switch (iMti) {
            case 1100:
                handler = new CashoutRequestHandler();
                break;
            case 1120:
                handler = new StandInRequestHandler();
                break;
            default:
                handler = new DummyRequestProcessor();
                break;
        }
        return handler;
    }

}
