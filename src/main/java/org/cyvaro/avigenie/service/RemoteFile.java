/*
 * Queries a file at an HTTP URL. The constructor sends a one-byte range request to learn the total
 * length and the Last-Modified time. The openStream methods then fetch either the whole file or
 * its tail from a given offset, which lets a caller resume a partial download. Every connection
 * uses a 30 second connect timeout and a 240 second read timeout.
 */
package org.cyvaro.avigenie.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RemoteFile {
  private URL url;
  private long lastModified;
  private long length;

  public RemoteFile(URL url) throws IOException, ParseException {
    lastModified = 0;
    length = 0;

    this.url = url;

    HttpURLConnection hc = (HttpURLConnection) this.url.openConnection();
    // Asking for bytes 0-0 makes a range-capable server reply with a header such as bytes
    // 0-0/12345, and the text after the slash, 12345, becomes the length. Without a Content-Range
    // header an IOException is thrown.
    hc.addRequestProperty("Range", "bytes=" + 0 + "-" + 0);
    hc.setReadTimeout(240000);
    hc.setConnectTimeout(30000);
    hc.connect();

    String contentLength = hc.getHeaderField("Content-Range");
    if (null == contentLength) {
      throw new IOException();
    }

    this.length = Long.parseLong(contentLength.substring(contentLength.indexOf('/') + 1, contentLength.length()));

    String lastModified = hc.getHeaderField("Last-Modified");
    // HTTP dates use English day and month names, so the locale is fixed to parse them on any
    // device. Without the header the last-modified time stays 0.
    DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    if (null != lastModified) {
      Date d = df.parse(lastModified);
      this.lastModified = d.getTime();
    }
  }

  public final InputStream openStream(long from) throws IOException {
    HttpURLConnection hc = (HttpURLConnection) this.url.openConnection();
    // The end of the range is left empty, so from 500 sends bytes=500- and asks for everything
    // from that offset on.
    hc.addRequestProperty("Range", "bytes=" + from + "-" + (0 < 1 ? "" : 0));
    hc.setReadTimeout(240000);
    hc.setConnectTimeout(30000);
    hc.connect();
    return hc.getInputStream();
  }

  public final InputStream openStream() throws IOException {
    HttpURLConnection hc = (HttpURLConnection) this.url.openConnection();
    hc.setReadTimeout(240000);
    hc.setConnectTimeout(30000);
    hc.connect();
    return hc.getInputStream();
  }

  public final long getLastModified() {
    return this.lastModified;
  }

  public final long getLength() {
    return this.length;
  }
}
