/*
 * Each broadcast opens the device database and, if an access token is saved, fetches the
 * lost-and-found device list from the server one page at a time. Every page is fetched in an
 * AsyncTask, and onPostExecute parses it, stores or removes devices through getLostFoundDevices,
 * then queues the next page. Paging stops when a page comes back empty, unreadable or with a
 * status other than 200.
 */
package com.ixritro.gecko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.callera.util.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LostFoundReceiver extends BroadcastReceiver {

	/**
	 * Reassigned and opened on every broadcast; getLostFoundDevices uses it later on the UI thread
	 * from onPostExecute.
	 */
	private static BLEDeviceDataSource mBLEDeviceDataSource;
	private static SharedPreferences.Editor edit;
	private String uri = null;
	/**
	 * Next page to request: raised after each status-200 page and set back to 1 when a page holds
	 * no entries.
	 */
	private int page =1;
	private static SharedPreferences preferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		preferences =  PreferenceManager.getDefaultSharedPreferences(context);
		edit = preferences.edit();

		mBLEDeviceDataSource = BLEDeviceDataSource.getInstance(context.getApplicationContext());
		try {

			// A failed open is only logged, and the fetch still goes ahead.
			mBLEDeviceDataSource.open();
		} catch (SQLException e) {
			LogUtils.d("connovate", "Unable to open database");

		}

		String token = preferences.getString("accessToken", null);
		if (token != null) {

			// With token "t" this appends suppress_response_codes=0&page=1&size=100&api_key=t to
			// the base address; later pages ask for size 10.
			uri = ServerApi.DEVICE_LOST_FOUND+"suppress_response_codes=0"+"&"+"page="+page+"&"+"size=100"+"&"+"api_key="+token;
		if (uri !=null) {

				MyAsyncTask task = new MyAsyncTask();
				task.execute(new String[] { uri });
			}
		}

	}
	private class MyAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {

			// All given addresses add to one string, and a failed request leaves what was read so
			// far, often "".
			String responseString = "";
			for (String eachUri : uri) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(eachUri);

				try {
					HttpResponse response = client.execute(httpGet);

					InputStream inputStream = null;
					inputStream = response.getEntity().getContent();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					String bufferedStrChunk = null;
					// Lines are joined with no separator, so the JSON text stays whole.
					while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
						responseString += bufferedStrChunk;

					}
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				client.getConnectionManager().shutdown();

			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			JSONObject obj;
			JSONArray lostdataArray;
			int statusCode;
LogUtils.d("connovate", "LostFoundReceiver :- onpostExe "+result);
		String token =	preferences.getString("accessToken", null);
			// A null or empty result ends the chain without resetting page.
			if (result !=null && !result.isEmpty()) {

				try {
					obj = new JSONObject(result);

					// A missing "status" throws JSONException, which is caught below and also ends
					// paging.
					statusCode = obj.getInt("status");

					if (statusCode == 200) {

						getLostFoundDevices(result);

						String lostdataStr = obj.getString("data");
						lostdataArray = new JSONArray(lostdataStr);

						// For example, after a full page 1 the page becomes 2 and page 2 is
						// requested next.
						page++;

						if (lostdataArray.length() != 0) {

							if (token !=null) {

								uri =ServerApi.DEVICE_LOST_FOUND+"suppress_response_codes=0"+"&"+"page="+page+"&"+"size=10"+"&"+"api_key="+token;
								if (uri !=null) {
									MyAsyncTask task = new MyAsyncTask();
									task.execute(new String[] { uri });
								}
							}

						} else {

							page =1;

						}
					}

				} catch (JSONException e) {

					e.printStackTrace();
				}	

			}
		}
	}
	private void getLostFoundDevices(String lostdata) {

		// get device from JSONobject 
		JSONObject jobj;
		// One shared instance is refilled for every "lost" record before each addLostDevice call.
		DeviceLostFound deviceLost =  DeviceLostFound.getInstance();
		try {
			JSONObject mainObj =	new JSONObject(lostdata);
			String data =	mainObj.getString("data");
			JSONArray data_array =new  JSONArray(data);
			if (data_array.length() > 0) { 
				for (int j =0;j<data_array.length();j++) { 

					jobj =data_array.getJSONObject(j);

					// Records whose coordinates read as the text "null" are skipped, whatever
					// their status.
					if (!jobj.getString("lost_lattitude").equals("null") && !jobj.getString("lost_longitude").equals("null")) { 

						if (jobj.getString("status").equals("lost")) { 

							deviceLost.setDeviceId(jobj.getString("registration_id"));
							deviceLost.setLostLatitude(jobj.getDouble("lost_lattitude"));
							deviceLost.setLostLongitutde(jobj.getDouble("lost_longitude"));
							deviceLost.setLostDate(jobj.getString("lost_on"));
							mBLEDeviceDataSource.addLostDevice(deviceLost);


						}
						else {
							if (jobj.getString("status").equals("found")) {
								// A "found" record removes the device only if it is already in the
								// lost list.
								if (mBLEDeviceDataSource.checkDevicePresentInLostDeviceList(jobj.getString("registration_id"))) { 
									mBLEDeviceDataSource.deleteFoundDevice(jobj.getString("registration_id"));
								}
							}
						}
					}



				}
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}
}
