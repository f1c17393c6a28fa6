package unnamed;

import java.util.Vector;

/**
 * Parses a stream that arrives in chunks: a length-prefixed BrokerTransferResponse, then
 * length-prefixed BrokerContentInfo records, each followed by its content. state and pending carry
 * across calls, so a chunk may end anywhere.
 */
public final class ContentReceiver
{
  int endOffset;
  int consumed;
  int position;
  byte[] pending;
  int bodyReceived;
  HttpRequest currentRequest;
  Vector[] cookies;
  BrokerTransferResponse transferResponse;
  BrokerContentInfo bodyInfo;
  BrokerContentInfo imageInfo;
  BrokerContentInfo skippedInfo;
  ByteWriter results = new ByteWriter();
  // 2: transfer header, 3: content info, 4: body, 5: image, 6: skipped content
  byte state = 2;

  /**
   * Returns the requests made from this chunk, or null when there is no data. Exceptions are
   * swallowed, and whatever was gathered is still returned. Unread bytes are kept only when
   * paramBoolean is true.
   */
  public final Object[] process(HttpRequest paramHttpRequest, byte[] paramArrayOfByte, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    if ((paramArrayOfByte != null) && (paramInt2 > 0)) {
      this.results.clear();
      try
      {
        boolean bool = false;
        byte[] arrayOfByte1 = prependPending(paramArrayOfByte, paramInt1, paramInt2);
        this.position = 0;
        int n = arrayOfByte1.length;
        // In state 2, a true result from parseResponseHeader means the header is not complete yet,
        // and the loop ends.
        while ((this.state != 2) || (!(bool = parseResponseHeader(arrayOfByte1)))) {
          if (this.state == 3) {
            BrokerContentInfo localBrokerContentInfo = parseContentInfo(arrayOfByte1);
            if (localBrokerContentInfo == null) {
              break;
            }
            // Types 0, 1 and 4 are body, 5 is an image, and any other type is skipped.
            switch (localBrokerContentInfo.type) {
            case 0:
            case 1:
            case 4:
              this.state = 4;
              this.bodyInfo = localBrokerContentInfo;
              // a new body starts empty and goes to the request of this chunk
              this.bodyReceived = 0;
              this.currentRequest = null;
              applyContentHeaders(this.bodyInfo, paramHttpRequest);
              break;
            case 5:
              this.state = 5;
              this.imageInfo = localBrokerContentInfo;
              break;
            default:
              this.state = 6;
              this.skippedInfo = localBrokerContentInfo;
              break;
            }
          }
          if (this.state == 4)
            bool = readBody(arrayOfByte1, paramHttpRequest);
          else if (this.state == 5)
            bool = readImage(arrayOfByte1, paramHttpRequest);
          else if (this.state == 6)
            bool = skipContent(arrayOfByte1);

          // Stops when a reader needs more bytes, when consumed passes endOffset, or when the
          // buffer is used up.
          if ((bool) || (this.consumed > this.endOffset) || (this.position >= n))
            break;
        }
        // Keep the unread rest for the next call
        if ((this.position < n) && (paramBoolean)) {
          int i1 = arrayOfByte1.length - this.position;
          this.pending = new byte[i1];
          System.arraycopy(arrayOfByte1, this.position, this.pending, 0, i1);
        }
      } catch (Exception localException) {
      }
      return this.results.toArray();
    }
    return null;
  }

  private byte[] prependPending(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    if ((paramArrayOfByte == null) || (paramInt2 <= 0)) return null;

    byte[] arrayOfByte;
    // Pending bytes go in front of the new data. The caller's array is reused only when the whole
    // array is passed.
    if ((this.pending != null) && (this.pending.length > 0)) {
      arrayOfByte = new byte[paramInt2 + this.pending.length];
      System.arraycopy(this.pending, 0, arrayOfByte, 0, this.pending.length);
      System.arraycopy(paramArrayOfByte, paramInt1, arrayOfByte, this.pending.length, paramInt2);
      this.pending = null;
    } else if ((paramInt1 == 0) && (paramInt2 == paramArrayOfByte.length)) {
      arrayOfByte = paramArrayOfByte;
    } else {
      arrayOfByte = new byte[paramInt2];
      System.arraycopy(paramArrayOfByte, paramInt1, arrayOfByte, 0, paramInt2);
    }
    return arrayOfByte;
  }

