package org.dalsalix.beep.transport.tcp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;
import org.dalsalix.beep.DalsalixMsg;
import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.Frame;
import org.dalsalix.beep.core.ProfileRegistry;
import org.dalsalix.beep.core.SessionCredential;
import org.dalsalix.beep.core.SessionImpl;
import org.dalsalix.beep.core.SessionTuningProperties;

/**
 * A session over a TCP connection (RFC 3081): reads frames and SEQs from the
 * connection and hands them to the session.
 */
public abstract class TCPSession extends SessionImpl {

    /** The keyword of a SEQ line */
    protected static final String MESSAGE_TYPE_SEQ = "SEQ";

    /** Held while anything is written, so frames never interleave */
    protected final Object writerLock = new Object();

    private Socket socket;

    private Executor executor;

    /** Set while frames are read; terminate2 clears it */
    private volatile boolean running = false;

    private final Logger LOG4J_LOGGER = Logger.getLogger(this.getClass());

    /**
     * Keeps the socket and executor, then calls <code>init</code>.
     * @param sock the connected socket
     * @param registry the profiles this session offers
     * @param firstChannel the number of the first channel this side starts
     * @param localCred this side's credential, or null
     * @param peerCred the peer's credential, or null
     * @param tuning the session's tuning properties
     * @param startChannelTimeout how long startChannel waits; 0 for no limit
     * @param serverName sent in start requests, or null
     * @param executor runs the session's reads
     * @throws BEEPException the session could not start
     */
    protected TCPSession(Socket sock, ProfileRegistry registry, int firstChannel,
                         SessionCredential localCred, SessionCredential peerCred,
                         SessionTuningProperties tuning, long startChannelTimeout,
                         String serverName, Executor executor) throws BEEPException {
        super(registry, firstChannel, localCred, peerCred, tuning, serverName);
        this.socket = sock;
        this.executor = executor;
        init(startChannelTimeout);
    }

    /**
     * @return the session's socket
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * @return the executor that runs the session's reads
     */
    public Executor getExecutor() {
        return executor;
    }

    /**
     * Marks the session as reading frames.
     */
    protected void markSessionAsRunning() {
        running = true;
    }

    protected void terminate2(String reason) {
        running = false;
        super.terminate2(reason);
    }

    /**
     * Reads exactly one frame or SEQ line from the stream and hands it to the
     * session. Does nothing once the session has stopped running.
     * @param is the connection's input
     * @throws BEEPException the input breaks the protocol
     * @throws IOException the input could not be read or ended
     */
    protected void processNextFrame(InputStream is) throws BEEPException, IOException {
        if (!running) {
            return;
        }
        String header = readHeader(is);
        if (LOG4J_LOGGER.isDebugEnabled()) {
            LOG4J_LOGGER.debug("Read: " + header);
        }
        if (header.startsWith(MESSAGE_TYPE_SEQ + " ")) {
            String[] tokens = header.split(" ", -1);
            if (tokens.length != 4) {
                throw new BEEPException(DalsalixMsg.SEQ_FRAME_ERROR_arg.getInfaMessage(header).getMessage());
            }
            postSEQ((int) Frame.parseNumber(tokens[1], Integer.MAX_VALUE),
                Frame.parseNumber(tokens[2], 4294967295L),
                (int) Frame.parseNumber(tokens[3], Integer.MAX_VALUE));
            return;
        }
        Frame frame = Frame.parseHeader(header);
        if (frame.getSize() > Channel.WINDOW_SIZE) {
            throw new BEEPException(DalsalixMsg.CHANNEL_WINDOW_OVERFLOW.getInfaMessage().getMessage());
        }
        byte[] payload = new byte[frame.getSize()];
        readFully(is, payload);
        byte[] trailer = new byte[Frame.TRAILER.length];
        readFully(is, trailer);
        if (!Arrays.equals(trailer, Frame.TRAILER)) {
            throw new BEEPException(DalsalixMsg.MALFORMED_BEEP_FRAME.getInfaMessage().getMessage());
        }
        frame.setPayload(payload);
        postFrame(frame);
    }

    private String readHeader(InputStream is) throws BEEPException, IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(Frame.MAX_HEADER_SIZE);
        int c;
        while ((c = is.read()) != '\n') {
            if (c == -1) {
                throw new EOFException();
            }
            line.write(c);
            if (line.size() >= Frame.MAX_HEADER_SIZE) {
                throw new BEEPException(DalsalixMsg.MALFORMED_HEADER_NO_CRLF.getInfaMessage().getMessage());
            }
        }
        byte[] bytes = line.toByteArray();
        if (bytes.length == 0 || bytes[bytes.length - 1] != '\r') {
            throw new BEEPException(DalsalixMsg.MALFORMED_HEADER_NO_CRLF.getInfaMessage().getMessage());
        }
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.US_ASCII);
    }

    private static void readFully(InputStream is, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = is.read(buf, off, buf.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }
}
