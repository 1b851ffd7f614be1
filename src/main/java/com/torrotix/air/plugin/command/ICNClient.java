package com.torrotix.air.plugin.command;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Drives the three admin REST calls in order: logon, then reload, then save. Each call builds and
 * closes its own HTTP client, and every form sends desktop "admin".
 */
public class ICNClient {
		
	// Private constants
	private static final String DESKTOP = "admin";
	/**
	 * These paths are joined to the base URL with a "/", so a base URL ending in "/" yields a
	 * double slash.
	 */
	private static final String SAVE_URL = "jaxrs/admin/configuration";
	private static final String LOAD_URL = "jaxrs/admin/loadPlugin";
	private static final String LOGON_URL = "jaxrs/logon";
	
	/**
	 * Logon to ICN with appropriate credentials.
	 * @return the security token, or null if the logon failed
	 * @throws JSONException 
	 */
	public String logon(String eUrl, String eUsername, String ePassword) throws JSONException {
		
		System.out.println("[INFO] Connecting to ICN as " + eUsername + "...");
		
		String res = null;
		
		// Create HTTP Client
		CloseableHttpClient httpclient =  HttpClientBuilder.create().build();
		
		// Create HTTP post
		HttpPost httpPost = new HttpPost(eUrl + "/" +  LOGON_URL);
		
		// Build multipart entity
		HttpEntity entity = MultipartEntityBuilder
		        .create()
		        .addTextBody("userid",eUsername)
		        .addTextBody("password",ePassword)
		        .addTextBody("desktop",DESKTOP)
		        .build();
		
		// Add entity to request
		httpPost.setEntity(entity);
		
		// Prepare result
		String json = null;
		
		// Any failure inside this block, network or JSON parsing, is only logged, and null is
		// returned. The HTTP status is not checked here; only the presence of security_token
		// decides the outcome.
		try {
		
			// Execute request
			HttpResponse response = httpclient.execute(httpPost);
			
			// Output status
			System.out.println("[DEBUG]" + response.getStatusLine());
			
			// Parse result
			json = EntityUtils.toString(response.getEntity());
			System.out.println("[INFO] Output from Server .... \n" + json);
			
			// Process result
			if (json == null) {
				System.out.println("[INFO] Empty response from the server while logging in.");
				return null;
			}
			
			// The prefix is stripped only when present; any other body is parsed as it is.
			if (json.startsWith("{}&&")){
				// Remove 4 first characters (protection for malicious usage)
				json = json.substring(4, json.length());
			}
			JSONObject jsonObj = new JSONObject(json);
			
			// With no token in the response, res stays null, so the caller stops before reload.
			if (!jsonObj.has("security_token")) {
				System.out.println("[ERROR] Exception while logging into ICN. Response was " + json);
			} else {
				//Get the token from the response
				res = (String) jsonObj.get("security_token");
				// An empty token is logged as KO but still returned, and the caller only checks
				// for null.
				if  (res == null || "".equals(res)) {
					System.out.println("[DEBUG] KO");
				} else {
					System.out.println("[DEBUG] OK");
				}
			}
		} catch (Exception e) {
			System.out.println("[ERROR] Login Error was: " + e);
		} finally {
			//close connection
			httpPost.releaseConnection();
			HttpClientUtils.closeQuietly(httpclient);
		}
		return res;
    }
	
