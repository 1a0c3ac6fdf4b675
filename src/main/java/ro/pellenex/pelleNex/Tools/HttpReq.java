package ro.pellenex.pelleNex.Tools;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;

/**
 * Instance form of HttpRequests used by most screens. It shares HttpRequests' cookie session; the
 * HttpClient the callers pass is not used. Text results are "" on failure.
 */
public class HttpReq {

    private Context context;

    public HttpReq(Context context) {
        this.context = context;
    }

    private static String text(String result) {
        return result == null || result.equals("exception") ? "" : result;
    }

    public String getData(HttpClient httpclient, String partialLink, List<NameValuePair> nameValuePairs) {
        return text(HttpRequests.getData(context, partialLink, nameValuePairs));
    }

    public String POST2(HttpClient httpclient, String partialLink, List<NameValuePair> nameValuePairs) {
        return text(HttpRequests.POST(context, partialLink, nameValuePairs));
    }

    public String httpPOST(HttpClient httpclient, String partialLink, List<NameValuePair> nameValuePairs) {
        return POST2(httpclient, partialLink, nameValuePairs);
    }

    /**
     * Same codes as HttpRequests.login: 0 ok, 1 failed, 2 no rights, 3 error.
     */
    public int Login(HttpClient httpclient, String username, String password, Context con) throws IOException {
        return HttpRequests.login(username, password, con);
    }

    public void logOut(HttpClient httpclient, Context con) {
        HttpRequests.logOut(con);
    }

    public boolean checkUrl(HttpClient httpclient, String link) {
        return HttpRequests.checkUrl(link);
    }

    /**
     * Returns the saved file's name, "" when nothing was saved.
     */
    public String download(HttpClient httpclient, String partialLink, List<NameValuePair> nameValuePairs, String filename) {
        return text(HttpRequests.download(context, partialLink, nameValuePairs, filename));
    }

    /**
     * Saves into cacheDir/pdfs/ and returns the file, null when the download failed.
     */
    public File downloadFile(HttpClient httpclient, String partialLink, List<NameValuePair> nameValuePairs, String filename) {
        return HttpRequests.downloadFile(context, partialLink, nameValuePairs, filename);
    }

    public byte[] downloadImage(HttpClient httpclient, String partialLink, List<NameValuePair> nameValuePairs) {
        return HttpRequests.downloadImage(context, partialLink, nameValuePairs);
    }
}
