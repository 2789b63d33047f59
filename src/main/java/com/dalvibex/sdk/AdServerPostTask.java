/*
 * Posts a JSON string to an HTTPS URL on a background thread and logs the server's reply. execute
 * takes the URL first and the body second. doInBackground copies them into a String array,
 * sendRequest picks them out and stores the result of postJson in response, and onPostExecute
 * passes that result to logResponse on the main thread. Subclasses can override logResponse to act
 * on the reply.
 */
package com.dalvibex.sdk;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class AdServerPostTask extends AsyncTask
{
    /**
     * Last reply from postJson; it is empty when the request failed or the status was not 200.
     */
    String response;

    AdServerPostTask()
    {
        response = null;
    }
    
    private String postJson(String url, String message)
    {
        HttpsURLConnection connection = null;
        // Stays empty unless the server answers 200 and the body is read, so postJson never
        // returns null.
        String recv = "";
        
        try
        {
            URL serverUrl = new URL(url);
            connection = (HttpsURLConnection)serverUrl.openConnection();
            
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The read timeout is 10000 ms; no connect timeout is set, so the platform default
            // applies.
            connection.setReadTimeout(10000);

            connection.setRequestProperty("Content-Type", "application/json");
            // The length is the byte count of the message as written below in UTF-8.
            connection.setRequestProperty("Content-Length", "" + message.getBytes("UTF-8").length);

            // Post data
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(message);
            writer.flush();
            writer.close();
            outputStream.close();
            // getOutputStream has already opened the connection, so this call has no further
            // effect.
            connection.connect();
        }
        catch (Exception ex)
        {
            // A failure while sending is only logged; the code still goes on to read the response
            // code below.
            Logger.logStackTrace(ex);
        }
        
        try
        {
            // Any status other than 200 leaves recv empty, and the body of such a response is not
            // read.
            if(connection.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                
                StringBuilder stringBuilder = new StringBuilder();
                while((line = in.readLine()) != null)
                    stringBuilder.append(line + "\n");

                recv = stringBuilder.toString();
            }
        }
        catch (Exception e)
        {
            Logger.logStackTrace(e);
        }
        finally
        {
            try
            {
                connection.disconnect();
            }
            catch (Exception ex2)
            {
                Logger.logStackTrace(ex2);
            }
        }
  
        return recv;
    }

    /**
     * args[0] is the URL and args[1] the JSON body; a missing argument stays null and any further
     * arguments are ignored.
     */
    protected String sendRequest(String... args)
    {
        String url = null;
        String params = null;
        if(args.length > 0)
            url = args[0];
        if(args.length > 1)
            params = args[1];
        
        response = postJson(url, params);
        return response;
    }
    
    protected void logResponse(String result)
    {
        Logger.info("DalviBex", "AdServer answser=" + result);
    }

    /**
     * The arguments are copied into a String[], whichever array execute was given.
     */
    @Override
    protected Object doInBackground(Object args[])
    {
        // Arrays.copyOf throws ArrayStoreException if any argument is not a String.
        return sendRequest(java.util.Arrays.copyOf(args, args.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        // The result is always the String returned by sendRequest, so the cast holds.
        logResponse((String) obj);
    }
}
