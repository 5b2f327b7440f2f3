/*
 * Runs one request per task off the main thread. A subclass builds the query, doInBackground
 * fetches and parses the reply, and onPostExecute hands the three fields to the callback on the
 * main thread.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The product-ID web database: an HTTP GET of web_database_url with the action and the values as
 * query parameters, answered by JSON {errorCode, message, productCode}. No answer gives errorCode 0.
 */
public class ClassControllerWebdatabase {

    public interface RequestCallback {
        void result(int errorCode, String message, int productCode);
    }

    @SuppressWarnings("deprecation")
    static class Request extends AsyncTask<Void, Void, JSONObject> {
        String url;
        String noAnswer;
        RequestCallback callback;

        Request(Context context, String query, RequestCallback callback) {
            // The query is appended as given, so its values must already be URL-encoded, as the
            // subclasses do with encode.
            url = context.getString(R.string.web_database_url) + "?" + query;
            noAnswer = context.getString(R.string.web_database_no_answer);
            this.callback = callback;
        }

        static String encode(String value) {
            try {
                // UTF-8 is a charset every Java platform supports, so the catch does not run for
                // this name. Spaces become "+", so "a b" gives "a+b".
                return URLEncoder.encode(value, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Five-second limits on connecting and on each read keep an unreachable server
                // from holding the task.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    // The "\\A" delimiter makes next() return the whole stream as one token. An
                    // HTTP error status, an empty body or text that is not JSON each throws and
                    // ends as null.
                    return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            // optInt gives 0 for a missing field, so an answer without errorCode also reports 0.
            if (answer == null) callback.result(0, noAnswer, 0);
            else callback.result(answer.optInt("errorCode"), answer.optString("message"), answer.optInt("productCode"));
        }
    }

    public static class LoadProduct extends Request {
        public LoadProduct(Context context, String productID, RequestCallback callback) {
            // Example: product ID "a b" sends "action=load&productID=a+b".
            super(context, "action=load&productID=" + encode(productID), callback);
        }
    }

    public static class UpdateProduct extends Request {
        public UpdateProduct(Context context, String productID, String accountName, RequestCallback callback) {
            super(context, "action=update&productID=" + encode(productID) + "&account=" + encode(accountName), callback);
        }
    }
}
