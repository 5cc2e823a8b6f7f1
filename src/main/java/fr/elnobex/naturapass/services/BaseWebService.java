/*
 * Builds each address from the configured server and opens an HttpURLConnection with the instance
 * timeout. It adds the cookie and a JSON body when asked, reads the whole answer as UTF-8, and
 * maps its status in answer. Uploads go through FileUploader instead, fed from a plain map. Any
 * IOException on either path becomes the unreachable answer, and the server address is read again
 * on every call.
 */
package fr.elnobex.naturapass.services;

import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.webservice.FileUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Client of the app's web API. Paths are relative to the server address (system property
 * naturapass.server, else the server_url resource); the stored session travels as the PHPSESSID
 * cookie, the WithoutSession forms send none. Every call answers a WebResponse with the code
 * normalised as FileUploader does; a refused or timed-out connection answers 400 with the
 * network_timeout text instead of throwing.
 */
public class BaseWebService {

    private static final int DEFAULT_TIMEOUT = 30; // seconds
    /**
     * Built once when the class loads; getInstance(int) returns a fresh instance on every call
     * instead.
     */
    private static final BaseWebService instance = new BaseWebService(DEFAULT_TIMEOUT);

    private final int timeout;

    private BaseWebService(int timeoutSeconds) {
        // Milliseconds for both connect and read: 30 gives 30000. Past 2147483 seconds the product
        // overflows int.
        timeout = timeoutSeconds * 1000;
    }

    public static BaseWebService getInstance() {
        return instance;
    }

    public static BaseWebService getInstance(int timeoutSeconds) {
        return new BaseWebService(timeoutSeconds);
    }

    private static String setting(String property, int resId) {
        // A null or empty property falls back to the resource string, so an empty value cannot
        // blank the address.
        String value = System.getProperty(property);
        return TextUtils.isEmpty(value) ? NaturapassApplication.getContext().getString(resId) : value;
    }

    private static String getServerUrl() {
        return setting("naturapass.server", R.string.server_url);
    }

    /**
     * Scheme, host and port of the server, without a trailing slash: image paths ("/uploads/...")
     * are appended to it.
     */
    public static String getBaseImageUrl() {
        Uri server = Uri.parse(getServerUrl());
        // Path and query of the configured address are dropped; a port is kept, since the encoded
        // authority includes it.
        return server.getScheme() + "://" + server.getEncodedAuthority();
    }

    public static String getBaseChatUrl() {
        return setting("naturapass.chat", R.string.chat_url);
    }

    private static String url(String path) {
        String server = getServerUrl();
        // Only one trailing slash is trimmed, and one slash is added unless path starts with one:
        // a server ending in /api/ plus v1/messages gives .../api/v1/messages.
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        return server + (path.startsWith("/") ? "" : "/") + path;
    }

    public WebResponse get(String path) throws IOException {
        return request("GET", url(path), null, true);
    }

    public WebResponse getWithoutSession(String path) {
        return request("GET", url(path), null, false);
    }

    public WebResponse post(String path, String json) {
        return request("POST", url(path), json, true);
    }

    public WebResponse postWithoutSession(String path, String json) {
        return request("POST", url(path), json, false);
    }

    public WebResponse put(String path, String json) {
        return request("PUT", url(path), json, true);
    }

    public WebResponse putWithoutSession(String path, String json) {
        return request("PUT", url(path), json, false);
    }

    public WebResponse delete(String path) {
        return request("DELETE", url(path), null, true);
    }

    /**
     * GET of an outside service by its full URL, without session, at otherServerUrl.
     */
    public WebResponse getOtherServer(String fullUrl) {
        return request("GET", otherServerUrl(fullUrl), null, false);
    }

    /**
     * The full URL of an outside service; when naturapass.server is set, its scheme and host are
     * replaced by that server's, so no run reaches an outside host.
     */
    public static String otherServerUrl(String fullUrl) {
        if (!TextUtils.isEmpty(System.getProperty("naturapass.server"))) {
            Uri uri = Uri.parse(fullUrl);
            // Keeps the outside URL's encoded path and query on the configured server's scheme and
            // authority; any fragment is dropped.
            fullUrl = getBaseImageUrl() + uri.getEncodedPath()
                    + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        }
        return fullUrl;
    }

    /**
     * Multipart POST through FileUploader: a value "name--/path/to/file" naming an existing file
     * is sent as that file, every other entry as a form field.
     */
    public WebResponse postFile(String path, Map<String, String> params) {
        try {
            FileUploader uploader = new FileUploader(url(path), "UTF-8", FileUploader.POST_METHOD);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty form field.
                String value = entry.getValue() == null ? "" : entry.getValue();
                // The split is at the first "--": for a.jpg--/x/a.jpg, /x/a.jpg is tried as a
                // file; if it is not a regular file the whole text goes as a field.
                int separator = value.indexOf("--");
                File file = separator < 0 ? null : new File(value.substring(separator + 2));
                if (file != null && file.isFile()) uploader.addFilePart(entry.getKey(), file);
                else uploader.addFormField(entry.getKey(), value);
            }
            // An IOException thrown while building parts or sending is caught below, like in the
            // JSON requests.
            return uploader.connect();
        } catch (IOException e) {
            return unreachable(e);
        }
    }

    /**
     * Same upload as postFile; FileUploader sends whatever session is stored, which is none before
     * sign-up, the only place this form is used.
     */
    public WebResponse postFileWithoutSession(String path, Map<String, String> params) {
        return postFile(path, params);
    }

    private WebResponse request(String method, String address, String body, boolean withSession) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            // The session id is read from preferences on every request, so a new login applies
            // without a new instance.
            if (withSession)
                connection.setRequestProperty("Cookie", "PHPSESSID=" + PreferenceManager.getSessionID(NaturapassApplication.getContext()));
            // Only a non-null body turns on output; get and delete pass null and send nothing.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above come from the error stream, which may be null; read turns
            // that into an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return answer(code, read(in));
        } catch (IOException e) {
            return unreachable(e);
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096 bytes at a time until end of stream, then decodes the whole as UTF-8, so a
        // multi-byte character split across reads stays intact.
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }

    private static WebResponse answer(int code, String content) {
        WebResponse response = new WebResponse();
        response.content = content;
        // Example: 201 or 204 become 200; 401 stays 401; 500 becomes 400 with the
        // internal_server_error text in place of the body; 302 or 409 become 400 with the body
        // kept.
        switch (code) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
            case HttpURLConnection.HTTP_NO_CONTENT:
                response.code = HttpURLConnection.HTTP_OK;
                break;
            case HttpURLConnection.HTTP_PARTIAL:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_UNAVAILABLE:
                response.code = code;
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                response.code = HttpURLConnection.HTTP_BAD_REQUEST;
                response.content = NaturapassApplication.getContext().getString(R.string.internal_server_error);
                break;
            default:
                response.code = HttpURLConnection.HTTP_BAD_REQUEST;
                break;
        }
        // The code as received is logged, not the mapped one, with the final content.
        Logger.i(BaseWebService.class.getName(), "Response Code:" + code + ", Response body:" + response.content);
        return response;
    }

    private static WebResponse unreachable(IOException e) {
        Logger.e(BaseWebService.class.getName(), "request failed", e);
        WebResponse response = new WebResponse();
        // Every IOException, including an unknown host or a malformed address, gets 400 and the
        // network_timeout text, so it differs from a server 400 only by its content.
        response.code = HttpURLConnection.HTTP_BAD_REQUEST;
        response.content = NaturapassApplication.getContext().getString(R.string.network_timeout);
        return response;
    }
}
