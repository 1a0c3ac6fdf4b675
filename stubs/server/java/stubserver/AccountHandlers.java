// Stand-in for the app's fleet server: sign-in, rights, settings, language, log-off and the logo
// the server setting probes.
package stubserver;

import org.json.JSONObject;

import static stubserver.FleetServer.*;

class AccountHandlers {
    /**
     * Wrong user or password answers 3: HttpRequests.login sends a 1 on to a hard-coded second host
     * and shows "wrong credentials" only from there, while 3 is shown as a failed sign-in at once.
     * 2 (no rights) is for a user without rights in the data file.
     */
    static final String OK = "0", NO_RIGHTS = "2", REFUSED = "3";

    static void register(FleetServer s) {
        s.route("/mobile/NativeLogin", OPEN, r -> {
            JSONObject user = r.fleet.user(r.str("username", ""));
            if (user == null || !user.optString("password").equals(r.str("password", "")))
                return REFUSED;
            if (!user.has("rights"))
                return NO_RIGHTS;
            String token = newSession(user.getString("name"));
            return text(200, OK).header("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        });
        s.route("/mobile/rights", USER, r -> r.user.getJSONObject("rights"));
        s.route("/Mobile/GetSettings", USER, r -> new JSONObject().put("settings",
                new JSONObject().put("measurementSystem", r.fleet.data.getJSONObject("settings"))));
        s.route("/Account/login", OPEN, r -> {
            // A signed-in user's culture is kept as theirs; without one the page shows the kept one.
            String culture = r.str("clientCulture", r.str("culture", null));
            if (culture != null && r.user != null)
                r.user.put("culture", culture);
            return html("Signed in page (" + (culture != null ? culture : r.user != null ? r.user.optString("culture", "en-US") : "en-US") + ")");
        });
        s.route("/Account/LogOff", OPEN, r -> {
            if (r.token != null)
                SESSIONS.remove(r.token);
            return html("Signed out");
        });
        s.route("/Images/pellenex_logo_favicon.png", OPEN, r -> {
            int c = color("#E65100");
            return new Reply(200, "image/png", png(16, 16, (x, y) -> (x - 7.5) * (x - 7.5) + (y - 7.5) * (y - 7.5) <= 64 ? c : 0));
        });
    }

    private static Reply html(String text) {
        return new Reply(200, "text/html; charset=utf-8", ("<html><body>" + text + "</body></html>").getBytes());
    }
}
