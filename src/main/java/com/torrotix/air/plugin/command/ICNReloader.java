package com.torrotix.air.plugin.command;

import java.util.Date;
import java.util.Properties;

import org.codehaus.jettison.json.JSONObject;

public class ICNReloader {
    private Properties inputProperties;
    private Properties outputProperties;

    public ICNReloader(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }

    /**
     * Returns 0 when the plug-in is reloaded and its configuration saved, and 8 when logon, reload
     * or save fails or an exception escapes to the outer catch.
     */
    public int execute() {
        try {
          String eUrl = inputProperties.getProperty("eUrl");
          String eFile = inputProperties.getProperty("eFile");
          String eUsername = inputProperties.getProperty("eUsername");
          String ePassword = inputProperties.getProperty("ePassword");

           System.out.println("[DEBUG] eURL:- "+ eUrl);
           System.out.println("[DEBUG] eFile:- "+ eFile);
           System.out.println("[DEBUG] eUsername:- "+ eUsername);
           System.out.println("[DEBUG] ePassword:- ****");
            
           boolean result = false;
            
           ICNClient client = new ICNClient();

           //Security_token is going to be used for the other requests
           String security_token = client.logon(eUrl, eUsername, ePassword);

           // Each step runs only if the previous one produced a usable result.
           if (security_token != null) {
                   JSONObject loadResult = client.reload(eUrl, security_token, eFile);

                   if (loadResult != null) {
                        // Exceptions from save, such as a missing key in loadResult, are logged
                        // here and leave result false.
                        try {
							result= client.save(eUrl, eFile, loadResult, security_token);
  							System.out.println("[DEBUG] client save Response:"+result);
  							
                        }catch(Exception e) {
                        	System.out.println("[ERROR] Exception while reloading the plugin: " + e.getMessage());
                        }
                   }
            } 
           if (!result) {
               return 8;
           }
        }catch(Exception e){
            System.err.println(String.format("[Error] : %s", e.getMessage()));
            return 8;
        }

        // Set only on the path that returns 0, as milliseconds since the epoch.
        outputProperties.setProperty("currentTime","" + new Date().getTime());
        return 0;
    }
}
