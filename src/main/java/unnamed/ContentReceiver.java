/*
 * Turns chunks of a broker response into HttpRequest objects. process joins any bytes left from
 * the previous call to the new chunk and reads the transfer header once. It then walks
 * length-prefixed content-info records, each followed by a body, an image or content to skip, as
 * the state field selects. A body may span many chunks and flows into one request. An image or
 * skipped block must be fully buffered before it is used. position counts bytes in the current
 * buffer, consumed counts bytes of the whole response, and consumed is checked against endOffset.
 */
package unnamed;

import java.util.Vector;

public final class ContentReceiver
{
  /**
   * Length of the whole response: the header record's length plus recordsLength from the transfer
   * response.
   */
  int endOffset;
  int consumed;
  int position;
  /**
   * Unread tail of an earlier buffer; prependPending puts it in front of the next chunk and clears
   * it.
   */
  byte[] pending;
  /**
   * Bytes of the current body delivered so far, compared with bodyInfo.size to detect its end.
   */
  int bodyReceived;
  HttpRequest currentRequest;
  /**
   * Index 0 holds the names of Set-Cookie and Set-QCookie headers and index 1 their values in the
   * same order, growing across calls to parseHeaders.
   */
  Vector[] cookies;
  BrokerTransferResponse transferResponse;
  BrokerContentInfo bodyInfo;
  BrokerContentInfo imageInfo;
  BrokerContentInfo skippedInfo;
  /**
   * Requests produced during one process call, cleared at its start.
   */
  ByteWriter results = new ByteWriter();
  // 2: transfer header, 3: content info, 4: body, 5: image, 6: skipped content
  byte state = 2;

  /**
   * Returns the requests made from this chunk, or null when there is no data. Exceptions are
   * swallowed, and whatever was gathered is still returned. Unread bytes are kept only when
   * keepRest is true.
   */
  public final Object[] process(HttpRequest request, byte[] data, int offset, int length, boolean keepRest)
  {
    if ((data != null) && (length > 0)) {
      this.results.clear();
      try
      {
        boolean stop = false;
        byte[] buffer = prependPending(data, offset, length);
        this.position = 0;
        int size = buffer.length;
        // While state is 2, each pass tries the header; a true result means it is incomplete or
        // undecodable and ends the loop, otherwise state is now 3 and records are read in the same
        // pass.
        while ((this.state != 2) || (!(stop = parseResponseHeader(buffer)))) {
          if (this.state == 3) {
            BrokerContentInfo info = parseContentInfo(buffer);
            if (info == null) {
              break;
            }
            // Types 0, 1 and 4 start a body, 5 an image, and any other type is stepped over by its
            // size.
            switch (info.type) {
            case 0:
            case 1:
            case 4:
              this.state = 4;
              this.bodyInfo = info;
              // a new body starts empty and goes to the request of this chunk
              this.bodyReceived = 0;
              this.currentRequest = null;
              applyContentHeaders(this.bodyInfo, request);
              break;
            case 5:
              this.state = 5;
              this.imageInfo = info;
              break;
            default:
              this.state = 6;
              this.skippedInfo = info;
              break;
            }
          }
          // States 5 and 6 can also be entered straight from an earlier call, since imageInfo and
          // skippedInfo survive until the content is fully buffered.
          if (this.state == 4)
            stop = readBody(buffer, request);
          else if (this.state == 5)
            stop = readImage(buffer, request);
          else if (this.state == 6)
            stop = skipContent(buffer);

          // Ends when a handler reports the buffer used up or incomplete, when the response's end
          // is passed, or when no bytes remain.
          if ((stop) || (this.consumed > this.endOffset) || (this.position >= size))
            break;
        }
        // Keep the unread rest for the next call
        if ((this.position < size) && (keepRest)) {
          // Example: a 100-byte buffer read up to position 60 leaves 40 bytes in pending; with
          // keepRest false they are dropped.
          int rest = buffer.length - this.position;
          this.pending = new byte[rest];
          System.arraycopy(buffer, this.position, this.pending, 0, rest);
        }
      } catch (Exception e) {
      }
      // Also reached after a caught exception, so requests gathered before it are still returned.
      return this.results.toArray();
    }
    return null;
  }

