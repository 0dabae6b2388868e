/*
 * Posts one JSON body to a server method in the background and hands the reply text to
 * WmServerMgr. The constructor fixes the URL once, from WmLogin's current server plus the method
 * name. doInBackground sends the POST with JSON headers and reads the whole body. onPostExecute
 * then passes the result, which may be null, to WmServerMgr.onPostDone. Each instance serves one
 * request, as an AsyncTask can be executed only once.
 */
package com.brimelix.wanameet.http;

import android.os.AsyncTask;

import com.brimelix.wanameet.WmLogin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

public class WmHTTPClient extends AsyncTask<Void, Void, String> {

    private String URL = "";
    private String mJson = "";
    private String mMethod = "";

    public WmHTTPClient(String method, String json) {
        mMethod = method;
        URL = clientUrl() + method;
        mJson = json;
    }

    private String clientUrl() {
        String server = WmLogin.getInstance().currentServer();
        if (!server.startsWith("https://"))
            server = "https://" + server + "/app/";

        return server;
    }

    @Override
    protected String doInBackground(Void... params) {
        DefaultHttpClient httpclient = null;
        String out = null;
        StringBuilder buff = new StringBuilder();
        try {
            // The task must be executed with no arguments; passing any returns an empty string and
            // sends nothing.
            if (params.length > 0)
                return "";

            httpclient = new DefaultHttpClient();
            Credentials cred = new UsernamePasswordCredentials("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
            httpclient.getCredentialsProvider().setCredentials(
                    new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT, AuthScope.ANY_REALM), cred);

            HttpPost httpost = new HttpPost(URL);
            httpost.setHeader("Accept", "application/json");
            httpost.setHeader("Content-type", "application/json");

            StringEntity se = new StringEntity(mJson, "UTF-8");
            httpost.setEntity(se);

            Timber.d("HTTPClient execute " + mMethod);
            HttpResponse response = httpclient.execute(httpost);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream is = entity.getContent();
                // Read the http response into a readable String
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                // Every line is kept, so a reply may spread its JSON over several lines; a body
                // with no line stays null.
                while ((line = br.readLine()) != null) {
                    out = line;
                    buff.append(line).append("\n");
                }
                if (out != null)
                    out = buff.toString();
                is.close();
            }
        } catch (Exception e) {
            Timber.d("WmHttpClient exception => " + e.toString());
            // Every failure, whatever its kind, reaches the caller as this same fixed JSON error
            // string.
            out = "{\"error\":\"java.net.UnknownHostException\"}";
        }

        // This runs after both success and failure, since the catch block does not return early.
        if (httpclient != null)
            httpclient.getConnectionManager().shutdown();

        return out;
    }

    @Override
    protected void onPostExecute(String response) {
        // AsyncTask runs this on the main thread, so WmServerMgr receives the result there.
        WmServerMgr.getInstance().onPostDone(response);
    }



}
