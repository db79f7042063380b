/*
 * Runs a BEEP session over a non-blocking SocketChannel that is served by a shared selector, and
 * can add TLS through an SSLEngine. enableIO registers one read handler with the selector, and the
 * executor runs it on each read event. The handler either advances a pending TLS handshake or
 * parses the buffered input into frames, and each path re-arms read interest itself. Writes from
 * sendFrame and updateMyReceiveBufferSize happen under writerLock and loop until the buffer
 * drains, passing through the SSLEngine only after the handshake has finished. readerLock guards
 * the handshake state and the reader pause flag, and attachSSLSession must be called before any
 * encrypted traffic.
 */
package org.dalsalix.beep.transport.tcp;

import com.informatica.messages.InfaMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.cert.Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;
import org.dalsalix.beep.DalsalixMsg;
import org.dalsalix.beep.core.ActiveConnectionLogger;
import org.dalsalix.beep.core.BEEPException;
import org.dalsalix.beep.core.Channel;
import org.dalsalix.beep.core.Frame;
import org.dalsalix.beep.core.ProfileRegistry;
import org.dalsalix.beep.core.SessionCredential;
import org.dalsalix.beep.core.SessionTuningProperties;
import org.dalsalix.beep.transport.tcp.handlers.SelectorHandler;
import org.dalsalix.beep.util.BufferSegment;
import org.dalsalix.beep.util.StringUtil;

/**
 * The TCPNonBlockingSession class implements the general TCP-based Session.
 */
public class TCPNonBlockingSession extends TCPSession {
  /** The underlying TCP accepting selector */
  private TCPSelector selector = null;

  /** The SocketChannel embedded in the socket */
  private SocketChannel socketChannel = null;

  /** The outputBuffer */
  private ByteBuffer outputBuffer = null;
  
  /** The inputStream */
  private SocketChannelInputStreamWrapper inputStream = null;

  /** The SelectorHandler for read handling. */
  private SelectorHandler readHandler = null;

  // CPU optimiazation
  private String toStringValue = null;

  /**
   * Set by attachSSLSession and nulled by disableSSLEngine; a non-null engine with
   * sslHandshakeDone still false is what routes read events to the handshake instead of frame
   * parsing.
   */
  private SSLEngine sslEngine = null;
  
  // guarded by readerLock when modified
  private boolean sslHandshakeDone = false;
  
  /**
   * Set by any failed handshake step; the helper's finally block then tears the session down, and
   * a client-mode attachSSLSession turns it into an IOException after waiting.
   */
  private boolean sslHandshakeError = false;

  /**
   * Seeded with a generic I/O error message in attachSSLSession, so any failure path has text to
   * report even if it sets no message of its own.
   */
  private InfaMessage sslHandshakeErrMsg = null;
  
  /**
   * Holds encrypted records produced by wrap, sized to the session's packet size, and is cleared
   * after each record is written.
   */
  private ByteBuffer wrappedOutBuf = null;

  /**
   * Destination for unwrapped bytes; once the handshake finishes it becomes the buffer of the
   * decrypting input stream.
   */
  private ByteBuffer appInBuf = null;

  /**
   * Accumulates encrypted bytes read from the socket and is kept in fill mode between calls (flip
   * before unwrap, compact after), so a partial TLS record carries over to the next read.
   */
  private ByteBuffer wrappedInBuf = null;

  /**
   * Zero-capacity source for handshake wraps, where the engine produces only handshake records and
   * consumes no application data.
   */
  private static ByteBuffer emptyByteBuffer = ByteBuffer.allocate(0);
  
  // object lock is readerLock should be held before manipulating it.
  private Object readerLock = new Object();

  // all modification need be done on the readerLock object lock
  private volatile boolean socketIODisabled = false;

  /** Initialize log4j logging */
  private final Logger LOG4J_LOGGER = Logger.getLogger(this.getClass()); 
  
  /**
   * Only wires state: the constructor caches the socket text for toString and wraps the channel in
   * a plain input stream; selector registration waits for enableIO.
   */
  private TCPNonBlockingSession(Socket sock, ProfileRegistry registry,
      int firstChannel, SessionCredential localCred,
      SessionCredential peerCred, SessionTuningProperties tuning,
      long startChannelTimeout, String servername, Executor executor,
      TCPSelector selector) throws BEEPException {
    super(sock, registry, firstChannel, localCred, peerCred, tuning,startChannelTimeout, servername, executor);

    this.selector = selector;
    this.socketChannel = sock.getChannel();

    // CPU optimization
    this.toStringValue = sock.toString();

    try {
      // Plain-text reads are staged in a 64 KiB buffer; an I/O failure here aborts construction as
      // a BEEPException.
      ByteBuffer buf = ByteBuffer.allocate(65536);      
      inputStream = new SocketChannelInputStreamWrapper(socketChannel,buf);
    } catch (IOException e) {
      LOG4J_LOGGER.fatal(e.getMessage(),e);
      throw new BEEPException(e);
    }
  }

