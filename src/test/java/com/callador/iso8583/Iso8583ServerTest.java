/*
 * Starts the server once through the shared servlet on a free port, with a MobiliserStandIn HTTP
 * server on a second free port that the JaxbHttpCaller preference points at. Each test then sends
 * ISO 8583 messages over a fresh RawChannelExt connection and checks the MTI and echoed fields of
 * the answer. The preferences node, port and servlet are static state shared by all tests. Any
 * test that changes a preference or stops the server puts it back, so the tests pass in any order.
 */
package com.callador.iso8583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.callador.iso8583.channel.RawChannelExt;
import com.callador.iso8583.packager.ISO87APackagerExt;
import com.callador.iso8583.server.ISO8583ServerManager;
import com.callador.iso8583.util.IsoConstants;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.prefs.Preferences;

import net.paybox.mobiliser.MobiliserStandIn;
import net.paybox.util.prefs.PBXPreferences;
import net.paybox.util.tiger.io.JaxbHttpCaller;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends real messages to the server that Iso8583StartupServlet starts on a free port.
 */
public class Iso8583ServerTest {

    /**
     * Preferences node of the server manager. The tests change request.processor.class and
     * response.code without a restart and expect the next answer to follow them.
     */
    private static Preferences PREFS;

    /**
     * One instance for the whole class; destroyFreesThePort destroys it and initialises it again.
     */
    private static final Iso8583StartupServlet SERVLET = new Iso8583StartupServlet();

    /**
     * Chosen by freePort in start and used by connect and waitForPort.
     */
    private static int port;

    private static MobiliserStandIn mobiliser;

    @BeforeClass
    public static void start() throws Exception {
        // The preference store must load before any node below is read or written; the assertion
        // stops the class early otherwise.
        assertTrue(PBXPreferences.isBackingStoreAvailable());
        PREFS = ISO8583ServerManager.getSingleton().getPreferences();
        port = freePort();
        // Must be written before SERVLET.init so the server listens on this port.
        PREFS.putInt("listener.port", port);
        final int mobiliserPort = freePort();
        mobiliser = new MobiliserStandIn(mobiliserPort);
        // JaxbHttpCaller appends "/" and a service class name to this address, and
        // MobiliserStandIn serves context "/", so every such path reaches it.
        PBXPreferences.getSystemNode(JaxbHttpCaller.class).put(JaxbHttpCaller.MOBILISER_URL,
                "http://localhost:" + mobiliserPort + "/mobiliser");
        SERVLET.init(null);
        // Blocks until a network management message is answered, so no test runs before the
        // listener accepts.
        waitForPort(true);
    }

    @AfterClass
    public static void stop() {
        SERVLET.destroy();
        mobiliser.stop();
    }

    @Test
    public void networkManagementIsAnswered() throws Exception {
        // The answer keeps STAN (field 11) and function code (field 24) and raises the MTI by 10.
        final ISOMsg response = send(message("1804", 11, "000001", 24, "831"));
        assertEquals("1814", response.getMTI());
        assertEquals("000001", response.getString(11));
        assertEquals("831", response.getString(24));
        assertEquals("000", response.getString(39));
    }

    @Test
    public void advicesAndReversalsAreAnswered() throws Exception {
        final ISOMsg advice = send(message("1120", 2, "4000123412341234", 3, "000000",
                11, "000002", 37, "000000000002", 41, "TERM0001"));
        assertEquals("1130", advice.getMTI());
        assertEquals("902", advice.getString(39)); // stand-in is not supported
        assertEquals("4000123412341234", advice.getString(2));
        assertEquals("TERM0001", advice.getString(41));

        // A 1121 carrying only field 11 is enough to be answered 000.
        assertEquals("000", send(message("1121", 11, "000003")).getString(39));

        final ISOMsg reversal = send(message("1420", 2, "4000123412341234", 3, "000000",
                11, "000004", 37, "000000000004", 41, "TERM0001"));
        assertEquals("1430", reversal.getMTI());
        assertEquals("000", reversal.getString(39));
        // The reversal keeps its retrieval reference number (field 37).
        assertEquals("000000000004", reversal.getString(37));
    }

