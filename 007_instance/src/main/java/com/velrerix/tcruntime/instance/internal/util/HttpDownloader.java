/*
 * Downloads a URL into a local file with Apache HttpClient, optionally putting credentials into
 * the request URI's user info. Each get call builds and closes its own client, so an instance
 * holds only the URL and can be reused. A successful download returns true, and failures are
 * reported by exceptions rather than by false.
 */
package com.velrerix.tcruntime.instance.internal.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpDownloader {

    URL url;

    public HttpDownloader(URL url) {
        this.url = url;
    }

    public boolean get(File destination) throws HttpException, IOException, URISyntaxException {
        return get(destination, null, null);
    }

    public boolean get(File destination, String username, String password) throws HttpException, ClientProtocolException, URISyntaxException,
            IOException {

        OutputStream output = null;
        CloseableHttpClient client = HttpClientBuilder.create().build();
        try {
            // url.toURI throws URISyntaxException for URLs that are not valid URIs, for example
            // ones with unescaped spaces.
            URIBuilder uriBuilder = new URIBuilder(url.toURI());
            // Credentials are added only when both are non-null; if either is null, the request
            // goes to the URI unchanged.
            if (username != null && password != null) {
                uriBuilder.setUserInfo(username, password);
            }
            HttpGet httpget = new HttpGet(uriBuilder.build());

            HttpResponse response = client.execute(httpget);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            // Anything other than 200 OK is treated as a failure
            if (statusCode > HttpStatus.SC_OK) {
                throw new HttpException("Unexpected response code: " + statusCode + ":" + response.getStatusLine().getReasonPhrase());
            }

            // A status-200 response without a body is still an error and reports the response's
            // reason phrase.
            if (entity == null) {
                throw new HttpException(response.getStatusLine().getReasonPhrase());
            }
            // The destination is created or truncated only after both checks pass, so a rejected
            // response leaves an existing file untouched.
            output = new FileOutputStream(destination);
            entity.writeTo(output);
        } finally {
            if (output != null) {
                try {
                    // A failure while closing the file is ignored so that client.close below still
                    // runs.
                    output.close();
                } catch (IOException ioe) {
                }
            }
            // Closing the client also releases the response's connection.
            client.close();
        }
        return true;
    }

}
