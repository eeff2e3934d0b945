/*
 * Downloads one file over HTTP into a local path on a worker thread that the constructor starts,
 * while other threads poll getStatus and getBytesRead and may call cancel. The worker reports
 * progress and its outcome through volatile fields. Write failures set ErrorWriteFile before being
 * rethrown, so the outer handlers keep that status and otherwise pick ErrorNetwork for an
 * IOException or Error for anything else, including cancellation and size mismatches.
 */
package com.lorberix.mkobbdownloader;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MkDownloader
{
  public final int fileSize;
  /**
   * Updated by the worker after each chunk is written, so it counts bytes already on disk;
   * bytesRead / fileSize gives the progress fraction.
   */
  private volatile int bytesRead;
  public final String filePath;
  public final String downloadUrl;
  /**
   * Set by cancel on another thread and polled by checkCanceled inside the copy loop.
   */
  private volatile boolean canceled;
  /**
   * Written only by the worker once running; Downloading until it ends in Success or one of the
   * error values.
   */
  private volatile Status status;
  
  /**
   * The downloader starts to download the file right away in a separated thread.
   * To get the current download status (progress or final result), call
   * getStatus().
   */
  public MkDownloader (String filePath, int fileSize, String downloadUrl, final int delayMillis)
  {
    this.filePath = filePath;
    this.fileSize = fileSize;
    this.downloadUrl = downloadUrl;
    bytesRead = 0;
    status = Status.Downloading;
    Log.i("MkOBBDownloader", "Create downloader file " + filePath +
       " from " + downloadUrl);

    new Thread(new Runnable () {    
      public void run () {
        URL url = null;
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream out = null;
        try { 
          if (MkDownloader.this.filePath == null)
            throw new IllegalArgumentException ("filePath is null");
          if (MkDownloader.this.downloadUrl == null)
            throw new IllegalArgumentException ("downloadURL is null");
          url = new URL (MkDownloader.this.downloadUrl);
          // The optional delay runs before any connection is opened; an interrupt here ends in the
          // generic handler with status Error.
          if (delayMillis > 0)
            Thread.sleep (delayMillis);
          urlConnection = (HttpURLConnection) url.openConnection();
          urlConnection.setConnectTimeout (20 * 1000); // 20 seconds
          urlConnection.setReadTimeout (20 * 1000);
          int responseCode = urlConnection.getResponseCode ();
          if (responseCode != HttpURLConnection.HTTP_OK) {
              throw new IOException("HTTP connect failed, resposne code " + responseCode);
          }
          Log.i("MkOBBDownloader", "Download HTTP connect OK");
          String contentType = urlConnection.getContentType ();
          int contentLength = urlConnection.getContentLength ();
          Log.i("MkOBBDownloader", "Content-Type = " + contentType);
          Log.i("MkOBBDownloader", "Content-Length = " + contentLength);
          // getContentLength returns -1 when the length is unknown, so such a response fails this
          // check unless fileSize is also -1.
          if (contentLength != MkDownloader.this.fileSize)
            throw new RuntimeException("HTTP contentLength  " + contentLength +
              " != fileSize " + MkDownloader.this.fileSize);
          in = urlConnection.getInputStream();
          // Failures opening, locking or truncating the destination count as write errors
          try {
            File file = new File (MkDownloader.this.filePath);
            file.getParentFile().mkdirs();
            out = new FileOutputStream (file, false);
            // The exclusive lock is held until out is closed, in the success path or in finally.
            out.getChannel ().lock();
            out.getChannel ().truncate (0);
          } catch (IOException e) {
            status = Status.ErrorWriteFile;
            throw e;
          } catch (SecurityException e) {
            status = Status.ErrorWriteFile;
            throw e;
          }
          int totalBytesRead = 0;
          final byte data[] = new byte[8192];
          int count;
          while ((count = in.read(data)) != -1) {
            // Checked both before and after each write, so a cancel is noticed only when a read
            // returns. A read blocked on the network can delay it by up to the 20 second read
            // timeout. The thrown RuntimeException leaves the status at Error.
            checkCanceled ();
            try {
              out.write(data, 0, count);  
            } catch (IOException e) {
              status = Status.ErrorWriteFile;
              throw e;
            }
            totalBytesRead += count;
            MkDownloader.this.bytesRead = totalBytesRead;
            checkCanceled ();
          }
          // A stream that ends early without an exception is reported as Error, not ErrorNetwork.
          if (totalBytesRead != fileSize)
            throw new RuntimeException("totalBytesRead " + totalBytesRead +
               " != fileSize " + fileSize);
          try {
            out.close();
            // Clearing out keeps finally from closing the stream a second time.
            out = null;
          } catch (IOException e) {
            status = Status.ErrorWriteFile;
            throw e;
          }
          Log.i("MkOBBDownloader", "Successfully downloaded " + totalBytesRead +
            " bytes to " + filePath);
          status = Status.Success;
        } catch (IOException e) {
          Log.w("MkOBBDownloader", "Download failed: " + e.getMessage() +
            " file " + MkDownloader.this.filePath + " from " + MkDownloader.this.downloadUrl);
          // Read or connect failures become ErrorNetwork; a write failure already set
          // ErrorWriteFile and is kept.
          if (!MkDownloader.this.hasNetworkOrWriteError ())
            status = Status.ErrorNetwork;
        } catch (Exception e) {
          Log.w("MkOBBDownloader", "Error: " + e.getMessage() +
            " file " + MkDownloader.this.filePath + " from " + MkDownloader.this.downloadUrl);
          // A SecurityException opening the destination keeps the ErrorWriteFile set above.
          if (!MkDownloader.this.hasNetworkOrWriteError ())
            status = Status.Error;
        } finally {
          if (out != null) try {out.close();} catch(Exception e) {}
          if (in != null) try {in.close();} catch(Exception e) {}
          if (urlConnection != null) try {urlConnection.disconnect();} catch (Exception e) {}
        }
      }
    }).start();
  }

  private void checkCanceled()
  {
    if (canceled) {
      throw new RuntimeException("Download canceled");
    }
  }

  /**
   * To be called from another thread to cancel downloading.
   */
  public void cancel ()
  {
    // Has no effect once the worker has finished, so a finished download keeps its final status.
    if (status == Status.Downloading) {
      Log.i("MkOBBDownloader", "cancel " + filePath);
      canceled = true;
    }
  }

  /**
   * @return The current download status
   */
  public Status getStatus ()
  {
    return status;
  }

  public boolean hasNetworkOrWriteError ()
  {
    return status == Status.ErrorNetwork || status == Status.ErrorWriteFile;
  }

  public int getBytesRead ()
  {
    return bytesRead;
  }

  public static enum Status 
  {
    NotSet,
    Downloading,
    Success,
    ErrorNetwork,
    ErrorWriteFile,
    Error; // any other error
    
    public boolean isError() {
      return this == ErrorNetwork || this == ErrorWriteFile || this == Error;
    }
    
    /**
     * Combines two statuses, for example the states of several downloads. NotSet yields the other
     * value, the receiver's error wins over the argument's error, and Success results only when
     * both are Success. For example, Success.merge(Downloading) gives Downloading, and
     * Downloading.merge(ErrorNetwork) gives ErrorNetwork.
     */
    public Status merge (Status s) {
      if (this == NotSet) return s;
      if (s == NotSet) return this;
      if (this.isError()) return this;
      if (s.isError()) return s;
      if (this == Status.Success && s == Status.Success)
        return Status.Success;
      return Status.Downloading;
    }
  }
}