    @Test
    public void requestProcessorIsChosenByPreference() throws Exception {
        // The finally block restores ISORequestProcessor and code 000 even when an assertion
        // fails.
        try {
            PREFS.put("request.processor.class", "com.callador.iso8583.listener.IsoErrorCodeSimulator");
            PREFS.put("response.code", "909");
            final ISOMsg simulated = send(message("1200", 11, "000006"));
            assertEquals("1210", simulated.getMTI());
            assertEquals("909", simulated.getString(39));

            // the stub leaves the response as ResponseFactory built it, field 102 included
            PREFS.put("request.processor.class", "com.callador.iso8583.listener.IsoStubProcessor");
            PREFS.put("response.code", "000");
            final ISOMsg stub = send(message("1100", 2, "4000123412341234", 3, "000000",
                    4, "000000001000", 11, "000007", 37, "000000000007", 41, "TERM0001",
                    102, "0000000012349876543210"));
            assertEquals("1110", stub.getMTI());
            assertEquals("000", stub.getString(39));
            assertEquals("0000000012349876543210", stub.getString(102));
            assertEquals("800000", stub.getString(38));
            assertEquals("000", send(message("1120", 11, "000008")).getString(39));

            // With no processor class, no answer is sent. The 3000 ms timeout from connect makes
            // receive throw SocketTimeoutException, and fail runs only if an answer arrives.
            PREFS.remove("request.processor.class");
            final RawChannelExt client = connect();
            try {
                client.send(message("1804", 11, "000009", 24, "831"));
                client.receive();
                fail("answered without a request processor");
            } catch (final SocketTimeoutException expected) {
            } finally {
                client.disconnect();
            }
        } finally {
            PREFS.put("request.processor.class", "com.callador.iso8583.listener.ISORequestProcessor");
            PREFS.put("response.code", "000");
        }
    }

    @Test
    public void cashoutIsAuthorisedAtMobiliser() throws Exception {
        // Every cashout in these tests uses its own retrieval reference number (10, 12, 13, 14,
        // 15).
        final ISOMsg response = send(cashout("000000", "840", "000000000010"));
        assertEquals("1110", response.getMTI());
        assertEquals("000", response.getString(39));
        assertEquals("210000", response.getString(38));
        assertEquals("0000000012349876543210", response.getString(102));

        // no mobile number to notify: the authorised cashout is still answered 000
        final ISOMsg noMobile = cashout("000000", "840", "000000000014");
        noMobile.set(102, "000000001234");
        assertEquals("000", send(noMobile).getString(39));
    }

    @Test
    public void cashoutErrorsAreAnswered() throws Exception {
        // The same cashout with currency 978 instead of 840 is answered 111.
        assertEquals("111", send(cashout("000000", "978", "000000000012")).getString(39));
        final ISOMsg noCustomer = cashout("000000", "840", "000000000015");
        // Without field 102 the answer is 124.
        noCustomer.unset(102);
        assertEquals("124", send(noCustomer).getString(39));
        final Preferences util = PBXPreferences.getSystemNode(IsoConstants.class);
        // The payee must be set in the loaded settings, because Preferences.put in the finally
        // block throws NullPointerException for a null value.
        final String payee = util.get(IsoConstants.MANAGECARD_PAYEE, null);
        try {
            util.remove(IsoConstants.MANAGECARD_PAYEE);
            assertEquals("902", send(cashout("000000", "840", "000000000013")).getString(39));
        } finally {
            util.put(IsoConstants.MANAGECARD_PAYEE, payee);
        }
    }

