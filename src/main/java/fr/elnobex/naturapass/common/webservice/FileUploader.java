package fr.elnobex.naturapass.common.webservice;

import android.util.Log;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP requests to a web server.
 * 
 */
public class FileUploader {
	public static final String POST_METHOD = "POST";
	public static final String PUT_METHOD = "PUT";
	private static final int TIME_OUT = 360000; // 6 min
	private final String boundary;
	private static final String LINE_FEED = "\r\n";
	private HttpURLConnection httpConn;
	private OutputStream outputStream;
	private PrintWriter writer;

	/**
	 * This constructor initializes a new HTTP request with content type is set to multipart/form-data
	 * 
	 * @param requestURL
	 * @throws IOException
	 */
	public FileUploader(String requestURL, String charset, String method) throws IOException {
		// creates a unique boundary based on time stamp
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Sends the stored session as a PHPSESSID cookie so the upload is tied to the logged-in
		// user.
		httpConn.setRequestProperty("Cookie", "PHPSESSID=" + PreferenceManager.getSessionID(NaturapassApplication.getContext()));
		httpConn.setRequestProperty("Connection", "Keep-Alive");
		httpConn.setRequestMethod(method);

		// Timeouts are in milliseconds: 360000 ms is 6 minutes for both connecting and reading.
		httpConn.setConnectTimeout(TIME_OUT);
		httpConn.setConnectTimeout(TIME_OUT);
		httpConn.setReadTimeout(TIME_OUT);

		// Opening the output stream here fixes the request line and headers, so every
		// setRequestProperty call must come before it.
		outputStream = httpConn.getOutputStream();
		// Autoflush PrintWriter over the same stream that addFilePart writes raw bytes to; text is
		// flushed before and after each binary write so the two never interleave out of order.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	/**
	 * Adds a form field to the request
	 * 
	 * @param name field name
	 * @param value field value
	 */
	public void addFormField(String name, String value) {
		// Each part opens with "--" plus the boundary, then its headers, a blank line and the
		// value.
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"");
		writer.append(LINE_FEED).append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Adds a upload file section to the request
	 * 
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"");
		// Ends the part headers; the file bytes go straight to outputStream, bypassing the charset
		// writer so binary content is not re-encoded.
		writer.append(LINE_FEED).append(LINE_FEED);// open the ampty line
		writer.flush();

		// Copies in 4096-byte chunks; an empty file yields an empty part body.
		FileInputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		while ((bytesRead = inputStream.read(buffer)) != -1)
			outputStream.write(buffer, 0, bytesRead);
		outputStream.flush();
		inputStream.close();

		writer.append(LINE_FEED); // close the ampty line
		writer.flush();
	}

	/**
	 * Adds a header field to the request.
	 * 
	 * @param name - name of the header field
	 * @param value - value of the header field
	 */
	public void addHeaderField(String name, String value) {
		// Writes a raw header line into the body at the current position, so it only lands inside
		// a part if called between that part's header and its content.
		writer.append(name + ": " + value).append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Completes the request and receives response from the server.
	 * 
	 * @return the response code and the response body
	 * @throws IOException
	 */
	public WebResponse connect() throws IOException {
		StringBuffer builder = new StringBuffer();

		// The closing delimiter is "--" plus the boundary plus "--"; closing the writer also
		// closes the connection output, so no part can be added after connect.
		writer.append(LINE_FEED).flush();
		writer.append("--" + boundary + "--").append(LINE_FEED);
		writer.close();

		// checks server's status code first
		int responseCode = 0;
		InputStream inputStream = null;
		String response = null;
		try {

			responseCode = httpConn.getResponseCode();

			// The body is read whatever the status, from the error stream for 400 and above.
			inputStream = new BufferedInputStream(responseCode < 400 ? httpConn.getInputStream() : httpConn.getErrorStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;

			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			response = builder.toString();
			httpConn.disconnect();
		}
		catch (Exception e) {
			Log.i(this.getClass().getName(), "Error reading InputStream");
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException e) {
					Log.i(this.getClass().getName(), "Error closing InputStream");
				}
			}
		}

		return parseData(responseCode, response);
	}

	/**
	 * Normalises status codes: 201, 202 and 204 become 200; 500 becomes 400 with a localised
	 * message; unlisted codes become 400.
	 */
	private WebResponse parseData(int responseCode, String responseString) throws IOException {
		WebResponse data = new WebResponse();

		switch (responseCode) {
		case HttpURLConnection.HTTP_CREATED:
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_ACCEPTED:
			data.code = HttpURLConnection.HTTP_OK;
			data.content = responseString;
			break;
		case HttpURLConnection.HTTP_PARTIAL:

			data.code = HttpURLConnection.HTTP_PARTIAL;
			data.content = responseString;

			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			data.code = HttpURLConnection.HTTP_FORBIDDEN;
			data.content = responseString;
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
			data.code = HttpURLConnection.HTTP_NOT_FOUND;
			data.content = responseString;
			break;

		case HttpURLConnection.HTTP_INTERNAL_ERROR:

			data.code = HttpURLConnection.HTTP_BAD_REQUEST;
			data.content = NaturapassApplication.getContext().getString(R.string.internal_server_error);

			break;

		case HttpURLConnection.HTTP_NO_CONTENT:

			data.code = HttpURLConnection.HTTP_OK;
			data.content = responseString;

			break;

		case HttpURLConnection.HTTP_UNAUTHORIZED:

			data.code = HttpURLConnection.HTTP_UNAUTHORIZED;
			data.content = responseString;

			break;

		case HttpURLConnection.HTTP_UNAVAILABLE:

			data.code = HttpURLConnection.HTTP_UNAVAILABLE;
			data.content = responseString;

			break;

		default:
			data.code = HttpURLConnection.HTTP_BAD_REQUEST;
			data.content = responseString;

			break;
		}

		Logger.i(this.getClass().getName(), "Response Code:" + responseCode + ", Response body:" + data.content);

		return data;
	}
}