  /**
   * Returns pending followed by data[offset, offset + length). The caller's array is reused only
   * when nothing is pending and the array is used whole. Example: 10 pending bytes and length 50
   * give a 60-byte buffer.
   */
  private byte[] prependPending(byte[] data, int offset, int length)
  {
    if ((data == null) || (length <= 0)) return null;

    byte[] buffer;
    if ((this.pending != null) && (this.pending.length > 0)) {
      buffer = new byte[length + this.pending.length];
      System.arraycopy(this.pending, 0, buffer, 0, this.pending.length);
      System.arraycopy(data, offset, buffer, this.pending.length, length);
      this.pending = null;
    } else if ((offset == 0) && (length == data.length)) {
      buffer = data;
    } else {
      buffer = new byte[length];
      System.arraycopy(data, offset, buffer, 0, length);
    }
    return buffer;
  }

  /**
   * parseHeaders must run first, because FileURL and CurUrl are read back from the request's
   * headers. A non-empty FileURL sets type 54 and the URL; otherwise a non-empty CurUrl replaces
   * only the URL.
   */
  private void applyContentHeaders(BrokerContentInfo info, HttpRequest request)
  {
    if (info == null) return;

    parseHeaders(info.headers, request);
    String fileUrl = request.getHeader("FileURL");
    if ((fileUrl != null) && (fileUrl.length() > 0)) {
      request.type = 54;
      request.url = fileUrl;
      return;
    }
    String curUrl = request.getHeader("CurUrl");
    if ((curUrl != null) && (curUrl.length() > 0)) {
      request.url = curUrl;
    }
  }

  /**
   * Takes the bytes left in the buffer, capped at what the body still needs. Example: body size
   * 100, 30 received, 120 bytes left: count is 70, the body completes, and state returns to 3 with
   * 50 bytes left for the next record. Returns true when the buffer is used up.
   */
  private boolean readBody(byte[] buffer, HttpRequest request)
  {
    int size = buffer.length;
    int bodySize = this.bodyInfo.size;
    // Reset to null when a body starts, so the first chunk binds the request of that call and
    // later chunks of the same body, even in other calls, append to it.
    if (this.currentRequest == null) {
      this.currentRequest = request;
    }
    int count;
    if (size - this.position + this.bodyReceived <= bodySize)
      count = size - this.position;
    else
      count = bodySize - this.bodyReceived;

    this.bodyReceived += count;
    boolean more = true;
    if (this.bodyReceived == bodySize) {
      more = false;
      this.state = 3;
    }
    // The more flag stays true until the body is complete. The same request object is added to
    // results once per chunk.
    this.currentRequest.appendData(buffer, this.position, count, more);
    this.results.add(this.currentRequest);
    this.position += count;
    this.consumed += count;

    return size - this.position <= 0;
  }

  /**
   * If fewer bytes than the image remain, returns true without moving position, so the record is
   * retried once more data is joined on. Otherwise builds a new request that carries the image
   * bytes, the caller's context fields and URL as Referer, the record's headers and the cache
   * hash. Returns true only when the image ends exactly at the buffer's end.
   */
  private boolean readImage(byte[] buffer, HttpRequest request)
  {
    int size = buffer.length;
    BrokerContentInfo info = this.imageInfo;
    int imageSize = info.size;
    if (size - this.position < imageSize) {
      return true;
    }
    boolean atEnd = size - this.position <= imageSize;

    HttpRequest image = new HttpRequest(52, info.url, null);
    image.contentLength = imageSize;
    image.contextTag = request.contextTag;
    image.contextGroup = request.contextGroup;
    image.contextSource = request.contextSource;
    image.contextId = request.contextId;
    image.contextFlag = request.contextFlag;
    image.setHeader("Referer", request.url);
    parseHeaders(info.headers, image);
    image.setHeader("wImgCacheFNV", String.valueOf(info.cacheHash));
    image.appendData(buffer, this.position, imageSize, false);
    this.results.add(image);

    this.position += info.size;
    this.consumed += info.size;
    this.state = 3;
    this.imageInfo = null;
    return atEnd;
  }

