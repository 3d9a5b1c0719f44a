/*
 * Stand-in for a class of the Android support library, which isn't served here, under the name the
 * app's code uses. Only the member the app calls: it reads a stream as UTF-8 text.
 */
package android.support.v4.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Fragment$5 {

    private Fragment$5() {
    }

    public static String ˏ(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
