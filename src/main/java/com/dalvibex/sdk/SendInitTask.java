package com.dalvibex.sdk;

/**
 * Init request whose answer configures DalviBex instead of only being logged.
 */
public class SendInitTask extends AdServerPostTask
{
    @Override
    protected void logResponse(String result)
    {
        Logger.info("SendInitTask", "AdServer answser=" + result);
        // The result may be the empty string when the request failed.
        DalviBex.getInstance().handleInitResponse(result);
    }

    @Override
    protected void onPostExecute(Object obj)
    {
        logResponse((String) obj);
    }
}