  /**
   * A FileURL header turns the request into type 54 with that URL; otherwise CurUrl replaces the
   * URL.
   */
  private void applyContentHeaders(BrokerContentInfo paramBrokerContentInfo, HttpRequest paramHttpRequest)
  {
    if (paramBrokerContentInfo == null) return;

    parseHeaders(paramBrokerContentInfo.headers, paramHttpRequest);
    String str = paramHttpRequest.getHeader("FileURL");
    if ((str != null) && (str.length() > 0)) {
      paramHttpRequest.type = 54;
      paramHttpRequest.url = str;
      return;
    }
    String str1 = paramHttpRequest.getHeader("CurUrl");
    if ((str1 != null) && (str1.length() > 0)) {
      paramHttpRequest.url = str1;
    }
  }

  private boolean readBody(byte[] paramArrayOfByte, HttpRequest paramHttpRequest)
  {
    int n = paramArrayOfByte.length;
    int i1 = this.bodyInfo.size;
    if (this.currentRequest == null) {
      this.currentRequest = paramHttpRequest;
    }
    int i2;
    // Takes at most what the body still lacks, e.g. length 1000 with 300 received and 900
    // available takes 700.
    if (n - this.position + this.bodyReceived <= i1)
      i2 = n - this.position;
    else
      i2 = i1 - this.bodyReceived;

    this.bodyReceived += i2;
    boolean bool = true;
    if (this.bodyReceived == i1) {
      bool = false;
      this.state = 3;
    }
    // The last flag stays true until the body is complete. The same request object is added to
    // results once per chunk.
    this.currentRequest.appendData(paramArrayOfByte, this.position, i2, bool);
    this.results.add(this.currentRequest);
    this.position += i2;
    this.consumed += i2;

    return n - this.position <= 0;
  }

  private boolean readImage(byte[] paramArrayOfByte, HttpRequest paramHttpRequest)
  {
    int n = paramArrayOfByte.length;
    BrokerContentInfo localBrokerContentInfo = this.imageInfo;
    int i1 = localBrokerContentInfo.size;
    // An image is taken only when it is wholly in the buffer. Otherwise position stays put, so the
    // bytes are kept as pending.
    if (n - this.position < i1) {
      return true;
    }
    boolean bool = n - this.position <= i1;

    HttpRequest localHttpRequest = new HttpRequest(52, localBrokerContentInfo.url, null);
    localHttpRequest.contentLength = i1;
    // The image request inherits the parent's context fields and gets the parent URL as Referer.
    localHttpRequest.contextTag = paramHttpRequest.contextTag;
    localHttpRequest.contextGroup = paramHttpRequest.contextGroup;
    localHttpRequest.contextSource = paramHttpRequest.contextSource;
    localHttpRequest.contextId = paramHttpRequest.contextId;
    localHttpRequest.contextFlag = paramHttpRequest.contextFlag;
    localHttpRequest.setHeader("Referer", paramHttpRequest.url);
    parseHeaders(localBrokerContentInfo.headers, localHttpRequest);
    localHttpRequest.setHeader("wImgCacheFNV", String.valueOf(localBrokerContentInfo.cacheHash));
    localHttpRequest.appendData(paramArrayOfByte, this.position, i1, false);
    this.results.add(localHttpRequest);

    this.position += localBrokerContentInfo.size;
    this.consumed += localBrokerContentInfo.size;
    this.state = 3;
    this.imageInfo = null;
    return bool;
  }

  private boolean skipContent(byte[] paramArrayOfByte)
  {
    int n = paramArrayOfByte.length;
    BrokerContentInfo localBrokerContentInfo = this.skippedInfo;
    int i1 = localBrokerContentInfo.size;
    if (n - this.position < i1) {
      return true;
    }
    boolean bool = n - this.position <= i1;

    this.position += localBrokerContentInfo.size;
    this.consumed += localBrokerContentInfo.size;
    this.state = 3;
    this.skippedInfo = null;
    return bool;
  }

