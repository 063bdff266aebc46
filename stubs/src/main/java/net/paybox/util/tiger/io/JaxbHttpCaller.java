/*
 * Stand-in for Paybox's JAXB over HTTP caller, written for this project from its callers.
 * It marshals the request with JAXB, POSTs it to the Mobiliser address in the preference
 * mobiliser.url (node net/paybox/util/tiger/io), followed by the simple name of the service
 * class, and unmarshals the answer.
 */
package net.paybox.util.tiger.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.paybox.util.prefs.PBXPreferences;

public class JaxbHttpCaller<Q, R> {

    public static final String MOBILISER_URL = "mobiliser.url";

    private final Class<R> responseClass;

    private final Class<?> serviceClass;

    private final JAXBContext context;

    public JaxbHttpCaller(final Class<Q> requestClass, final Class<R> responseClass,
            final Class<?> serviceClass) throws JAXBException {
        this.responseClass = responseClass;
        this.serviceClass = serviceClass;
        this.context = JAXBContext.newInstance(requestClass, responseClass);
    }

    public R call(final Q request) throws JAXBException, IOException {
        final String address = PBXPreferences.getSystemNode(JaxbHttpCaller.class)
                .get(MOBILISER_URL, null);
        if (address == null) {
            throw new IOException("No Mobiliser address in preference " + MOBILISER_URL);
        }
        final HttpURLConnection con = (HttpURLConnection) new URL(address + "/"
                + serviceClass.getSimpleName()).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/xml");
        try (OutputStream out = con.getOutputStream()) {
            context.createMarshaller().marshal(request, out);
        }
        try (InputStream in = con.getInputStream()) {
            return responseClass.cast(context.createUnmarshaller().unmarshal(in));
        } finally {
            con.disconnect();
        }
    }
}
