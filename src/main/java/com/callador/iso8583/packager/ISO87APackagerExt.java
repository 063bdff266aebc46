package com.callador.iso8583.packager;

import org.jpos.iso.IF_CHAR;
import org.jpos.iso.packager.ISO87APackager;

/**
 * ISO 8583 v1987 ASCII packager of JPOS with a binary bitmap read by {@code IFB_BITMAP_EXT}
 * and a response code (field 39) of three characters, as the request processors set it.
 */
public class ISO87APackagerExt extends ISO87APackager
{
	public ISO87APackagerExt()
	{
		super();
		// Both calls replace field packagers that super() installed, so they must come after it.
		setFieldPackager(1, new IFB_BITMAP_EXT(16, "BIT MAP"));
		setFieldPackager(39, new IF_CHAR(3, "RESPONSE CODE"));
	}
}
