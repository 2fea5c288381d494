/*
 * Builds HTML fragments and small pages for the web server as strings or by appending to a
 * caller's StringBuffer. The CSS and iOS head blocks are built on first use and kept in static
 * fields, and the iOS block includes the CSS block. generateRedirectPage combines the CSS headers
 * and imageHeader into a complete page and wraps it in an HttpResponse. Title and branding helpers
 * take the application name and version from ServerBranding.
 */
package com.syrorio.sdemo;

import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.proxy.ServerBranding;
import com.syrorio.shelp.proxy.ServerLanguageCollection;

import java.util.HashMap;

/**
 *  HTML snippets and simple pages served by the web server.
 */
public class SDemoHtml {
    public static String NOT_FOUND_MARKER = " not found";

    /**
     * Both stay null until the first call to the matching getter builds and stores the string,
     * which is then reused.
     */
    private static String STANDARD_IOS = null;
    private static String STANDARD_CSS = null;


    // Appends script that reloads the current page over https, adding ':80' to the
    // URL when no port is given and 443 is not in the port list.
    public static void appendHttpsRedirectJavascript(StringBuffer sb, int[] portList) {
        boolean mustNotAllowImplicitPort = true;
        for (int i=0; i<portList.length; i++)
            if (portList[i] == 443)
                mustNotAllowImplicitPort = false;

        sb.append("<script>");
        sb.append("var hpsRedirLoc = document.location.href;");
        if (mustNotAllowImplicitPort) {
            // The search starts at index 8 to skip the colon after the scheme, so only an explicit
            // port is found.
            sb.append("if (hpsRedirLoc.indexOf(':',8) == -1) {");
            sb.append("  var hpsIndex = hpsRedirLoc.indexOf('/',8);" );
            sb.append("  var hpsFirst = hpsRedirLoc.substring(0,hpsIndex);" );
            sb.append("  var hpsRest = hpsRedirLoc.substring(hpsIndex);" );
            sb.append("  hpsRedirLoc = hpsFirst + ':80' + hpsRest;");
            sb.append("}");
        }

        // substring(4) drops the leading 'http' from the page URL and 'https' is put in front of
        // the rest; the refresh fires after 2 seconds.
        sb.append("document.write('<meta http-equiv=\"refresh\" content=\"2;url=https" + "' + hpsRedirLoc.substring(4) + '\"/>');</script>");
    }

    // Standard CSS, for <head></head>, built once and cached.
    public static String getStandardCSSPageHeaders() {
        if (STANDARD_CSS == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("<LINK href=\"/lightweightfiles/css/simplehelp_web.css\" rel=\"stylesheet\" type=\"text/css\"/>\n");
            sb.append("<script src=\"/lightweightfiles/js/filtertable.js\" type=\"text/javascript\"></script>\n");
            STANDARD_CSS = sb.toString();
        }
        return STANDARD_CSS;
    }

    // Standard iOS code, for <head></head>, built once and cached.
    public static String getStandardIosMobilePageHeaders() {
        if (STANDARD_IOS == null) {
            StringBuffer sb = new StringBuffer();
            // Includes the CSS headers, so a page needs only this string to get both sets.
            sb.append(getStandardCSSPageHeaders());
            sb.append("<meta name='viewport' content='user-scalable=yes, initial-scale=1.0, width=device-width'/>\n");
            sb.append("<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n");
            sb.append("<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black-translucent\" />\n");
            sb.append("<link rel=\"apple-touch-icon-precomposed\" href=\"/lightweightfiles/iosicon.png\"/>");
            sb.append("<script>");
            // Lower-casing the user agent makes the 'ipad' check case-insensitive; any other agent
            // gets the iPhone splash image.
            sb.append("if ((' '+navigator.userAgent).toLowerCase().indexOf('ipad') != -1) {");
            sb.append(" document.write('<link rel=\"apple-touch-startup-image\" href=\"/lightweightfiles/ipadsplash.png\"/>');");
            sb.append("} else {");
            sb.append(" document.write('<link rel=\"apple-touch-startup-image\" href=\"/lightweightfiles/iphonesplash.png\"/>');");
            sb.append("}");
            sb.append("</script>\n");
            STANDARD_IOS = sb.toString();
        }
        return STANDARD_IOS;
    }

    public static void imageHeader(StringBuffer sb, String htag, String imgsrc, String text, boolean newline)
    {
        sb.append("<").append(htag);
        // With newline false the heading is displayed inline, so content appended afterwards
        // continues on the same line.
        if (!newline) sb.append(" style='display:inline'>");
        else sb.append(">");
        sb.append("<img style='display:inline; vertical-align:middle' border='0' src='").append(imgsrc).append("'> &nbsp;").append(text).append("</").append(htag).append(">");
    }

    // Builds a page showing a message that redirects to metaUrl after 5 seconds.
    public static HttpResponse generateRedirectPage(String image, String title, String message, String metaUrl, HashMap paramsMap) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        sb.append("<head>");
        sb.append("<meta name='viewport' content='user-scalable=yes, initial-scale=1.0, width=device-width'/>");
        sb.append(getStandardCSSPageHeaders());
        // metaUrl is placed into the script as given, and the refresh fires after 5 seconds.
        sb.append("<script>document.write('<meta http-equiv=\"refresh\" content=\"5;url=").append(metaUrl).append("\"/>');</script>");
        sb.append("</head>");
        sb.append("<body style='font-family: sans-serif'>");
        imageHeader(sb, "h3", "/lightweightfiles/"+image, title, true);
        sb.append(message);
        sb.append("</body>");
        sb.append("</html>");

        // Whether the response is sent as UTF-8 is decided from paramsMap.
        return new HttpResponse(sb.toString(), "text/html", ServerLanguageCollection.isUTF8(paramsMap));
    }

    // Returns application name and version in Title Tag format
    public static String getApplicationNameTitleTag(String simpleHelpTranslation, boolean isCustomerFacing)
    {
        // The title text comes only from the branding name and version; isCustomerFacing picks
        // which name is used.
        String appName = ServerBranding.get().getApplicationNameWithVersion(isCustomerFacing);
        return "<title>"+appName+"</title>";
    }

    public static String getLanguageEncodingMetaTag(String language)
    {
        // Returns the same UTF-8 tag for every language.
        return "<meta http-equiv=\"Content-type\" content=\"text/html;charset=UTF-8\">\n";
    }
    public static String getLanguageEncodingMetaTag(HashMap paramsMap)
    {
        // Looks up the language code from the request parameters; the tag is the same whichever
        // code is found.
        return getLanguageEncodingMetaTag(ServerLanguageCollection.getLanguageCode(paramsMap));
    }

    // Produces the header inside page that gives logo and app name/version.
    public static void addSHTitleBranding(StringBuffer sb, boolean isCustomerFacing)
    {
        // Logo from the branding path, then the branded name and version on a new line.
        sb.append("<div class=\"sh_logodiv\">");
        sb.append("<img src=\"/branding/applet_splash.png\" class=\"sh_logo\" />");
        sb.append("<br>");
        sb.append(ServerBranding.get().getApplicationNameWithVersion(isCustomerFacing));
        sb.append("</div>");
    }


}
