/*
 * Blocking HTTP helpers over HttpURLConnection that return a response body as a String. I/O
 * failures are caught and end in a null return, despite the throws clauses; the variants differ in
 * whether they write a JSON body, send a custom Authorization header, or accept only status 200
 * and 201. Because they block the calling thread, Android requires them to run off the main
 * thread.
 */
package stn.akj.app.sama.webservices;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UtilClass
{
	private static final String TAG = "UtilClass";

	/**
	 * Writes params as a UTF-8 JSON body with the given method and returns the body with its line
	 * breaks removed. An error status also yields null, because getInputStream throws for 4xx and
	 * 5xx responses; so does a null params, which makes write throw.
	 */
	public static String sendAndRetrievData(String urlm, String method, String params) throws IOException
	{
		Log.e("params:- ", params + "");
		Log.e("URL:- ", urlm + "");
		String response = null;
		InputStream in = null;
		HttpURLConnection httpsConnection = null;
		try
		{
			URL url = new URL(urlm);
			httpsConnection = (HttpURLConnection) url.openConnection();
			httpsConnection.setRequestMethod(method);
			// Connecting may take up to 120000 ms (two minutes); each read may wait up to 60000 ms
			// (one minute).
			httpsConnection.setConnectTimeout(1000 * 120);
			httpsConnection.setReadTimeout(1000 * 60);
			httpsConnection.setDoOutput(true);
			httpsConnection.setDoInput(true);
			httpsConnection.setRequestProperty("Content-Type", "application/json");
			httpsConnection.setRequestProperty("Content-Language", "en-US");
			httpsConnection.setUseCaches(false);
			BufferedWriter wr = new BufferedWriter(
					new OutputStreamWriter(
							httpsConnection.getOutputStream(), "UTF-8"));
			wr.write(params);
			wr.flush();
			// Closing the writer completes the request body before the response is read.
			wr.close();
			httpsConnection.connect();
			in = new BufferedInputStream(httpsConnection.getInputStream());
			response = getStringFromInputStream(in);
			Log.d("Response_string", "response:- " + response);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			if (httpsConnection != null)
			{
				httpsConnection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Sends no body and a fixed Clear-scheme Authorization header. Only a 20-second connect
	 * timeout is set, so reads wait as long as the connection default allows.
	 */
	public static String sendAndRetrievDatas3(String urlm, String method) throws IOException {

		Log.d("URL:-", urlm + "");

		String response = null;
		InputStream in = null;

		HttpURLConnection urlConnection = null;

		try {

			URL url = new URL(urlm);

			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setRequestMethod(method);

			urlConnection.setRequestProperty("Authorization", "Clear" + " " + "guest:guest");

			urlConnection.setConnectTimeout(1000 * 20);

			// getContent() opens the connection and fetches the response, so the header fields
			// logged next are already present.
			urlConnection.getContent();
			Log.d(" Header Field Code: ", "UtilClass" + urlConnection.getHeaderFields());
			Log.d(" Header Field Code: ",""+TAG+ urlConnection.getHeaderFields());

			urlConnection.connect();
			Log.d(" response Code: ", "UtilClass"+" response Code: " + urlConnection.getResponseCode());

			in = new BufferedInputStream(urlConnection.getInputStream());

			response = getStringFromInputStream(in);

			Log.d(" response: ", "UtilClass" + response);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return response;

	}

	//http GET
	public static String sendAndRetrievDatas3A(String next, String method) throws IOException {
		HttpURLConnection c = null;
		try {
			URL u = new URL(next);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-length", "0");
			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
			c.setConnectTimeout(20000);
			c.setReadTimeout(20000);
			c.connect();
			// Only 200 and 201 bodies are returned; any other status falls out of the switch to
			// the null at the end. Unlike the other helpers, each line keeps a trailing newline,
			// so a body of lines "a" and "b" comes back as "a\nb\n".
			int status = c.getResponseCode();
			switch (status) {
				case 200:
				case 201:
					BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					return sb.toString();
			}

		} catch (MalformedURLException ex) {
			// Only these two exception types are caught; a runtime exception still reaches the
			// caller.
			Logger.getLogger("UtilClass").log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger("UtilClass").log(Level.SEVERE, null, ex);
		} finally {
			if (c != null) {
				try {
					c.disconnect();
				} catch (Exception ex) {
					Logger.getLogger("UtilClass").log(Level.SEVERE, null, ex);
				}
			}
		}
		return null;
	}


	/**
	 * Builds the header as "Clear " followed by username, a colon and password, and sends no
	 * request body; like the overload above, it returns null on any exception.
	 */
	public static String sendAndRetrievData(String urlm, String method, String params, String username, String password) throws IOException {
		Log.d("params:- ", params + "");
		Log.d("URL:-", urlm + "");
		String response = null;
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlm);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod(method);
			urlConnection.setRequestProperty("Authorization", "Clear" + " " + username + ":" + password);
			urlConnection.getContent();
			Log.d("response Code: ", urlConnection.getResponseCode() + "");
			in = new BufferedInputStream(urlConnection.getInputStream());
			response = getStringFromInputStream(in);
			Log.d("response:-", response);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Joins lines with no separator, so "a\nb" becomes "ab", reading through a 1000-character
	 * buffer. On an IOException it returns whatever was read so far, so the result is never null.
	 * Closing the reader also closes is.
	 */
	private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is), 1000);
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