    @Test
    public void rawChannelFramesWithAsciiLength() throws Exception {
        // Port 0 makes the OS choose a free port. The peer plays the server so the raw bytes the
        // channel writes can be read.
        try (ServerSocket peer = new ServerSocket(0)) {
            final RawChannelExt client = new RawChannelExt("localhost", peer.getLocalPort(),
                    new ISO87APackagerExt(), null);
            client.connect();
            // connect already completed through the listen backlog, so accept returns at once.
            try (Socket s = peer.accept()) {
                client.send(message("1804", 11, "000010", 24, "831"));
                final DataInputStream in = new DataInputStream(s.getInputStream());
                // The frame begins with four ASCII decimal digits giving the body length. For
                // example, "0050" is followed by 50 bytes, the first four being the MTI.
                final byte[] length = new byte[4];
                in.readFully(length);
                final byte[] body = new byte[Integer.parseInt(new String(length))];
                in.readFully(body);
                assertTrue(new String(body).startsWith("1804"));
                // Nothing may follow the body, so the length covers the whole message.
                assertFalse(in.available() > 0);

                final OutputStream out = s.getOutputStream();
                // "00A4" is not all digits, and receive must reject it with an ISOException.
                out.write("00A4".getBytes());
                out.flush();
                client.receive();
                fail("accepted a length that is not digits");
            } catch (final ISOException expected) {
                assertTrue(expected.getMessage().startsWith("Invalid message length"));
            } finally {
                client.disconnect();
            }
        }
    }

    @Test
    public void destroyFreesThePort() throws Exception {
        // Waits until a plain connect is refused, then starts the server again so later tests find
        // it answering.
        SERVLET.destroy();
        waitForPort(false);
        SERVLET.init(null);
        waitForPort(true);
    }

    /**
     * Builds a 1100 with a fixed PAN, amount 000000001000, STAN 000012, terminal and field 102.
     * Field 43 is "CORNER SHOP" padded with spaces to 38 characters, then "US", 40 in all.
     */
    private static ISOMsg cashout(final String processingCode, final String currency,
            final String rrn) throws ISOException {
        return message("1100", 2, "4000123412341234", 3, processingCode, 4, "000000001000",
                11, "000012", 37, rrn, 41, "TERM0001",
                43, String.format("%-38sUS", "CORNER SHOP"), 48, "013004VISA", 49, currency,
                102, "0000000012349876543210");
    }

    /**
     * fields alternates field number and value: message("1804", 11, "000001", 24, "831") sets
     * fields 11 and 24. A value that is not a String, or a number that is not an Integer, throws
     * ClassCastException. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static ISOMsg message(final String mti, final Object... fields) throws ISOException {
        final ISOMsg m = new ISOMsg(mti);
        for (int i = 0; i < fields.length; i += 2) {
            m.set((Integer) fields[i], (String) fields[i + 1]);
        }
        return m;
    }

    /**
     * Opens one connection per message. The finally block disconnects even when receive or the
     * assertion fails.
     */
    private static ISOMsg send(final ISOMsg request) throws Exception {
        final RawChannelExt client = connect();
        try {
            client.send(request);
            final ISOMsg response = client.receive();
            assertNotNull(response);
            return response;
        } finally {
            client.disconnect();
        }
    }

    private static RawChannelExt connect() throws Exception {
        final RawChannelExt client = new RawChannelExt("localhost", port, new ISO87APackagerExt(), null);
        // Without this timeout, receive would block when the server does not answer.
        client.setTimeout(3000);
        client.connect();
        return client;
    }

    private static int freePort() throws Exception {
        // The socket is closed before the port is returned, so the caller can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Waits until the server answers, or until its port is closed. */
    private static void waitForPort(final boolean listening) throws Exception {
        // Up to 100 tries, 100 ms apart, about ten seconds in all. While waiting for the server to
        // listen, any exception or failed assertion from send means not yet. While waiting for it
        // to stop, a connect that succeeds is closed and retried, and the first failure ends the
        // wait.
        for (int i = 0; i < 100; i++) {
            try {
                if (listening) {
                    send(message("1804", 11, "000000", 24, "831"));
                    return;
                }
                new Socket("localhost", port).close();
            } catch (final Exception | AssertionError e) {
                if (!listening) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        // Reached only when all 100 tries passed without the awaited state.
        fail("port " + port + (listening ? " not answering" : " still listening"));
    }
}
