/*
 * Runs one image transfer on a background thread. A request JSON with "path" or "uri" is uploaded
 * through the Cloudinary client, and one with "preview_url" or "url" is fetched and decoded into a
 * Bitmap. setPrefix reads a stored preference into static state: later constructors pass it to the
 * client, and it sets the shared download prefix on WmApplication. A new WmUpload only picks up
 * the prefix if setPrefix ran first. The result reaches WmView on the main thread: uploads go to
 * onUploadDone and downloads to onImageDownload, with null if any step threw.
 */
package com.brimelix.wanameet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cloudinary.Cloudinary;
import com.cloudinary.utils.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WmUpload extends AsyncTask<JSONObject,Void,JSONObject>
{
    Context context;
    JSONObject request;
    JSONObject response;
    Cloudinary cloudinary;

    static final String DEFAULT_DOWNLOAD_PREFIX = "https://res.cloudinary.com/YOUR_CLOUD_NAME/image/upload/";
    /**
     * Null until setPrefix runs, and also when no preference is stored; null means the default
     * hosts are used.
     */
    static String uploadPrefix = null;

    // The "upload_prefix" setting points uploads and photo downloads at another host than the
    // service's own.
    static void setPrefix(Context context)
    {
        uploadPrefix = PreferenceManager.getDefaultSharedPreferences(context).getString("upload_prefix", null);
        // A stored prefix is joined with the same path tail the default carries; with no
        // preference, the default is kept.
        WmApplication.cloudinaryPrefix = (uploadPrefix == null) ? DEFAULT_DOWNLOAD_PREFIX : uploadPrefix + "/YOUR_CLOUD_NAME/image/upload/";
    }

    public WmUpload(Context context)
    {
        Map<String, String> config = new HashMap();
        config.put("cloud_name", "YOUR_CLOUD_NAME");
        config.put("api_key", "YOUR_API_KEY");
        config.put("api_secret", "YOUR_API_SECRET");
        // Set only when a prefix was loaded, so otherwise the client keeps its own default upload
        // host.
        if (uploadPrefix != null)
            config.put("upload_prefix", uploadPrefix);
        cloudinary = new Cloudinary(config);
        this.context = context;
    }

    // Uploads a local file or content URI to Cloudinary, or downloads an image from a URL as a Bitmap
    @Override
    protected JSONObject doInBackground(JSONObject... params)
    {
        try
        {
            this.request = params[0];
            this.response = new JSONObject();

            // Keys are tried in order: "path" wins over "uri", which wins over the URL keys; a
            // request with none of them yields an empty JSONObject.
            if (this.request.has("path"))
            {
                String path = this.request.optString("path");
                File file = new File(path);
                Map result = cloudinary.uploader().upload(file,ObjectUtils.emptyMap());
                this.response = new JSONObject(result);
            }

            else if (this.request.has("uri"))
            {
                Uri uri = Uri.parse(this.request.optString("uri"));
                InputStream is = this.context.getContentResolver().openInputStream(uri);
                // The uploader takes a File, a path or bytes, not a stream: the content is read whole.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop ends when read returns -1 at end of stream, and also on a zero-length
                // read.
                for (int n; (n = is.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                is.close();
                Map result = cloudinary.uploader().upload(bytes.toByteArray(),ObjectUtils.emptyMap());
                this.response = new JSONObject(result);
            }

            else if (this.request.has("preview_url") || this.request.has("url"))
            {
                // "preview_url" is preferred over "url" when both are present.
                URL url = new URL(this.request.optString("preview_url",this.request.optString("url")));
                URLConnection connection = url.openConnection();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                // decodeStream returns null for data it cannot decode, leaving the response
                // without a "bitmap" key.
                if (bitmap != null)
                {
                    this.response.put("bitmap",bitmap);
                }
            }
        }

        catch (Exception e)
        {
            Log.d("Bridadex","upload exception => " + e.toString());
            return null;
        }

        return this.response;
    }

    @Override
    protected void onPostExecute(JSONObject response)
    {
        // Routing goes by the request keys, not the response, so a failed upload still reaches
        // onUploadDone with a null response.
        if (request.has("path") || request.has("uri"))
        {
            WmView.getInstance().onUploadDone(this.request, response);
        }
        else
        {
            WmView.getInstance().onImageDownload(this.request, response);
        }
    }
}
