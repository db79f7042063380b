/*
 * Presents a socket channel as a blocking InputStream. Reads are served from a byte buffer, and
 * when it runs dry the caller blocks on a private selector until the channel is readable and the
 * buffer is refilled. Once end of stream is reached or close is called, each later read returns
 * -1.
 */
package org.dalsalix.beep.transport.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class SocketChannelInputStreamWrapper extends InputStream {
  private ByteBuffer buf = null;
  private SocketChannel socketChannel;
  private Selector selector;
  private boolean isEndOfFile = false;

  public SocketChannelInputStreamWrapper(SocketChannel socketChannel,
      ByteBuffer inputBuf) throws IOException {
    this.socketChannel = socketChannel;
    buf = inputBuf;
    // Starts with nothing to read (position at limit), so the first read goes to the channel.
    buf.position(buf.limit());
    selector = Selector.open();
  }

  protected void reassignReadBufTo(ByteBuffer newBuf) {
    if (newBuf != buf) {
      buf.flip();
      newBuf.put(buf);
      buf = newBuf;
    }
  }

  protected int doReadIO(ByteBuffer buf) throws IOException {
    return socketChannel.read(buf);
  }

  public void readNewData() throws IOException {
    // Called only once the buffer is fully consumed. clear followed by flip leaves it holding
    // exactly the bytes just read, possibly none.
    assert (!buf.hasRemaining());
    buf.clear();
    int bytesRead = doReadIO(buf);
    buf.flip();
    // A return of -1 means the peer closed its side, so the stream is marked at end of file.
    if (bytesRead == -1) {
      close();
    }
  }

  public void close() throws IOException {
    isEndOfFile = true;
    selector.close();
  }

  public int read() throws IOException {
    if (isEndOfFile) {
      return -1; // end of file
    }

    if (!buf.hasRemaining()) {
      activateSelector();
      if (isEndOfFile) {
        return -1; // end of file
      }
    }
    return buf.get() & 0xFF;
  }

  public synchronized int read(byte[] bytes, int off, int len)
      throws IOException {
    if (!buf.hasRemaining() && !isEndOfFile && (len>0)) {
      activateSelector();
    }
    if (isEndOfFile) {
      return -1; // end of file
    }

    // Gives zero when len is zero or when the refill read nothing. Never more than len or than
    // what is buffered.
    int filledLen = Math.min(len, buf.remaining()); /*
      * could be zero if
      * no data was read
      */
    buf.get(bytes, off, filledLen);
    return filledLen;

  }

  private void activateSelector() throws IOException {
    // Registration needs the channel in non-blocking mode. The loop repeats select until the
    // single registered key is ready, then refills the buffer.
    SelectionKey key = socketChannel.register(selector, SelectionKey.OP_READ);
    int n = 0;
    while (n == 0) {
      n = selector.select();
    }

    Set<SelectionKey> set = selector.selectedKeys();
    assert (set.size() == 1);
    Iterator<SelectionKey> it = set.iterator();
    SelectionKey s = it.next();
    it.remove();
    assert (!it.hasNext());
    assert (s == key);
    assert (s.readyOps() == SelectionKey.OP_READ);
    readNewData();
  }

  public boolean hasRemaining() {
    return buf.hasRemaining();
  }

  public boolean isEndOfFile() {
    return isEndOfFile;
  }
}
