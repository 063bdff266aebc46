package com.callador.iso8583.packager;

import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jpos.iso.IFB_BITMAP;
import org.jpos.iso.ISOComponent;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/**
 * Very much similar to original {@code IFB_BITMAP} returned by JPOS. This is needed in order to trace bitmap upon unpack for 
 * having more detailed log messages. As well as we changed logic of unpack method - now we always define length of bitmap from first bit.
 */
public class IFB_BITMAP_EXT extends IFB_BITMAP 
{
	protected static Log LOG = LogFactory.getLog(IFB_BITMAP_EXT.class);
	
	public IFB_BITMAP_EXT() 
    {
        super();
    }
      
    public IFB_BITMAP_EXT (int len, String description) 
    {
        super(len, description);
    }
    
   
    /**
     * Returns the number of bitmap bytes consumed. With an 8-byte length, a clear bit 1 gives 64
     * fields and 8 bytes. A set bit 1 rereads 16 bytes and consumes 16.
     */
    public int unpack(ISOComponent c, byte[] b, int offset) throws ISOException {
    	int length = getLength();
    	
    	BitSet bmap = ISOUtil.byte2BitSet(b, offset, length<<3);
    	
    	// As we are interesting to trace out this bitset not wrapped value, log it immediately
    	LOG.debug("BITMAP: " + bmap.toString());
    	
    	c.setValue(bmap);
    	  
    	// Always read length according to first bit
    	int len = bmap.get(1) ? 128 : 64;
    	
    	if (bmap.get(1)) {
    		length *= 2;
    		
    		bmap = ISOUtil.byte2BitSet(b, offset, length<<3);
        	
        	// As we are interesting to trace out this bitset not wrapped value, log it immediately
    		LOG.debug("New BITMAP: " + bmap.toString());
    		
    		c.setValue(bmap);
    	}
    	
    	// length only exceeds 16 when the configured length is above 8 bytes, for example 16
    	// doubled to 32. In that case bit 65 selects 192 fields.
    	if ( length>16 && bmap.get(65) )          // If bitmap is interpreted as 192 fields, than data is 24 bytes long

    	  len = 192;

    	LOG.debug("length " + length + " len >> 3: " + (len >> 3) + " max: " + Math.max(length, len >> 3));
    	
    	// Always read length according to first bit    	
    	return Math.min(length, len >> 3);
    }

}