  public String toString() {
    return toStringValue;
  }

  /**
   * Logs the closed connection, detaches the channel from its selector, closes the stream and the
   * channel, then releases the SSL engine; close errors are only logged.
   */
  protected void disableIO() {

    Socket socket = null;
    SelectionKey key = null;
    Selector selectorUsedForKey = null;

    if ( (socket = socketChannel.socket())!= null) {
      ActiveConnectionLogger.connectionClosed(socket.toString()); 
    }
    
    // Cancelling explicitly is decided per JVM and OS by useKeyCancel; otherwise only the wakeup
    // is used.
    boolean useKeyCancel = useKeyCancel();

    key = readHandler.getSelectionKey();

    // The selector is woken right after the cancel so that its thread drops the registration now
    // rather than at its next event.
    if (useKeyCancel && (key != null))
    {
       key.cancel();
       // If we are going to cancel the key, then wake up the selector
       // thread, so that the registration gets cancelled immediately.
       selectorUsedForKey = key.selector();
       if (selectorUsedForKey != null)
          selectorUsedForKey.wakeup();
    }
    
    try {
      inputStream.close();
      socketChannel.close();
    }
    catch (IOException e)
    {
       LOG4J_LOGGER.error(e.getMessage(), e);
    }
    finally
    {
       // The wakeup sits in finally, so the selector thread is roused even when closing the stream
       // or channel throws.
       if (!useKeyCancel && (key != null))
       {
          // We are not doing a key.cancel() in the above try block.
          // Make the selector wake up immediately, so that the
          // registration gets cancelled.
           selectorUsedForKey = key.selector();
           if (selectorUsedForKey != null)
              selectorUsedForKey.wakeup();
       }
    }
    // This also marks the handshake done, which releases any thread blocked in
    // waitTillSSLHandshakeDone.
    disableSSLEngine();
  }

  /**
   * Only sets the flag: a read already running finishes, and the next handler run blocks in
   * waitIfIOReaderDisabled until notifyIOReaderToResume.
   */
  public void notifyIOReaderToWait() {
    synchronized (readerLock) {
      socketIODisabled = true;
    }
  }
  public void notifyIOReaderToResume() {
    synchronized (readerLock) {
      socketIODisabled = false;
      readerLock.notifyAll();
    }
  }

  /**
   * The loop guards against spurious wakeups; an interrupt ends the wait early and the read
   * proceeds, with the interrupt only logged.
   */
  private void waitIfIOReaderDisabled() {
  
    synchronized(readerLock) {
      
      // fast path.
      if (socketIODisabled == false)
        return;
      
      try {
        while (socketIODisabled == true) {
          readerLock.wait();
        }
      }
      catch (InterruptedException ie) {
        LOG4J_LOGGER.debug(ie.getMessage(),ie); 
      }
    }
  }
  
  /**
   * The paused reader is resumed first so that its thread is released rather than left waiting on
   * a terminated session.
   */
  public void terminate(String message) {
    notifyIOReaderToResume();
    super.terminate(message);
  }
  

  
  /**
   * Read under readerLock; after disableSSLEngine the engine is null, so this reports false even
   * though the handshake never completed.
   */
  private boolean isSSLHandshakeInProgress() {
    
    synchronized (readerLock) {
      return (sslHandshakeDone == false) && (sslEngine != null);
    }
  }
  
  
  /**
   * Creates and registers the handler only once, so repeat calls do nothing; a registration
   * failure terminates the session.
   */
  protected void enableIO() {
    try {

      if (readHandler == null) {
        readHandler = new SelectorHandler(getExecutor()) {
          public void run() {
            waitIfIOReaderDisabled();
            if (isSSLHandshakeInProgress() == true) {
              // Passing true makes the helper re-arm read interest when the step ends, just as
              // processNextFrame does on the other path.
              doSSLHandshake(true /*readOpRegistered?*/);
            } else {
              processNextFrame();  
            }            
          }
        };
        selector.registerChannel(socketChannel, SelectionKey.OP_READ,
            readHandler);
      }
    } catch (ClosedChannelException e) {
      LOG4J_LOGGER.error(e);
      terminate(e.getMessage());
    } catch (IOException e) {
      LOG4J_LOGGER.error(e);
      terminate(e.getMessage());
    }
  }

  /**
   * The accepting side starts numbering channels at 2 and the initiator at 1, each session gets
   * its own clone of the registry, and no start timeout is passed here.
   */
  public static TCPNonBlockingSession createListener(Socket sock, 
      ProfileRegistry registry, Executor executor, TCPSelector selector)
      throws BEEPException {

    SessionTuningProperties tuningProp = new SessionTuningProperties();
    tuningProp.setAuthenticated();

    TCPNonBlockingSession ret = 
       new TCPNonBlockingSession(sock,(ProfileRegistry)registry.clone(),
            2,null,null,tuningProp,0L, null, executor, selector);
    ret.init(0);
    return ret;
     
  }

