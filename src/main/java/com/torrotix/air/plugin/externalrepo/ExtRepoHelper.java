/*
 * Downloads a package over HTTP into a temporary zip file through one shared static client. One of
 * the createClient overloads must run first, since getOkResponse uses the static client field,
 * which stays null until then. The credential overload configures the shared builder before
 * building, and those settings stay in the builder for any later build. downloadZOSZip fetches
 * through getOkResponse, which rejects any status other than 200, then streams the body to disk.
 */
package com.torrotix.air.plugin.externalrepo;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class ExtRepoHelper{

    private static final HttpClientBuilder builder = new HttpClientBuilder();
    /**
     * Shared by every call and replaced each time a createClient overload runs.
     */
    private static CloseableHttpClient client;
    public static int ERR = 8;

   //Create a client. Pass no params if using anonymous access
   public static void createClient(){
      client = builder.buildClient();
   }
   //specify username, password, proxyHost and port
   public static void createClient(String username, String password, String httpProxyHost, String httpProxyPort){
       builder.setPreemptiveAuthentication(true);
       builder.setUsername(username);
       builder.setPassword(password);
       // An empty host or port leaves the builder's proxy setting as it was.
       if(!"".equals(httpProxyHost)){
          builder.setProxyHost(httpProxyHost);
       }
       if(!"".equals(httpProxyPort)){
           // A non-numeric port throws NumberFormatException before any client is built.
           int httpProxyPortNumber = Integer.parseInt(httpProxyPort);
           builder.setProxyPort(httpProxyPortNumber);
       }
       createClient();
   }
   //get response object only if status code is 200
   public static HttpResponse getOkResponse(String url) throws IOException{
       HttpResponse response = null;
       HttpGet get = new HttpGet(url);
       get.addHeader("accept", "application/json");
       response = client.execute(get);

       if(response.getStatusLine().getStatusCode() == 200){
           System.out.println("HTTP response is success.");
       }else{
           System.out.println("HTTP response error code ="+response.getStatusLine().getStatusCode());
           // Releases the body before throwing; on success the caller owns the entity.
           EntityUtils.consumeQuietly(response.getEntity());
           throw new IOException("Bad request status code"+response.getStatusLine().getStatusCode()+response.toString().replace("\n",""));
       }
       return response;
   }
   //download the zip into a temp file
   public static File downloadZOSZip(String url) throws Exception{
       File tempFile = null;
       System.out.println("[action]  Attempting to download zOS package...");
       // No temp file is created when the request fails, because getOkResponse throws first.
       HttpResponse response = getOkResponse(url);
       tempFile = File.createTempFile("zOS-", ".zip");
       try (InputStream is = response.getEntity().getContent();
            FileOutputStream fos = new FileOutputStream (tempFile)) {
           int read=0;
           byte[] buffer = new byte[32768];
           // Copies in 32 KB chunks until read reports end of stream; try-with-resources then
           // closes both streams, which also releases the response body.
           while( (read = is.read(buffer)) > 0) {
               fos.write(buffer,0,read);
           }
       }
       return tempFile;
   }

}  /*ExtRepoHelper*/
