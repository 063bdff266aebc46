package com.callador.iso8583.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jpos.util.LogEvent;
import org.jpos.util.LogListener;

/**
 * Hands every log event of the JPOS server and channel on to commons-logging.
 */
public class IsoServerLog implements LogListener {
	
	protected static Log LOG = LogFactory.getLog ( IsoServerLog.class );

	@Override
	public LogEvent log ( final LogEvent ev ) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final PrintStream p = new PrintStream ( out );
		// The event is dumped into a memory buffer and flushed, so each event reaches
		// commons-logging as a single info entry.
		ev.dump ( p, "" );
		p.flush();
		LOG.info ( out.toString() );
		return ev;
	}

}