  public static TCPNonBlockingSession createInitiator(Socket sock, 
      ProfileRegistry registry, long timeout, String servername, Executor executor , TCPSelector selector)
                         throws BEEPException {

    SessionTuningProperties tuningProp = new SessionTuningProperties();
    tuningProp.setAuthenticated();

    TCPNonBlockingSession ret = new TCPNonBlockingSession(sock, (ProfileRegistry)registry.clone(), 
         1, null, null, tuningProp,timeout, servername, executor, selector);
    ret.init(timeout);
    return ret;
  }

  /**
   * With no selector, base initialisation is skipped entirely.
   */
  public void init(long timeout) throws BEEPException {
    if (selector == null) {
       // Without a selector I/O is not enabled yet, so there is
       // nothing to initialize here.
       return;
    }
    super.init(timeout);
  }


  /**
   * Reads once, then parses frames while buffered data remains, marking the session running before
   * each one. At end of stream it tears the session down; otherwise it re-arms read interest.
   * Channel-close exceptions are only logged or ignored, without a second terminate, while other
   * failures terminate with the stack trace, or tear down as end of stream if the stream reached
   * EOF.
   */
  protected void processNextFrame() {
    try {
      inputStream.readNewData();
      while (inputStream.hasRemaining() && !inputStream.isEndOfFile()) {
        markSessionAsRunning();
        super.processNextFrame(inputStream);
      }

      // End of stream during a handshake is left to the handshake path, whose own read then
      // reports an unexpected EOF.
      if (inputStream.isEndOfFile() && !isSSLHandshakeInProgress()) {
        disableIO();
        terminate2("TCP session encountered end of inputstream(1).");
      } else {
        selector.addChannelInterests(socketChannel, SelectionKey.OP_READ,readHandler);
      }
    } catch (AsynchronousCloseException e) {
      LOG4J_LOGGER.debug(e.getMessage(), e);
    } catch (ClosedChannelException e) {
      // channel already closed; nothing to do
    } catch (Exception e) {
      LOG4J_LOGGER.debug(e.getMessage(), e);

      if (!inputStream.isEndOfFile()) {
        String debugMessage = "TCP sesion broken: [" + e.getMessage() + 
          "] Throwable class: [" + e.getClass().getName() + "]\n" +  
          stackTraceToString(e.getStackTrace()); 
        terminate(debugMessage);
      } else {
        disableIO();
        terminate2("TCP session encountered end of inputstream(2).");
      }
    }
  }
  
  /**
   * One frame per line; an empty array yields an empty string.
   */
  private static String stackTraceToString(StackTraceElement[] elems) {

    StringBuilder s = new StringBuilder(2000);
    for(int i = 0; i < elems.length; i++) {
      s.append(elems[i].toString());
      s.append('\n');
    }
    
    return s.toString();
  }


  /**
   * Holding writerLock keeps frames from different channels from interleaving on the wire. A
   * closed or aborted session closes the socket if it is still open and throws. Otherwise the
   * segments are copied into one reusable buffer; for example, segments of 12, 100 and 5 bytes
   * give n = 117.
   */
  protected void sendFrame(Frame f) throws BEEPException {
    try {
       
      synchronized (writerLock) {
      
        if (getState() == SESSION_STATE_CLOSED ||
            getState() == SESSION_STATE_ABORTED) {
          Socket socket = getSocket();
          if (socket != null && !socket.isClosed()) {
            socket.close();
          }
          LOG4J_LOGGER.debug("Unable to send message because session is closed.");
          throw new BEEPException("Unable to send message because session is closed.");
        }
        else
        {
        BufferSegment[] bs = f.getBytes();
        
        int n = 0;
        
        for (int i = 0; i < bs.length; i++) {
          n += bs[i].getLength();
        }
        
        // The buffer only grows: a 117-byte frame after a 500-byte one reuses the 500-byte buffer,
        // and clear and flip bound the write to n bytes.
        if (outputBuffer == null || n > outputBuffer.capacity()) {
          outputBuffer = ByteBuffer.allocate(n);
        }
        
        outputBuffer.clear();
        for (int i = 0; i < bs.length; i++) {
          outputBuffer.put(bs[i].getData(),bs[i].getOffset(),bs[i].getLength());
        }
        // After the flip, position is 0 and limit is n, so the writer sends exactly this frame's
        // bytes.
        outputBuffer.flip();
        ensureFullWrite(outputBuffer);
        
        if (LOG4J_LOGGER.isDebugEnabled()) {
          LOG4J_LOGGER.debug("[" + Thread.currentThread().getName()
                         + "] Wrote the following\n"
                         + new String(outputBuffer.array(), 0, n));
        }
        }
      }
    } catch (IOException e) {
      throw new BEEPException(e);
    }
    catch (InterruptedException e) {
      throw new BEEPException(DalsalixMsg.INTERRUPTED_WHILE_SENDING_MESSAGE.getInfaMessage().getMessage(), e);
    }

  }
  
