/*
 * Sends an email, or an email plus PIN, as request parameters to a server endpoint on a background
 * thread and reports the reply to a ServerResponseDelegate. Each static entry point builds a fresh
 * instance, sets its URL, method and credentials, then starts the inner AsyncTask. doInBackground
 * stores the raw reply in a field, and onPostExecute, back on the UI thread, passes it to
 * parseResponse, which calls exactly one listener method. The reply is read as flat key=value text
 * rather than nested JSON.
 */
package com.obberex.digitalid.webServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class URLDataRequest {

	private ServerResponseDelegate listener;
	private Context context;

	JSONParser jParser = new JSONParser();
	private String url_data = "";
	private String json_array_tag = "";
	private String http_request_type = "";

	private String email = null;
	private String pin = null;

	ArrayList<HashMap<String, String>> productsList;
	Object[] jsonArray;

	public URLDataRequest(ServerResponseDelegate listener, Context context) {
		this.listener = listener;
		this.context = context;

		productsList = new ArrayList<HashMap<String, String>>();
	}

	public static void sendEmailToServer(String email,
			ServerResponseDelegate listener, Context context) {

		URLDataRequest request = new URLDataRequest(listener, context);
		// The server base comes from the "digitalid.server" system property, falling back to a
		// built-in default when that property is unset.
		request.url_data = System.getProperty("digitalid.server",
				"https://admin.service.example") + "/201204/json/a9677/digitalid";
		request.json_array_tag = "";
		request.http_request_type = "GET";
		request.email = email;
		// A null pin makes doInBackground send only the email parameter.
		request.pin = null;
		request.new ServerRequestTask().execute();
	}

	public static void sendPinToServer(String email, String pin,
			ServerResponseDelegate listener, Context context) {

		URLDataRequest request = new URLDataRequest(listener, context);
		request.url_data = System.getProperty("digitalid.server",
				"https://admin.service.example") + "/201204/json/a9677/pinconfirm";
		request.json_array_tag = "";
		request.http_request_type = "GET";
		request.email = email;
		// A non-null pin adds a "pin" parameter, and the reply is then expected to carry the
		// sNumber fields.
		request.pin = pin;
		request.new ServerRequestTask().execute();
	}

	class ServerRequestTask extends AsyncTask<String, String, String> {

		/**
		 * Raw reply text, written on the worker thread and read in onPostExecute; it stays null
		 * when the request throws, which onPostExecute reports as a connection failure.
		 */
		String json = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				if (pin == null) {
					params.add(new BasicNameValuePair("email", email));
				} else {
					params.add(new BasicNameValuePair("email", email));
					params.add(new BasicNameValuePair("pin", pin));
				}

				json = jParser.makeHttpRequest(url_data, http_request_type,
						params);
				Log.d("All Products: ", json);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The reply travels through the json field rather than this return value, so
			// onPostExecute ignores its argument.
			return null;
		}

		protected void onPostExecute(String result) {

			if (json != null) {

				parseResponse();

			} else {

				listener.connectionFailed("Something went wrong. Please check your internet connection and try again.");
			}

		}

		public void parseResponse() {

			if (json != null) {

				HashMap<String, String> jsoMap = convert(json);

				// "result" is checked before "sNumber" and "message", so a reply holding it is
				// always treated as the email step: "{result=1}" gives connectionSuccessEmail, and
				// any other value forwards the message, which is null if absent.
				if (jsoMap.containsKey("result")) {

					if (jsoMap.get("result").equals("1")) {

						listener.connectionSuccessEmail();

					} else {

						listener.connectionFailed(jsoMap.get("message"));

					}

				} else if (jsoMap.containsKey("sNumber")) {

					// photoUri is optional and is passed as null when missing; a missing name or
					// orgId also arrives as null from get.
					if (jsoMap.containsKey("photoUri")) {

						listener.connectionSuccessPin(jsoMap.get("name"),
								jsoMap.get("orgId"), jsoMap.get("sNumber"),
								jsoMap.get("photoUri"));

					} else {

						listener.connectionSuccessPin(jsoMap.get("name"),
								jsoMap.get("orgId"), jsoMap.get("sNumber"),
								null);

					}

				} else if (jsoMap.containsKey("message")) {

					// The server's invalid-email text is replaced by a school-specific hint, and
					// any other message is passed through unchanged.
					if (jsoMap.get("message").equals("Email address is not valid")) {
						listener.connectionFailed("Check that you entered a valid school email address");
					} else {
						listener.connectionFailed(jsoMap.get("message"));
					}
				} else {

					listener.connectionFailed("Something went wrong. Please try again.");

				}

			} else {

				listener.connectionFailed("Something went wrong. Please try again.");

			}

		}

		// Parses a "{key=value, key=value}" style response into a map
		private HashMap<String, String> convert(String objString) {
            // All braces are stripped and the text is split at every comma, so "{result=0,
            // message=Bad}" yields result→"0" and message→"Bad".
            String[] keyValuePairs = 
                objString.replace("{", "").replace("}", "").trim().
                    split(",");
            HashMap<String,String> map = new HashMap();               

            for(int i=0; i < keyValuePairs.length; i++) {

                // The limit of 2 keeps any further '=' inside the value, and a fragment with no
                // '=' is skipped.
                String[] tuple = keyValuePairs[i].split("=",2);
                if( tuple.length == 2 ) {

                    // add each 'pair' to the HashMap
                    map.put(tuple[0].trim(), tuple[1].trim());
                }
            }
            return(map);
        }
		
		public void savePreferencesBool(String key, Boolean value) {
			SharedPreferences settings = context.getSharedPreferences(
					"homesettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

}
