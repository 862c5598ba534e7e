/*
 * Sends a multipart/form-data POST whose parts come from two maps a subclass supplies. getBody
 * writes one text part per getParams entry, then one file part per getByteData entry, each opened
 * by the boundary line, and ends with the closing boundary. getBodyContentType sends the same
 * boundary so the server can split the parts. The response is not parsed: the whole
 * NetworkResponse goes to the listener.
 */
package au.com.pelnovex.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/*
 * A POST of multipart/form-data: getParams() are sent as text parts and getByteData() as file
 * parts. The raw response is handed to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * Fixed for the life of the request, so getBody and getBodyContentType always agree on it;
     * requests built in different milliseconds get different boundaries.
     */
    private final String boundary = "pelnovex-" + System.currentTimeMillis();

    private final Response.Listener<NetworkResponse> mListener;
    private final Map<String, String> mHeaders;

    public VolleyMultipartRequest(String url, Map<String, String> headers,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.mListener = listener;
        this.mHeaders = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Given headers replace Volley's defaults entirely rather than being added to them; null
        // falls back to the defaults.
        return (mHeaders != null) ? mHeaders : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // text parts
            Map<String, String> params = getParams();
            // Volley's own getParams returns null, so text parts appear only when a subclass
            // overrides it; parts follow the map's iteration order.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    buildTextPart(dos, entry.getKey(), entry.getValue());
                }
            }

            // file parts
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    buildDataPart(dos, entry.getKey(), entry.getValue());
                }
            }

            // close the multipart body
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            // Example for one field a=1 and boundary B: "--B", the two header lines, a blank line,
            // "1", then "--B--", each line ended by CRLF.
            dos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only reached when a write throws; the caller gets null instead of the partial bytes.
        return null;
    }

    /*
     * The file parts, by form field name. None unless a subclass gives them.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Status, headers and data are passed on untouched; only the cache entry is derived from
        // the headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // With no listener the response is dropped.
        if (mListener != null) mListener.onResponse(response);
    }

    /**
     * Header lines go through writeBytes, which writes the low byte of each char, while the value
     * is encoded with getParamsEncoding; a null value is sent as an empty part.
     */
    private void buildTextPart(DataOutputStream dos, String name, String value) throws IOException {
        dos.writeBytes(twoHyphens + boundary + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + lineEnd);
        dos.writeBytes("Content-Type: text/plain; charset=" + getParamsEncoding() + lineEnd);
        dos.writeBytes(lineEnd);
        dos.write((value == null ? "" : value).getBytes(getParamsEncoding()));
        dos.writeBytes(lineEnd);
    }

    /**
     * The Content-Type line is left out when the type is null or blank, and null content gives a
     * part with no bytes; the file name is quoted exactly as given.
     */
    private void buildDataPart(DataOutputStream dos, String name, DataPart dataFile) throws IOException {
        dos.writeBytes(twoHyphens + boundary + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + dataFile.getFileName() + "\"" + lineEnd);
        if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
            dos.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
        }
        dos.writeBytes(lineEnd);
        if (dataFile.getContent() != null)
            dos.write(dataFile.getContent());
        // This CRLF ends the content so the next boundary starts on its own line.
        dos.writeBytes(lineEnd);
    }

    /*
     * One file part: its file name, bytes and MIME type (e.g. "image/png").
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            // The array is stored and returned as the same reference, so later changes to it by
            // the caller show up in the body.
            this.content = content;
            this.type = type;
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