  /**
   * Builds the SEQ message type constant followed by the channel number, sequence and available
   * window, separated by spaces and ended by CRLF. For channel 3, sequence 4096 and window 8192
   * the tail reads " 3 4096 8192\r\n". It is written under writerLock so it never lands inside a
   * frame, and it returns true or throws.
   */
  protected boolean updateMyReceiveBufferSize(Channel channel, long currentSeq,
      int currentAvail) throws BEEPException {
    StringBuffer sb = new StringBuffer(Frame.MAX_HEADER_SIZE);
    sb.append(MESSAGE_TYPE_SEQ);
    sb.append(' ');
    sb.append(getChannelNumberAsString(channel));
    sb.append(' ');
    sb.append(Long.toString(currentSeq));
    sb.append(' ');
    sb.append(Integer.toString(currentAvail));
    sb.append("\r\n");
    
    try {
      if (LOG4J_LOGGER.isDebugEnabled()) {
        LOG4J_LOGGER.debug("Wrote: " + sb.toString());	
      }
      
      synchronized(writerLock) {
        ensureFullWrite(ByteBuffer.wrap((StringUtil.stringBufferToAscii(sb))));
      }
      return true;
    } catch (IOException x) {
      throw new BEEPException(DalsalixMsg.SEQ_NOT_SENT.getInfaMessage().getMessage(), x);
    }
    catch (InterruptedException e) {
      throw new BEEPException(DalsalixMsg.INTERRUPTED_WHILE_SENDING_MESSAGE.getInfaMessage().getMessage(), e);
    }

  }
  
  /**
   * The encrypted path is chosen only once the handshake is done, and until then bytes go out raw;
   * callers must hold writerLock.
   */
  private void ensureFullWrite(ByteBuffer b) throws IOException, InterruptedException {
    
    if (sslEngine != null && sslHandshakeDone) {
    	ensureFullWriteAfterWrapping(b);
    } else {
    	ensureFullWriteToPlainSocket(b);
    }
  }

  /**
   * The first write is tried at once. A non-blocking write may take only part of the buffer, so
   * each retry first waits for write readiness. The loop ends once nothing remains, and an empty
   * buffer costs one zero-byte write.
   */
  private void ensureFullWriteToPlainSocket(ByteBuffer b) throws IOException, InterruptedException {
    assert Thread.holdsLock(writerLock);
    boolean channelReadyForWrite = true;
    do {
          if (channelReadyForWrite == false)
          {
             waitTillChannelReadyForWrite();
          }
          socketChannel.write(b);
          channelReadyForWrite = false;
    }
    while (b.remaining() != 0);
  }
  
  /**
   * A private selector is opened so that the shared read selector is not disturbed; registering
   * requires a non-blocking channel. The interrupt check before each select lets an interrupted
   * writer leave: select returns early on interrupt with zero keys, and the loop then throws.
   * Closing the selector in finally deregisters the channel from it.
   */
  private void waitTillChannelReadyForWrite() throws IOException, InterruptedException {
    Selector selector = Selector.open();
    try {
      SelectionKey key = socketChannel.register(selector, SelectionKey.OP_WRITE);
      int selectedKeys = 0;
      while (selectedKeys == 0) { 
        if (Thread.interrupted()) {
          throw new InterruptedException();
        }
        selectedKeys = selector.select();
      }

      Set<SelectionKey> set = selector.selectedKeys();
      assert set.size() == 1;
      Iterator<SelectionKey> it = set.iterator();
      SelectionKey s = it.next();
      it.remove();
      assert !it.hasNext();
      assert s == key;
      assert s.readyOps() == SelectionKey.OP_WRITE;
      
    } finally {
      selector.close();
    }
  }

  /**
   * Returns the handler that reads this session's channel, to which the Connector hands read events.
   */
  SelectorHandler getReadHandler() {
    return readHandler;
  }

  /**
   * Returns the plain stream until the handshake finishes, and the decrypting stream after it.
   */
  protected InputStream getInputStream() throws IOException {
    return inputStream;
  }
  
