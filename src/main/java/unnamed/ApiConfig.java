package unnamed;

/**
 * The more-apps endpoint. The real one can't be had: this points at the stand-in server in stubs/
 * on this machine (README), http://127.0.0.1:8765/moreapps, kept Base64-encoded as
 * MainActivity.requestAppList decodes it.
 */
public class ApiConfig {
    public static final String encodedUrl = "aHR0cDovLzEyNy4wLjAuMTo4NzY1L21vcmVhcHBz";
    /** Base64 of "user:password" for the Basic Authorization header: moreapps:birthday. */
    public static final String credentials = "bW9yZWFwcHM6YmlydGhkYXk=";
}
