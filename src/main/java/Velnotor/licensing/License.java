/*
 * Sends the key and owner as a form-encoded body to one of two paths through Telemetry.post.
 * Registration only logs the answer, while validation maps a 200 body onto a LicenseType.
 */
package Velnotor.licensing;

import Velnotor.utils.Logger;
import Velnotor.utils.Telemetry;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Registers and validates a CI licence with the licence server. Any answer but 200, or no
 * server, gives the community licence.
 */
public class License {

    public static void registerCI(String key, String owner) {
        HttpResponse<String> response = Telemetry.post("/license/register", getRequestBody(key, owner));
        // Nothing is returned; the outcome goes only to the log.
        Logger.log("License registration: " + (response == null ? "no answer" : response.statusCode() + " " + response.body()));
    }

    public static LicenseType validateCI(String key, String owner) {
        HttpResponse<String> response = Telemetry.post("/license/validate", getRequestBody(key, owner));
        if (response == null || response.statusCode() != 200)
            return LicenseType.COMMUNITY;
        try {
            // The trimmed body must be an exact enum name, e.g. PROFESSIONAL; case matters, and
            // any other text falls to COMMUNITY below.
            return LicenseType.valueOf(response.body().trim());
        } catch (IllegalArgumentException e) {
            return LicenseType.COMMUNITY;
        }
    }

    private static String getRequestBody(String key, String owner) {
        // String.valueOf turns a null key or owner into the text null instead of failing, and
        // encoding keeps an & or = inside a value from splitting the body.
        return "key=" + URLEncoder.encode(String.valueOf(key), StandardCharsets.UTF_8)
                + "&owner=" + URLEncoder.encode(String.valueOf(owner), StandardCharsets.UTF_8);
    }
}