  /**
   * Sizes the buffers from the session, closes the plain stream and starts the handshake. In
   * client mode this thread drives the first step without re-arming reads, then blocks until the
   * read handler completes the handshake, and a failure surfaces as IOException. Server mode
   * returns at once, and incoming reads drive the handshake.
   */
  public void attachSSLSession(SSLEngine sslEngine) throws IOException, InterruptedException {
    
    assert this.sslEngine == null;
    assert sslEngine != null;
    
    this.sslEngine = sslEngine;
    int sslBufSize = sslEngine.getSession().getPacketBufferSize();
    int appBufSize = sslEngine.getSession().getApplicationBufferSize();
    
    wrappedOutBuf = ByteBuffer.allocate(sslBufSize);
    wrappedInBuf = ByteBuffer.allocate(sslBufSize);
    appInBuf = ByteBuffer.allocate(appBufSize);
    
    inputStream.close();
    assert sslHandshakeDone == false;
    assert sslHandshakeError == false;
    // Seeded so that a failure which does not set its own message still has text to report.
    sslHandshakeErrMsg = DalsalixMsg.SSL_HANDSHAKE_IO_ERROR_msg.getInfaMessage("");  
    sslEngine.beginHandshake();
    
    if (sslEngine.getUseClientMode()) {
          doSSLHandshake(false);
          waitTillSSLHandshakeDone();
          if (sslHandshakeError) {
             LOG4J_LOGGER.error(sslHandshakeErrMsg);
             throw new IOException(sslHandshakeErrMsg.getMessage());
          }
    }

  }
  
  /**
   * Released either by a finished handshake or by disableSSLEngine on teardown; an interrupt
   * propagates to the caller.
   */
  private void waitTillSSLHandshakeDone() throws InterruptedException {
    synchronized (readerLock) {
      while (sslHandshakeDone == false) {
        readerLock.wait();
      }
    }
  }
  private void notifySSLHandshakeDone() {
    synchronized (readerLock) {
      sslHandshakeDone = true;
      readerLock.notifyAll();
    }
  }

  /**
   * Holding readerLock keeps this from nulling the engine in the middle of a handshake step. It
   * marks the handshake done first to wake waiters and closes both directions. An SSLException
   * from closeInbound, thrown when no close_notify was received, is only logged. Later calls do
   * nothing once the engine is null.
   */
  private void disableSSLEngine() {  
    
    synchronized (readerLock) {
      if (sslEngine != null) {
        notifySSLHandshakeDone();
        sslEngine.closeOutbound();
        try {
          sslEngine.closeInbound();
        } catch (SSLException e) {
          LOG4J_LOGGER.debug(e.getMessage(), e);
        }
         LOG4J_LOGGER.debug("inside disableSSLEngine() :- Thread_Name = "+Thread.currentThread().getName());
         logAllStackTrace("inside disableSSLEngine()"); 
        sslEngine = null;
      }
    }
    
  }
  
  /**
   * The SSL engine is released after the base close, which has already handled the session.
   */
  public void close() throws BEEPException {
    super.close();
    disableSSLEngine();
  }
  
  /**
   * The whole step runs under readerLock, so steps from the selector thread and from
   * attachSSLSession never interleave. A missing engine is only logged.
   */
  private void  doSSLHandshake(boolean readOpRegistrationReqd) {
    
    synchronized (readerLock) {
      if (sslEngine != null) {
        doSSLHandshakeHelper(readOpRegistrationReqd);
      }
      else {
         logAllStackTrace("inside doSSLHandshake :- sslEngine == null");
      }
    }
    
  }
   