  /**
   * Follows the same rule as readImage: it waits until the whole content is buffered, then steps
   * over it and returns to state 3.
   */
  private boolean skipContent(byte[] buffer)
  {
    int size = buffer.length;
    BrokerContentInfo info = this.skippedInfo;
    int contentSize = info.size;
    if (size - this.position < contentSize) {
      return true;
    }
    boolean atEnd = size - this.position <= contentSize;

    this.position += info.size;
    this.consumed += info.size;
    this.state = 3;
    this.skippedInfo = null;
    return atEnd;
  }

  /**
   * Returns -1 when fewer than 4 bytes remain or the declared length exceeds them. A record spans
   * length bytes from its own start, prefix included, since position advances by length.
   */
  private static int readLength(byte[] data, int offset)
  {
    try
    {
      int size = data.length;

      if (size - offset < 4) {
        return -1;
      }
      int length = StringUtils.readInt(data, offset);

      // Example: 100 bytes with offset 20 leave 80, so a length of 80 is returned and 81 gives -1.
      if (size - offset >= length)
        return length;
    }
    catch (Exception e) {
    }
    return -1;
  }

  /**
   * Returns true when the header is incomplete or fails to decode, so process stops and, with
   * keepRest, keeps the bytes to retry. On success it moves position and consumed past the header,
   * sets endOffset and state 3, and returns false.
   */
  private boolean parseResponseHeader(byte[] data) {
    try {
      int length = readLength(data, 0);

      if (length >= 0)
      {
        ServicePacket packet = new ServicePacket();
        packet.setEncoding("utf-8");
        packet.decode(data);

        this.transferResponse = new BrokerTransferResponse();
        this.transferResponse = ((BrokerTransferResponse)packet.get(this.transferResponse, "BrokerTransferResponse"));

        this.endOffset = (length + this.transferResponse.recordsLength);

        this.position = length;
        this.consumed = length;

        this.state = 3;
        return false;
      }
    }
    catch (Exception e)
    {
    }return true;
  }

  /**
   * Decodes a copy of exactly the record's bytes, then advances past it. Returns null when the
   * record is incomplete or decoding fails, leaving position unchanged.
   */
  private BrokerContentInfo parseContentInfo(byte[] data)
  {
    try {
      int length = readLength(data, this.position);

      if (length < 0) return null;

      byte[] record = new byte[length];
      System.arraycopy(data, this.position, record, 0, length);

      ServicePacket packet = new ServicePacket();
      packet.setEncoding("UTF-8");
      packet.decode(record);

      BrokerContentInfo info = new BrokerContentInfo();
      info = (BrokerContentInfo)packet.get(info, "BrokerContentInfo");

      this.position += length;

      this.consumed += length;

      return info;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Treats the first line as a status line: it needs two or more space-separated parts, and the
   * second is parsed as the returned code, which stays -1 if not numeric. Returns 200 for null or
   * blank input, and -2 for a short status line or any exception.
   */
  private int parseHeaders(String headers, HttpRequest request)
  {
    if (headers == null) return 200;
    try {
      headers = headers.trim(); 

      if (headers.length() == 0) return 200;

      int code = -1;

      Vector names = null;
      Vector values = null;

      if (this.cookies == null) {
        this.cookies = new Vector[2];
        names = new Vector();
        values = new Vector();
      } else {
        names = this.cookies[0];
        values = this.cookies[1];
      }
      String[] lines = StringUtils.split(headers, "\r\n");
      for (int i = 0; i < lines.length; i++)
      {
        if (i == 0) { String[] parts;
          if ((parts = StringUtils.split(lines[i], " ")).length < 2)
            return -2;
          try {
            code = Integer.parseInt(parts[1].trim());
          }
          catch (Exception e) {
          }
        } else { String line;
          int colon; String name;
          // A colon index above 0 skips lines that have no colon and lines that start with one.
          if ((colon = (line = lines[i].trim()).indexOf(':')) > 0) {
            name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1, line.length()).trim();
            if ((!"Set-Cookie".equals(name)) && (!"Set-QCookie".equals(name)))
            {
              request.setHeader(name, value);
            } else {
              names.addElement(name);
              values.addElement(value);
            }
          } }
      }
      this.cookies[0] = names;
      this.cookies[1] = values;
      return code;
    }
    catch (Exception e)
    {
    }return -2;
  }
}
