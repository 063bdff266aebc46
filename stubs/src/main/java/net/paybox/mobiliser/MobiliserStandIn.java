/*
 * Stand-in for Mobiliser, the payment platform, written for this project from its callers:
 * a small HTTP server that reads each PreAuthorisation and Authorisation that JaxbHttpCaller
 * POSTs and answers it. A pre-authorisation gets status 0 and a new transaction system id;
 * an authorisation is accepted only for a trace number that is such a system id; a payer or
 * payee without identifier is refused. No accounts, no balances.
 * Started by `mvn compile exec:java` on the port of the preference mobiliser.url.
 */
package net.paybox.mobiliser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.paybox.mobiliser.money.jaxb.Authorisation;
import net.paybox.mobiliser.money.jaxb.AuthorisationResponse;
import net.paybox.mobiliser.money.jaxb.MoneyRequest;
import net.paybox.mobiliser.money.jaxb.MoneyResponse;
import net.paybox.mobiliser.money.jaxb.Participant;
import net.paybox.mobiliser.money.jaxb.PreAuthorisation;
import net.paybox.mobiliser.money.jaxb.PreAuthorisationResponse;
import net.paybox.mobiliser.money.jaxb.Transaction;
import net.paybox.mobiliser.platform.jaxb.Status;
import net.paybox.util.prefs.PBXPreferences;
import net.paybox.util.tiger.PayboxUtils;
import net.paybox.util.tiger.io.JaxbHttpCaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MobiliserStandIn implements HttpHandler {

    private static Log LOG = LogFactory.getLog(MobiliserStandIn.class);

    private final AtomicLong lastSystemId = new AtomicLong(System.currentTimeMillis());

    private final Set<String> issued = ConcurrentHashMap.newKeySet();

    private final JAXBContext context;

    private final HttpServer server;

    public MobiliserStandIn(final int port) throws IOException, JAXBException {
        context = JAXBContext.newInstance(PreAuthorisation.class, PreAuthorisationResponse.class,
                Authorisation.class, AuthorisationResponse.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        LOG.info("Mobiliser stand-in listening on port " + port);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        try {
            final MoneyRequest request = (MoneyRequest) context.createUnmarshaller()
                    .unmarshal(exchange.getRequestBody());
            final MoneyResponse response = answer(request);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                context.createMarshaller().marshal(response, out);
            }
        } catch (final JAXBException | ClassCastException e) {
            LOG.error("Unreadable request: " + e);
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private MoneyResponse answer(final MoneyRequest request) {
        final boolean preAuthorisation = request instanceof PreAuthorisation;
        final MoneyResponse response = preAuthorisation ? new PreAuthorisationResponse()
                : new AuthorisationResponse();
        final Status status = new Status();
        status.setValue("OK");
        if (!PayboxUtils.exists(identifier(request.getPayer()))
                || !PayboxUtils.exists(identifier(request.getPayee()))) {
            status.setCode(1);
            status.setValue("payer and payee identifiers are mandatory");
        } else if (preAuthorisation) {
            final Transaction transaction = new Transaction();
            transaction.setSystemId(lastSystemId.incrementAndGet());
            issued.add(String.valueOf(transaction.getSystemId()));
            response.setTransaction(transaction);
        } else if (!issued.contains(request.getTraceNo())) {
            status.setCode(2);
            status.setValue("no pre-authorisation with system id " + request.getTraceNo());
        }
        response.setStatus(status);
        LOG.info(request.getClass().getSimpleName() + " payer " + identifier(request.getPayer())
                + ", payee " + identifier(request.getPayee()) + ", amount "
                + request.getAmount().getValue() + " " + request.getAmount().getCurrency()
                + ", use case " + request.getUsecase() + ", text " + request.getText()
                + ", trace no " + request.getTraceNo() + ": answered status " + status.getCode()
                + " " + status.getValue() + (response.getTransaction() == null ? ""
                        : ", system id " + response.getTransaction().getSystemId()));
        return response;
    }

    private static String identifier(final Participant participant) {
        return participant == null || participant.getIdentifier() == null ? null
                : participant.getIdentifier().getValue();
    }

    public static void main(final String[] args) throws Exception {
        if (!PBXPreferences.isBackingStoreAvailable()) {
            return;
        }
        final URL address = new URL(PBXPreferences.getSystemNode(JaxbHttpCaller.class)
                .get(JaxbHttpCaller.MOBILISER_URL, null));
        new MobiliserStandIn(address.getPort());
    }
}