  /**
   * Runs one handshake step. NEED_UNWRAP reads and unwraps records until data runs out, the buffer
   * underflows or the status changes, and then falls into NEED_WRAP if the engine must reply.
   * NEED_WRAP writes each record raw. On FINISHED it swaps in the decrypting stream, marks the
   * session encrypted, builds credentials and wakes waiters, then re-arms reading. Any error is
   * flagged for the finally block.
   */
  private void doSSLHandshakeHelper(boolean readOpRegistrationReqd) {
     SSLEngineResult result;
    SSLEngineResult.HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();
    
    LOG4J_LOGGER.debug("SSLHandshakeEntry >"+(sslEngine.getUseClientMode()?"client status: ":"server status: ")+hsStatus+" readOpRegistrationReqd:"+readOpRegistrationReqd);
    try {
      switch (hsStatus) {   
        case NEED_UNWRAP:
          do {           
            // A read of zero bytes is possible; unwrap then finds no complete record, reports
            // underflow, and the loop ends until the next event.
            int bytesRead = socketChannel.read(wrappedInBuf);
            // The early return still runs the finally block, which tears the session down.
            if (bytesRead == -1) {           
              sslHandshakeError = true;
              sslHandshakeErrMsg = DalsalixMsg.SSL_HANDSHAKE_UNEXPECTED_EOF.getInfaMessage();
              return;
            }

            wrappedInBuf.flip();
            if (sslEngine == null) {
               LOG4J_LOGGER.error("inside NEED_UNWRAP, sslEngine == null:- HandshakeStatus = " + hsStatus + "Thread_Name = "+ Thread.currentThread().getName());
               logAllStackTrace("inside NEED_UNWRAP :- sslEngine == null");
            }  
            result = sslEngine.unwrap(wrappedInBuf, appInBuf);
            wrappedInBuf.compact();
            hsStatus = result.getHandshakeStatus();
            
            switch (result.getStatus()) {

            case OK:
              // Delegated tasks run inline on this thread, after which the status is read again.
              if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                hsStatus = executeDelegatedTasks();
              }
              break;

            case BUFFER_UNDERFLOW:
              // On underflow the buffer grows only if the session's packet size grew; otherwise
              // the bytes wait for more data.
              resizeWrappedInBuf();
              break;

            // This covers overflow and closed results; the flag set here makes the finally block
            // tear the session down.
            default:
              sslHandshakeError = true;
              sslHandshakeErrMsg = DalsalixMsg.SSL_HANDSHAKE_UNEXPECTED_op_status.getInfaMessage("unwrap", result.getStatus());
              LOG4J_LOGGER.error("inside NEED_UNWRAP, Case = default :- HandshakeStatus = " + hsStatus + 
                       "Thread_Name = "+ Thread.currentThread().getName());
              LOG4J_LOGGER.error(sslHandshakeErrMsg);
              logAllStackTrace("inside NEED_UNWRAP, Case = default");
              break;
            }
          } while (wrappedInBuf.hasRemaining() &&                   
                   result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW &&   
                   hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP);
          // Falling through when NEED_WRAP is reported sends the reply in the same step instead of
          // waiting for another read event.
          if (hsStatus != SSLEngineResult.HandshakeStatus.NEED_WRAP)
             break;
          else
             LOG4J_LOGGER.debug("SSLHandshakeMiddle="+(sslEngine.getUseClientMode()?"client status: ":"server status: ")+hsStatus+" readOpRegistrationReqd:"+readOpRegistrationReqd);
        case NEED_WRAP:
          do {        
            if (sslEngine == null) {
               LOG4J_LOGGER.error("inside NEED_WRAP :- sslEngine == null");
               LOG4J_LOGGER.error("inside NEED_WRAP :- HandshakeStatus = " + hsStatus + "Thread_Name = "+ Thread.currentThread().getName());
               logAllStackTrace("inside NEED_WRAP :- sslEngine == null");
            } 
            
            // wrappedOutBuf is clear in fill mode on entry, so each wrap produces exactly one
            // record to send.
            result = sslEngine.wrap(emptyByteBuffer, wrappedOutBuf);
            hsStatus = result.getHandshakeStatus();
            switch(result.getStatus())
            {
            case OK:
               if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                   hsStatus = executeDelegatedTasks();                      
               }
               wrappedOutBuf.flip();
               // writerLock keeps handshake records from interleaving with other writes on the
               // socket; they go raw because the encrypted path needs sslHandshakeDone.
               synchronized (writerLock) {
                  ensureFullWriteToPlainSocket(wrappedOutBuf);
               }
               wrappedOutBuf.clear();
               break;
            default:
               sslHandshakeError = true;
               sslHandshakeErrMsg = DalsalixMsg.SSL_HANDSHAKE_UNEXPECTED_op_status.getInfaMessage("wrap", result.getStatus());
               LOG4J_LOGGER.error("inside NEED_WRAP, Case = default :- HandshakeStatus = " + hsStatus + 
                        "Thread_Name = "+ Thread.currentThread().getName());
               LOG4J_LOGGER.error(sslHandshakeErrMsg);
               logAllStackTrace("inside NEED_WRAP, Case = default");
               break;
            }            
          } while (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP);          
          break;
        case FINISHED:
           break;
        // Entry statuses such as NOT_HANDSHAKING land here; the IOException is caught below,
        // flagged, and the session is torn down.
        default:
          sslHandshakeErrMsg =
                DalsalixMsg.SSL_HANDSHAKE_UNEXPECTED_op_status.getInfaMessage(
                                                              "shake hand", hsStatus);
          LOG4J_LOGGER.error(sslHandshakeErrMsg);
          throw new IOException(sslHandshakeErrMsg.getMessage());    
        } // end of switch(hsStatus)
      LOG4J_LOGGER.debug("SSLHandshakeExit  <"+(sslEngine.getUseClientMode()?"client status: ":"server status: ")+hsStatus+" readOpRegistrationReqd:"+readOpRegistrationReqd);
      
