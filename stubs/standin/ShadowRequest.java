// Stands in for Android's HTTP stack under Robolectric: the SDK's Request.createConnection, minus its
// setChunkedStreamingMode(0), with which the JVM's HttpURLConnection refuses to send a GET.
package standin;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Request.class)
public class ShadowRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Unlike the SDK's own method, this sets no User-Agent header.
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
