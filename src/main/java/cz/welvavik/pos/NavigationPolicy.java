/*
 * Decides which URLs a web view may stay on or hand off. The constructor pins one base origin, and
 * allows compares any URL with it by scheme, host and effective port. The opens methods admit only
 * fixed support, official and legal targets. Each of them also requires a user gesture in the
 * visible main frame while the current page is on the pinned origin.
 */
package cz.welvavik.pos;

import java.net.URI;
import java.util.regex.Pattern;

final class NavigationPolicy {
    private static final String SUPPORT_EMAIL = "mailto:sales@tillpoint.example";
    private static final String SUPPORT_PHONE = "tel:+420555010000";
    private static final String DIS_SIGN_IN =
        "https://mojedane.gov.cz/pmd/home/prihlaseni-do-dis";
    private static final String EET_CERTIFICATE_GUIDE =
        "https://podpora.mojedane.gov.cz/cs/seznam-okruhu/"
            + "elektronicka-evidence-trzeb-2-0/jak-vygeneruji-pokladni-certifikat-4766";
    private static final Pattern LEGAL_PAGE =
        Pattern.compile("https://tillpoint\\.example/(?:en/|vi/)?(?:privacy|terms)/");

    private final URI base;

    /**
     * Accepts only a bare origin: path exactly "/", with no user info, query or fragment. Plain
     * http is allowed only in debug mode and only for the two loopback host names. A bad URI
     * syntax throws from URI.create before these checks.
     */
    NavigationPolicy(String value, boolean debug) {
        base = URI.create(value);
        boolean loopback = debug
            && "http".equals(base.getScheme())
            && ("127.0.0.1".equals(base.getHost()) || "localhost".equals(base.getHost()));
        if ((!"https".equals(base.getScheme()) && !loopback)
            || base.getHost() == null
            || base.getUserInfo() != null
            || base.getRawQuery() != null
            || base.getRawFragment() != null
            || !"/".equals(base.getPath())) {
            throw new IllegalArgumentException(
                "Tillpoint requires one exact HTTPS origin; debug permits loopback only."
            );
        }
    }

    /**
     * The raw authority keeps a non-default port in the result. User info cannot appear, because
     * the constructor rejected it.
     */
    String origin() {
        return base.getScheme() + "://" + base.getRawAuthority();
    }

    /**
     * Path, query and fragment are ignored, and default ports are filled in, so an explicit 443
     * equals none for https. A null or unparsable value lands in the catch and returns false. A
     * relative value has no scheme or host, so its comparisons are false.
     */
    boolean allows(String value) {
        try {
            URI uri = URI.create(value);
            return uri.getUserInfo() == null
                && base.getScheme().equals(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && port(base) == port(uri);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    boolean opensSupportEmail(
        String currentUrl,
        String target,
        boolean userGesture,
        boolean mainFrame,
        boolean visibleWebView
    ) {
        return SUPPORT_EMAIL.equals(target)
            && allowsExternalGesture(currentUrl, userGesture, mainFrame, visibleWebView);
    }

    boolean opensSupportDialer(
        String currentUrl,
        String target,
        boolean userGesture,
        boolean mainFrame,
        boolean visibleWebView,
        String method,
        boolean redirected
    ) {
        // The dialer additionally requires a plain GET that was not redirected.
        return SUPPORT_PHONE.equals(target)
            && "GET".equals(method)
            && !redirected
            && allowsExternalGesture(currentUrl, userGesture, mainFrame, visibleWebView);
    }

    boolean opensOfficialEetPage(
        String currentUrl,
        String target,
        boolean userGesture,
        boolean mainFrame,
        boolean visibleWebView
    ) {
        return (DIS_SIGN_IN.equals(target) || EET_CERTIFICATE_GUIDE.equals(target))
            && allowsExternalGesture(currentUrl, userGesture, mainFrame, visibleWebView);
    }

    boolean opensLegalPage(
        String currentUrl,
        String target,
        boolean userGesture,
        boolean mainFrame,
        boolean visibleWebView,
        String method,
        boolean redirected
    ) {
        // Checking the fixed register origin with allows admits legal links only when the pinned
        // base is that origin. The target must match the legal-page pattern in full, with or
        // without a language prefix.
        return "GET".equals(method)
            && !redirected
            && allows("https://register.tillpoint.example/")
            && target != null
            && LEGAL_PAGE.matcher(target).matches()
            && allowsExternalGesture(currentUrl, userGesture, mainFrame, visibleWebView);
    }

    private boolean allowsExternalGesture(
        String currentUrl,
        boolean userGesture,
        boolean mainFrame,
        boolean visibleWebView
    ) {
        // All four conditions are shared by every external target, so none can open from a
        // background frame, a hidden view or a foreign page.
        return userGesture && mainFrame && visibleWebView && allows(currentUrl);
    }

    /**
     * getPort is -1 when absent. Any scheme other than https then defaults to 80.
     */
    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }
}