      // The engine reports FINISHED only in a wrap or unwrap result, once. The stream is swapped
      // before waiters are woken, so later reads decrypt.
      if (hsStatus == SSLEngineResult.HandshakeStatus.FINISHED) {      
        inputStream = new SSLInputStreamWrapper(socketChannel, appInBuf);
        getTuningProperties().setEncrypted();
        setupCredentialObjects();  
        notifySSLHandshakeDone();
      }
      if (readOpRegistrationReqd && hsStatus == SSLEngineResult.HandshakeStatus.FINISHED
          && wrappedInBuf.position() > 0) {
         // Frames that came in the same read as the last handshake record are read now, as if
         // they had just arrived; that read re-registers read interest.
         getExecutor().execute(readHandler);
      } else if (readOpRegistrationReqd) {
         // the handshake step was driven by the selector; re-register read interest.
         selector.addChannelInterests(socketChannel, SelectionKey.OP_READ,
                                                      readHandler);
      }
    } catch (SSLHandshakeException ssle) {
      // Caught before IOException, its superclass, so that handshake rejections get their own
      // message.
      sslHandshakeError = true;
      sslHandshakeErrMsg =
        DalsalixMsg.SSL_ENGINE_HANDSHAKE_ERROR_msg.getInfaMessage(ssle.getMessage());
      LOG4J_LOGGER.error(sslHandshakeErrMsg, ssle);
    } catch (IOException e) {
      sslHandshakeError = true;
      sslHandshakeErrMsg = DalsalixMsg.SSL_HANDSHAKE_IO_ERROR_msg.getInfaMessage(e.getMessage());
      LOG4J_LOGGER.error(sslHandshakeErrMsg, e);
    } catch (InterruptedException e) {
      sslHandshakeError = true;
      sslHandshakeErrMsg = DalsalixMsg.INTERRUPTED_WHILE_SENDING_MESSAGE.getInfaMessage(e.getMessage());
      LOG4J_LOGGER.error(sslHandshakeErrMsg, e);
    } finally
    {
       // This also runs after the early return on end of stream.
       if (sslHandshakeError)
       {
          // SSL negotiation failure could happen due to peer not having a matching
          // set of cipher suites, peer not able to authenticate the cert sent by 
          // the server etc.
          //
          disableIO();
          terminate2(sslHandshakeErrMsg.getMessage());          
       }
    }
  }
  
  
  /**
   * Dumps every live thread's stack, but only when debug logging is on, because gathering the
   * stacks is costly.
   */
  private void logAllStackTrace(
           String location)
  {
     if (!LOG4J_LOGGER.isDebugEnabled())
     {
        return;
     }
     Map<Thread, StackTraceElement[]> allStackTrace = Thread.getAllStackTraces();    
     
     LOG4J_LOGGER.debug("\n******************************START******************************************\n");    
     for (Thread thread: allStackTrace.keySet())
     {
        StackTraceElement[] stacktrace = allStackTrace.get(thread);       
        LOG4J_LOGGER.debug(location+"Thread_Name = " + thread.getName() + 
                               "Stack trace ="+stackTraceToString(stacktrace));       
     }  
     LOG4J_LOGGER.debug("\n*******************************END*****************************************\n");
  }
  
  
  /**
   * Local certificates are stored only when the session has some; an empty table still yields a
   * credential object.
   */
  private void setupCredentialObjects() throws SSLPeerUnverifiedException {
    Hashtable<String,Object> ht;
    SSLSession sslSession = sslEngine.getSession();
    
    ht = new Hashtable<String,Object>(4);
    Certificate[] localCerts = sslSession.getLocalCertificates();
    if (localCerts != null)
      ht.put("LOCAL_CERTIFICATE", localCerts);
    SessionCredential localCred = new SessionCredential(ht);
    setLocalCredential(localCred);

    Hashtable<String,Object> h = new Hashtable<String,Object>(4);
    // Peer certificates are read only when the peer must have sent them: the server's chain in
    // client mode, or the client's chain when client auth is required. Otherwise
    // getPeerCertificates would throw SSLPeerUnverifiedException.
    if (sslEngine.getUseClientMode() || sslEngine.getNeedClientAuth()) {
      Certificate[] peerCerts =
          sslSession.getPeerCertificates();
      h.put("REMOTE_CERTIFICATE", peerCerts);
    }
    SessionCredential peerCred = new SessionCredential(h);
    setPeerCredential(peerCred);
  }
   
  /**
   * Pending bytes are kept when the buffer grows. For example, capacity 1000 holding 300 bytes
   * with a new packet size of 2000 gives a 2000-byte buffer at position 300, still in fill mode as
   * the callers expect.
   */
  private void resizeWrappedInBuf() {
    int updatedPacketSize = sslEngine.getSession().getPacketBufferSize();
    if (wrappedInBuf.capacity() < updatedPacketSize) {
      ByteBuffer tmp = ByteBuffer.allocate(updatedPacketSize);
      wrappedInBuf.flip();
      tmp.put(wrappedInBuf);
      wrappedInBuf = tmp;      
    }
  }
   
   /**
    * Runs every pending task on the calling thread, then returns the engine's fresh status.
    */
   private SSLEngineResult.HandshakeStatus executeDelegatedTasks() {
   
     Runnable task;
     while ((task = sslEngine.getDelegatedTask()) != null) {
        task.run();
     }
     
     return sslEngine.getHandshakeStatus();
   }
   
   /**
    * Each wrap turns part of the source into one record, and each record is fully written before
    * the next wrap. A frame larger than one TLS record's 16 KiB plaintext limit therefore takes
    * several passes. Any status other than OK, such as CLOSED after the outbound side was closed,
    * becomes an IOException.
    */
   private void ensureFullWriteAfterWrapping(ByteBuffer appOutputBuf) throws IOException, InterruptedException {
     while (true) {
       SSLEngineResult result = sslEngine.wrap(appOutputBuf, wrappedOutBuf); 
       wrappedOutBuf.flip();        
     
       SSLEngineResult.HandshakeStatus hsStatus = result.getHandshakeStatus();
              
       switch(result.getStatus())
       {
       case OK:
         assert hsStatus != SSLEngineResult.HandshakeStatus.NEED_TASK;
         ensureFullWriteToPlainSocket(wrappedOutBuf);
         wrappedOutBuf.clear();
         if (appOutputBuf.hasRemaining() == false) {
           return;  
         }           
         continue;
       default:
         throw new IOException("Unexpected SSL wrap result status: "+result.getStatus());
       }
     }
     
   }
   
   /**
    * Replaces the plain stream once the handshake finishes and overrides its read hook so that
    * data passes through the engine.
    */
   private class SSLInputStreamWrapper extends SocketChannelInputStreamWrapper {


     SSLInputStreamWrapper(SocketChannel socketChannel, ByteBuffer inputBuf) throws IOException {
       super(socketChannel, inputBuf);
     }
        
     /**
      * Reads one batch into the shared wrappedInBuf, unwraps every complete record into buf, and
      * returns the number of plaintext bytes added. It returns -1 only at socket EOF, and it
      * throws if the handshake is not done.
      */
     protected int doReadIO(ByteBuffer buf) throws IOException {
       
       if (sslHandshakeDone == false) {
         throw new IllegalStateException();
       }
       
       int oldPos = buf.position();    
       
       // Even a zero-byte read goes on to unwrap records left from earlier reads.
       if (socketChannel.read(wrappedInBuf) == -1) {
         return -1;
       } 
      
       SSLEngineResult result;
       do {

         wrappedInBuf.flip();  
         result = sslEngine.unwrap(wrappedInBuf, buf);
         wrappedInBuf.compact();
         SSLEngineResult.HandshakeStatus hsStatus = result.getHandshakeStatus();
         
         switch (result.getStatus()) {

         case OK:
           assert hsStatus != SSLEngineResult.HandshakeStatus.NEED_TASK;
           break;
         case BUFFER_UNDERFLOW:
           resizeWrappedInBuf();
           break;
         // The destination grows by the application buffer size when too little room remains, is
         // passed to reassignReadBufTo, and the loop retries the unwrap into it.
         case BUFFER_OVERFLOW:
           int updatedBufSize = sslEngine.getSession().getApplicationBufferSize();
           if (buf.remaining() < updatedBufSize) {
             // auto grow this buffer.  It is better to auto 
             // grow this buffer than fail as this buffer is
             // used by many Channels that are 
             // decrypting.
             ByteBuffer tmp = ByteBuffer.allocate(buf.capacity()+updatedBufSize);
             reassignReadBufTo(tmp);            
             buf = tmp;
           }
           break;         
         default:
           throw new IOException("Unexpected SSL unwrap result status: "+result.getStatus());           
         }            
       } while (wrappedInBuf.hasRemaining() &&                
                result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW);          
                
       // The count is measured as position growth in buf, so a step that produced only handshake
       // records returns 0.
       return (buf.position()-oldPos);       
     }    
   }
  
  /**
   * Returns true when java.vendor or os.name contains one of the two checked substrings, compared
   * in lower case; if both properties are missing, the result is false.
   */
  public static boolean useKeyCancel()
  {   
     // Default used by Java the majority of the times
     boolean useKeyCancel = false;
     
     String vendor = System.getProperty("java.vendor");
     if (vendor != null)
     {
       // IBM JVMs need an explicit cancel on the SelectionKey.
       vendor = vendor.toLowerCase();
       if (vendor.contains("ibm"))
       {
          useKeyCancel = true;
       }
     }
     
     String osname = System.getProperty("os.name");
     if (osname != null)
     {
       // Windows also needs a key.cancel().
       osname = osname.toLowerCase();
       if (osname.contains("windows"))
       {
          useKeyCancel = true;
       }
     }
     return useKeyCancel;
      
  }  
}