  /**
   * Returns -1 when fewer than 4 bytes remain or the declared length exceeds them. A record spans
   * n bytes from its own start, prefix included, since position advances by n.
   */
  private static int readLength(byte[] paramArrayOfByte, int paramInt)
  {
    try
    {
      int i1 = paramArrayOfByte.length;

      if (i1 - paramInt < 4) {
        return -1;
      }
      int n = StringUtils.readInt(paramArrayOfByte, paramInt);

      if (i1 - paramInt >= n)
        return n;
    }
    catch (Exception localException) {
    }
    return -1;
  }

  private boolean parseResponseHeader(byte[] paramArrayOfByte) {
    try {
      int n = readLength(paramArrayOfByte, 0);

      if (n >= 0)
      {
        ServicePacket localDecoder = new ServicePacket();
        localDecoder.setEncoding("utf-8");
        localDecoder.decode(paramArrayOfByte);

        this.transferResponse = new BrokerTransferResponse();
        this.transferResponse = ((BrokerTransferResponse)localDecoder.get(this.transferResponse, "BrokerTransferResponse"));

        // Once consumed goes past this offset, process stops reading the chunk.
        this.endOffset = (n + this.transferResponse.retryDelay);

        this.position = n;
        this.consumed = n;

        this.state = 3;
        return false;
      }
    }
    catch (Exception localException)
    {
    }return true;
  }

  private BrokerContentInfo parseContentInfo(byte[] paramArrayOfByte)
  {
    try {
      int n = readLength(paramArrayOfByte, this.position);

      if (n < 0) return null;

      byte[] arrayOfByte = new byte[n];
      System.arraycopy(paramArrayOfByte, this.position, arrayOfByte, 0, n);

      ServicePacket localDecoder = new ServicePacket();
      localDecoder.setEncoding("UTF-8");
      localDecoder.decode(arrayOfByte);

      BrokerContentInfo localBrokerContentInfo = new BrokerContentInfo();
      localBrokerContentInfo = (BrokerContentInfo)localDecoder.get(localBrokerContentInfo, "BrokerContentInfo");

      this.position += n;

      this.consumed += n;

      return localBrokerContentInfo;
    } catch (Exception localException) {
    }
    return null;
  }

  /**
   * The first line is the status line, and its second token is returned as the code: -1 if it is
   * not numeric, 200 for empty input, -2 on a malformed line or error. Set-Cookie and Set-QCookie
   * go to the parallel cookies vectors, which accumulate across calls. Lines with no name before a
   * colon are ignored.
   */
  private int parseHeaders(String paramString, HttpRequest paramHttpRequest)
  {
    if (paramString == null) return 200;
    try {
      paramString = paramString.trim(); 

      if (paramString.length() == 0) return 200;

      int n = -1;

      Vector localVector1 = null;
      Vector localVector2 = null;

      if (this.cookies == null) {
        this.cookies = new Vector[2];
        localVector1 = new Vector();
        localVector2 = new Vector();
      } else {
        localVector1 = this.cookies[0];
        localVector2 = this.cookies[1];
      }
      String[] arrayOfString = StringUtils.split(paramString, "\r\n");
      for (int i1 = 0; i1 < arrayOfString.length; i1++)
      {
        if (i1 == 0) { String[] arrayOfString2;
          if ((arrayOfString2 = StringUtils.split(arrayOfString[i1].toString(), " ")).length < 2)
            return -2;
          try {
            n = Integer.parseInt(arrayOfString2[1].trim());
          }
          catch (Exception localException2) {
          }
        } else { String str2;
          int i2; String str1;
          if ((i2 = (str2 = arrayOfString[i1].trim()).indexOf(58)) > 0) {
            str1 = str2.substring(0, i2).trim();
            String str3 = str2.substring(i2 + 1, str2.length()).trim();
            if ((!"Set-Cookie".equals(str1)) && (!"Set-QCookie".equals(str1)))
            {
              paramHttpRequest.setHeader(str1, str3);
            } else {
              localVector1.addElement(str1);
              localVector2.addElement(str3);
            }
          } }
      }
      this.cookies[0] = localVector1;
      this.cookies[1] = localVector2;
      return n;
    }
    catch (Exception localException1)
    {
    }return -2;
  }
}
