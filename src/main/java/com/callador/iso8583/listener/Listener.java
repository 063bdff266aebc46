/*
 * Handles each ISO 8583 message the jPOS server receives by copying its present fields into a map
 * of strings and building a base response with ResponseFactory. It then loads the
 * IRequestProcessor class named by the "request.processor.class" preference and lets an instance
 * of it produce a response map. Entries of that map are written onto the response, the bitmap is
 * recalculated, and the message is sent back through the source. A new processor instance is
 * created for every message, so processors carry no state between calls.
 */
package com.callador.iso8583.listener;

import com.callador.iso8583.beans.ResponseFactory;
import com.callador.iso8583.server.ISO8583ServerManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOFilter;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;

public class Listener implements ISORequestListener {
	
	protected static Log LOG = LogFactory.getLog(Listener.class);


	@Override
	public boolean process(ISOSource source, ISOMsg m) {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Listener.process() begins...");
		}
		
		ISOMsg isoMsgResponse = null;
        
		try {
			
			IRequestProcessor reqProcessor = null;
			
			// Prepare request map from request message
			Map<Integer, String> requestMap = new HashMap<Integer, String>();
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Maxfield: " + m.getMaxField());
			}
			
			// The bound is inclusive because getMaxField gives the highest field number present.
			// For example, a message with fields 0, 3 and 11 yields 11, and the loop visits 0
			// through 11, with hasField skipping the absent ones.
			for (int fldno=0; fldno<= m.getMaxField(); fldno++) {
			  if (m.hasField(fldno)) {
			    requestMap.put(fldno, m.getString(fldno));
			    
			    if (LOG.isDebugEnabled()) {
			      LOG.debug("Request field " + fldno + ": " + m.getString(fldno));
			    }
			  }
			}
			
			if (LOG.isDebugEnabled()) {
        LOG.debug("requestMap is created successfully.");
      }
			
			// Read the class name of the request processor from preferences
			String reqPrcssrClass = ISO8583ServerManager.getSingleton().getPreferences().get("request.processor.class", null);
			
			// Without a configured processor no response is built or sent, and returning false
			// tells jPOS this listener did not consume the message.
			if (reqPrcssrClass == null) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Failed to load request processor class name from preferences. Listener cannot processes any message.");
				}
				return false;
			}
			else if (LOG.isDebugEnabled()) {
				LOG.debug("Request Processor class name: " + reqPrcssrClass);
			}
			
			try {
				ResponseFactory resFactory = new ResponseFactory();
				isoMsgResponse = resFactory.generateResponse(m);
					
				// getClassLoader returns null for classes from the bootstrap loader, and then the
				// one-argument Class.forName uses the caller's loader instead.
				ClassLoader loader = Listener.class.getClassLoader();
	         
	            Class theClass = null;
	            if(loader != null){
	            	// Passing false defers static initialization of the processor class until
	            	// newInstance below.
	            	theClass = Class.forName(reqPrcssrClass, false, loader);
	            }
	            else {
	            	theClass = Class.forName(reqPrcssrClass);
	            }
	          	            
	          
	            // This needs an accessible no-arg constructor. A class not implementing
	            // IRequestProcessor throws ClassCastException, which only the outer catch handles,
	            // so nothing is sent for that message.
	            reqProcessor =  (IRequestProcessor)theClass.newInstance();
	            
	            if (LOG.isDebugEnabled()) {
	    			LOG.debug("Instance of Request Processor class created successfully.");
	    		}
	           
				// Interpreter object will return the new prepared map for response message

				Map<Integer, String> responseMap = reqProcessor.ProcessMessage(requestMap);
				
				// Put each key/Value pair of response map to response message
				if (null != responseMap){
				  if (LOG.isDebugEnabled()) {
	          LOG.debug("responseMap: " + responseMap.toString());
	        }
					// Entries overwrite response fields with the same number. For example, field
					// 39 from IsoErrorCodeSimulator replaces whatever value is already there.
					Iterator<Map.Entry<Integer, String>> itr = responseMap.entrySet().iterator();
					
					if (LOG.isDebugEnabled()) {
						LOG.debug("Following is the recieved response map...");
					}
					
					while(itr.hasNext()) {
					Map.Entry<Integer, String> pairs = itr.next();
					isoMsgResponse.set(pairs.getKey(),pairs.getValue());
					
					if (LOG.isDebugEnabled()) {
					    LOG.debug("Response field " + pairs.getKey() + ": " + pairs.getValue());
					  }
					}
				}
			
				if (LOG.isDebugEnabled()) {
					for (int fldno=0; fldno< isoMsgResponse.getMaxField(); fldno++) {
						if (isoMsgResponse.hasField(fldno)) {
							LOG.debug("Request field " +fldno+ ": " + isoMsgResponse.getString(fldno));
						}
					}
				}
			}
			 
	         catch(ClassNotFoundException ex) {
	        	// Reflection failures are only logged. isoMsgResponse was already built above, so
	        	// execution continues and the response is sent without processor fields.
	        	if (LOG.isErrorEnabled()) {
	        		LOG.error(ex + " Interpreter class must be in class path." );
	        		LOG.error(ex.getMessage());
	        	}
	         }
	         catch(InstantiationException ex) {
	        	 if (LOG.isErrorEnabled()) {
		        	 LOG.error(ex + " Interpreter class must be concrete." );
		        	 LOG.error(ex.getMessage());
	        	 }
	         }
	         catch(IllegalAccessException ex) {
	        	 if (LOG.isErrorEnabled()) {
		        	 LOG.error(ex + " Interpreter class must have a no-arg constructor." );
		        	 LOG.error(ex.getMessage());
	        	 }
	         }
			 
           // Recalculate the bitmap of the response
		    isoMsgResponse.recalcBitMap();

			// Send the response to source
			try {
			  
				// The bitmap was recalculated just before this to match the fields added from the
				// response map. Send failures are logged, and the message still counts as handled.
				source.send (isoMsgResponse);
			} catch (IOException ex) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Failed to send response.");
					LOG.error(ex.getMessage());
				}
			} catch (ISOFilter.VetoException ex) {
				if (LOG.isErrorEnabled()) {
					LOG.error("Failed to send response.");
					LOG.error(ex.getMessage());
				}
			} catch (ISOException ex){
				if (LOG.isErrorEnabled()) {
					LOG.error("Failed to send response.");
					LOG.error(ex.getMessage());
				}
			}
        } catch (ISOException isoEx) {
        	if (LOG.isErrorEnabled()) {
				LOG.error("Failed to send process request.");
				LOG.error(isoEx.getMessage());
			}
        } catch (Exception e) {
        	if (LOG.isErrorEnabled()) {
				LOG.error("Failed to send process request.");
				LOG.error(e.getMessage(), e);
			}
        	e.printStackTrace();
        }

        if (LOG.isDebugEnabled()) {
			LOG.debug("Listener.process() ends...");
		}
        
        // This returns true even when processing or sending failed, so jPOS treats the message as
        // consumed by this listener.
        return true; // We consumed this message
    }

}