	/**
	 * Reload plugin.
	 * @return the plugin description returned by the server, or null on failure
	 */
	public JSONObject reload(String eUrl, String security_token, String eFile) {
		
		System.out.println("[INFO] Reloading plugin " + eFile + "...");
		
		JSONObject res = null;
		
		// Create HTTP Client
		CloseableHttpClient httpclient =  HttpClientBuilder.create().build();
		
		// Create HTTP post
		HttpPost httpPost = new HttpPost(eUrl + "/" + LOAD_URL);
		
		// Build multipart entity
		HttpEntity entity = MultipartEntityBuilder
		        .create()
		        .addTextBody("fileName",eFile)
		        .addTextBody("desktop",DESKTOP)
		        .build();
		
		// Add entity to request
		httpPost.setEntity(entity);
		
		// Add HTTP header
		httpPost.addHeader("security_token", security_token);
		
		// Prepare result
		String json = null;
		
		// A non-200 status, a missing attribute or any exception all end in null, which makes the
		// caller skip save.
		try {
		
			// Execute request
			HttpResponse response = httpclient.execute(httpPost);
			
			// Output status
			System.out.println("[DEBUG]" + response.getStatusLine());
			
			// Parse result
			json = EntityUtils.toString(response.getEntity());
			System.out.println("[INFO] Output from Server .... \n" + json);
			
			// Process result
			if (response.getStatusLine().getStatusCode() != 200) {
				System.out.println("[DEBUG] KO");
				System.out.println("[DEBUG]" + LOAD_URL + " returned " + response.getStatusLine());
				return res;
			}
			if (json == null) {
				System.out.println("[INFO] Empty response from the server while reloading the plugin.");
				return null;
			}
			if (json.startsWith("{}&&")){
				// Remove 4 first characters (protection for malicious usage)
				json = json.substring(4, json.length());
			}
			res = new JSONObject(json);
			// Check that the required attributes are present
			if (res.has("name") && res.has("id") && res.has("version") && res.has("configClass")) {
				System.out.println("[DEBUG] OK");
				System.out.println("[DEBUG] Plug-in " + res.getString("name") + "(id: " + res.getString("id") + ") successfully reloaded.");
			} else {
				System.out.println("[ERROR] Response does not have correct attributes: " + json);
				System.out.println("[ERROR] It should contain the following attributes: name, id, version, configClass");
				res = null;
			}
		} catch (Exception e) {
			System.out.println("[ERROR] LoadPlugin error was: " + e);
		} finally {
			//close connection
			httpPost.releaseConnection();
			HttpClientUtils.closeQuietly(httpclient);
		}
		return res;
    }
	
	/**
	 * Save the plugin configuration.
	 * @return true if the configuration was saved
	 * @throws JSONException 
	 */
	public boolean save(String eUrl, String eFile, JSONObject loadResult, String security_token) throws JSONException {
		
		System.out.println("[INFO] Saving configuration...");
		
		boolean res = false;
		
		// Create HTTP Client
		CloseableHttpClient httpclient =  HttpClientBuilder.create().build();
		
		// Create HTTP post
		HttpPost httpPost = new HttpPost(eUrl + "/" + SAVE_URL);
		
		// Prepare json_post
		JSONObject json_post = new JSONObject();
		json_post.put("enabled", true);
		json_post.put("filename", eFile);
		// getString throws JSONException here, outside the try below, if loadResult lacks a key.
		// That exception reaches the caller instead of returning false.
		json_post.put("version", loadResult.getString("version"));
		json_post.put("dependencies", new JSONArray());
		json_post.put("name", loadResult.getString("name"));
		json_post.put("id", loadResult.getString("id"));
		json_post.put("configClass", loadResult.getString("configClass"));
		
		// Build multipart entity
		HttpEntity entity = MultipartEntityBuilder
		        .create()
		        .addTextBody("action", "update")
		        .addTextBody("id", loadResult.getString("id"))
		        .addTextBody("configuration", "PluginConfig")
		        .addTextBody("desktop",DESKTOP)
		        .addTextBody("json_post", json_post.toString())
		        .build();
		
		// Add entity to request
		httpPost.setEntity(entity);
		
		// Add HTTP header
		httpPost.addHeader("security_token", security_token);
		
		// Prepare result
		String json = null;
		
		// Success needs a 200 status and a parseable body containing a "messages" array.
		try {
		
			// Execute request
			HttpResponse response = httpclient.execute(httpPost);
			
			// Output status
			System.out.println("[DEBUG]" + response.getStatusLine());
			
			// Parse result
			json = EntityUtils.toString(response.getEntity());
			System.out.println("[INFO] Output from Server .... \n" + json);
			
			// Process result
			if (response.getStatusLine().getStatusCode() != 200) {
				System.out.println("[ERROR]" + SAVE_URL + " returned " + response.getStatusLine());
				return res;
			}
			if (json == null) {
				System.out.println("[ERROR] Empty response from the server while saving the configuration.");
				return false;
			}
			
			if (json.startsWith("{}&&")){
				// Remove 4 first characters (protection for malicious usage)
				json = json.substring(4, json.length());
			}
			JSONObject jsonObj = new JSONObject(json);
			System.out.println("[DEBUG] JSON conversion OK");
			// A missing "messages" array throws, which is caught below, so res stays false.
			JSONArray messages = jsonObj.getJSONArray("messages");
			System.out.println("[DEBUG] Returned message is:");
			for(int i = 0; i < messages.length(); ++i) {
				System.out.println("[DEBUG] " + messages.getJSONObject(i).getString("text"));
			}
			// Reached only after every message has been printed; a message without "text" also
			// lands in the catch.
			res = true;
		} catch (Exception e) {
			System.out.println("[ERROR] configuration Error was: " + e);
		} finally {
			//close connection
			httpPost.releaseConnection();
			HttpClientUtils.closeQuietly(httpclient);
		}
		return res;		
    }
	
}
