/*
 * Builds a multipart/form-data body in memory and delivers the server's raw answer. Volley calls
 * getBodyContentType() and getBody(), and both use the same boundary field, so the header and the
 * delimiters in the body always match. getBody() writes every text part from getParams() first,
 * then every file part from getByteData(), then the closing delimiter. parseNetworkResponse()
 * wraps the response unchanged, and deliverResponse() hands it to the listener given to the
 * constructor.
 */
package com.calririo.calririo.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data request: the text fields come from getParams() and the file parts from
 * getByteData(). The raw response is delivered, so the listener reads response.data itself.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
  private static final String LINE_END = "\r\n";
  private static final String TWO_HYPHENS = "--";
  /**
   * The boundary is fixed once for each request, so every delimiter line in one body uses it; with
   * "calririo123" as the boundary, parts open with "--calririo123" and the body ends with
   * "--calririo123--".
   */
  private final String boundary = "calririo" + System.currentTimeMillis();

  private final Response.Listener<NetworkResponse> mListener;

  public VolleyMultipartRequest(int method, String url,
                                Response.Listener<NetworkResponse> listener,
                                Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    mListener = listener;
  }

  @Override
  public String getBodyContentType() {
    // This has to name the same boundary that getBody() writes, or the server cannot split the
    // parts.
    return "multipart/form-data;boundary=" + boundary;
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      Map<String, String> params = getParams();
      // Volley's default getParams() gives null, so a request with no override sends only file
      // parts.
      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          write(bos, TWO_HYPHENS + boundary + LINE_END);
          write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
          write(bos, LINE_END);
          write(bos, entry.getValue() + LINE_END);
        }
      }

      Map<String, DataPart> data = getByteData();
      if (data != null) {
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
          DataPart part = entry.getValue();
          write(bos, TWO_HYPHENS + boundary + LINE_END);
          write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey()
              + "\"; filename=\"" + part.getFileName() + "\"" + LINE_END);
          // A part whose type is null gets no Content-Type line; its blank line and bytes are
          // still written.
          if (part.getType() != null) {
            write(bos, "Content-Type: " + part.getType() + LINE_END);
          }
          write(bos, LINE_END);
          // The file bytes go in as they are, with no encoding, and a CRLF closes the part before
          // the next delimiter.
          bos.write(part.getContent());
          write(bos, LINE_END);
        }
      }

      // The extra two hyphens after the boundary mark the end of the body.
      write(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // If writing fails, whatever was written so far is still returned as the body.
    return bos.toByteArray();
  }

  /**
   * The file parts, keyed by form field name. Subclasses override it; none by default.
   */
  protected Map<String, DataPart> getByteData() throws AuthFailureError {
    return null;
  }

  @Override
  protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
    // No parsing happens here; the body stays in response.data, and the cache entry comes from the
    // response headers.
    return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  protected void deliverResponse(NetworkResponse response) {
    mListener.onResponse(response);
  }

  private static void write(ByteArrayOutputStream bos, String text) throws IOException {
    // Every header line and text value is encoded as UTF-8.
    bos.write(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * One file part: its file name, its bytes and its content type (null sends none).
   */
  public static class DataPart {
    private String fileName;
    private byte[] content;
    private String type;

    public DataPart(String name, byte[] data, String mimeType) {
      fileName = name;
      content = data;
      type = mimeType;
    }

    public String getFileName() {
      return fileName;
    }

    public byte[] getContent() {
      return content;
    }

    public String getType() {
      return type;
    }
  }
}
