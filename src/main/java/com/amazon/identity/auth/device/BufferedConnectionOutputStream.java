/*
 * Lets a caller write request bytes before the connection's output stream is opened. Until
 * startStreaming runs, writes collect in an in-memory buffer that getBufferedBytes copies out.
 * startStreaming then replays that buffer into the connection stream, and every later write goes
 * straight there. A single lock guards the buffer and the switch to the delegate.
 */
package com.amazon.identity.auth.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

// Buffers written bytes in memory until startStreaming() switches output to the connection.
public class BufferedConnectionOutputStream extends OutputStream
{
  private final URLConnection connection;
  private OutputStream delegate;
  private final ByteArrayOutputStream buffer;
  private final Object[] lock = new Object[0];

  public BufferedConnectionOutputStream(URLConnection connection)
  {
    this.connection = connection;
    this.buffer = new ByteArrayOutputStream();
  }

  public void close()
    throws IOException
  {
    // Before startStreaming there is no delegate, so close and flush act only on this stream and
    // never open the connection.
    if (this.delegate != null)
      this.delegate.close();
    super.close();
  }

  public void flush()
    throws IOException
  {
    if (this.delegate != null)
      this.delegate.flush();
    super.flush();
  }

  public byte[] getBufferedBytes()
  {
    synchronized (this.lock)
    {
      return this.buffer.toByteArray();
    }
  }

  public void startStreaming()
    throws IOException
  {
    synchronized (this.lock)
    {
      // The buffer is not cleared after the replay, so getBufferedBytes still returns everything
      // written before streaming began.
      OutputStream outputStream = this.connection.getOutputStream();
      this.delegate = outputStream;
      outputStream.write(this.buffer.toByteArray());
      flush();
      return;
    }
  }

  public void write(int b)
    throws IOException
  {
    synchronized (this.lock)
    {
      if (this.delegate != null)
      {
        this.delegate.write(b);
        return;
      }
      this.buffer.write(b);
    }
  }
}
