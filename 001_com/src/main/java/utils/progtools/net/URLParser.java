/*
 * Splits a URL string into protocol, host, port, path and query. java.net.URL is tried first. When
 * it throws, as it does for input with no known protocol, the catch block splits the string by
 * hand. Getters that take a flag can fall back to a default port or protocol. getBestGuessURL
 * joins the parts back into a URL and leaves the port out when it equals the scheme's usual one.
 */
package utils.progtools.net;

import java.net.MalformedURLException;
import java.net.URL;

public class URLParser {
    
    private String connectHostname = null;
    /**
     * connectPort stays -1 unless the input names a port. defaultPort is then set from the
     * protocol: 443 for https and 80 otherwise. It stays -1 for a bare path that starts with a
     * slash.
     */
    private int connectPort = -1;
    private String protocol = null;
    private int    defaultPort = -1;
    private String defaultProtocol = "http"; // default to http
    private String path;
    private String query;

    /** parses URL such that hostname, port and protocol (if present) can be retrieved, 
     *  successfully handles many non standard versions of URL. if any fields missing
     *  at time or parsing, returns null for those fields */
    public URLParser(String url) {
        try {
            // new URL throws MalformedURLException on input such as "google.com" or
            // "google.com:80", and those inputs are parsed by the catch block.
            URL uri = new URL(url);
            
            // this works great if url well formed
            connectHostname 	= uri.getHost(); 
            protocol        	= uri.getProtocol();
            path                = uri.getPath();
            query               = uri.getQuery();
            // If the input has no "://", the protocol URL found is cleared, so getProtocol can
            // later fall back to the default.
            if ( !url.contains("://") )
                protocol		= null;     // handle cases where not explicitly set
                        
            if ( uri.getPort() != -1 ) {  // note... must do this, URL class 
                connectPort		= uri.getPort(); //  will return -1 if not set
            } else {
                if ( protocol == null ) {
                    defaultPort = 80;
                } else if ( protocol.equalsIgnoreCase("https") ) {
                    defaultPort = 443;
                } else { 
                    defaultPort = 80; 
                }    
            }
        } catch (Throwable t) {
            // handle case where no protocol
            
            int queryIndex = url.indexOf( '?' );
            // The query is cut off first, so a '/' or ':' inside it is never taken for the path or
            // the port.
            if ( queryIndex != -1 ) {
               query = url.substring(queryIndex+1);
               url = url.substring(0,queryIndex);
            }
               
            
            // A leading slash marks a bare path, such as "/files/main_style.css?1429473249". Host
            // and protocol stay null and defaultPort is -1, so getPort(true) returns -1 for it.
            if ( url.startsWith("/") ) { 
                connectHostname = null;
                defaultPort = -1;
                protocol = null;
                path = url;
            } else { 
                int doubleSlash = url.indexOf( "://" );
                // The search starts after "://". When that is absent, doubleSlash is -1 and the
                // search starts at index 2. Example: "google.com/a" is cut to "google.com", and
                // path becomes "/a".
                int lastSlash   = url.indexOf( '/', doubleSlash + 3 );
                if (lastSlash != -1) { 
                    path = url.substring(lastSlash);
                    url = url.substring(0,lastSlash);
                }
                // The protocol is read only after the path has been cut off, and then the text up
                // to and including "://" is dropped, leaving host and optional port.
                if ( doubleSlash != -1 ) {
                    protocol = url.substring(0, doubleSlash);
                    url = url.substring(doubleSlash+3, url.length());                
                }
                int portIndex = url.indexOf( ':' );
                // Example: "google.com:80" has a colon at index 10, so the else branch gives host
                // "google.com" and connectPort 80. Without a colon, the default port follows the
                // same protocol rule as the try branch.
                if (portIndex == -1) {
                    connectHostname = url;
                    
                    if ( protocol == null ) {
                        defaultPort = 80;
                    } else if ( protocol.equalsIgnoreCase("https") ) {
                        defaultPort = 443;
                    } else { 
                        defaultPort = 80; 
                    }    
                } else {
                    connectHostname = url.substring(0, portIndex);
                    // Non-digits after the colon make parseInt throw NumberFormatException. That
                    // exception leaves the constructor, because it is raised inside the catch
                    // block.
                    connectPort     = Integer.parseInt( url.substring(portIndex+1) );
                }                
            }
        }
    }
    
    public String getHostname() {
        return connectHostname;
    }
    
    /**
     * A port taken from the input always wins. Otherwise the flag chooses between defaultPort (80,
     * 443 or -1) and -1.
     */
    public int getPort( boolean returnDefaultIfNull ) {
        if ( connectPort != -1 )
            return connectPort;
        
        if (returnDefaultIfNull) {
            return defaultPort;
        } 
        
        return -1; 
    }
    
    /**
     * With the flag set, a missing protocol reads as "http", even for a bare path.
     */
    public String getProtocol( boolean returnDefaultIfNull ) {
        if ( protocol != null ) 
            return protocol;
        
        if (returnDefaultIfNull) {
            return defaultProtocol;
        }
        
        return null;
    }
    
    /**
     * This is a debug form, so unset fields print as null inside their brackets.
     */
    public String toString() {
        return "[" + protocol + "]://[" + connectHostname + "]:[" + connectPort + "][" + path + "]?[" + query + "]";
    }
    
    /**
     * Both checks use getProtocol(true), so a URL without a protocol counts as HTTP.
     */
    public boolean isHTTP() {
    	return getProtocol(true).toLowerCase().equals("http");
    }
    
    public boolean isHTTPS() {
    	return getProtocol(true).toLowerCase().equals("https");
    }
    
    /**
     * This is a manual demo that prints parse results and rebuilt URLs for sample inputs.
     */
    public static void main(String args[]) throws MalformedURLException {
            
        System.out.println(new URLParser("/files/main_style.css?1429473249"));
        System.out.println(new URLParser("http://google.com"));
        System.out.println(new URLParser("https://google.com"));
        System.out.println(new URLParser("google.com"));
        System.out.println(new URLParser("https://google.com:123"));
        System.out.println(new URLParser("http://google.com:123"));
        System.out.println(new URLParser("google.com:80"));
                
        System.out.println(new URLParser("http://google.com").getBestGuessURL());
        System.out.println(new URLParser("https://google.com").getBestGuessURL());
        System.out.println(new URLParser("google.com").getBestGuessURL());
        System.out.println(new URLParser("https://google.com:123").getBestGuessURL());
        System.out.println(new URLParser("http://google.com:123").getBestGuessURL());
        System.out.println(new URLParser("google.com:80").getBestGuessURL());
        System.out.println(new URLParser("http://google.com/this/is/a/test?123=xa&123=222").getBestGuessURL());
        
        URLParser urlParser = new URLParser("google.com");
        System.out.println(urlParser.getPort(false) + " " +
                           urlParser.getPort(true));
        System.out.println(urlParser.getProtocol(false) + " " + 
                           urlParser.getProtocol(true));

       URLParser urlParser2 = new URLParser("http://google.com?test=${George}&value=${WOOT}");
       System.out.println(urlParser2.getBestGuessURL());
        
    }

    public URL getBestGuessURL() throws MalformedURLException {
        
        String url = getProtocol(true) + "://" + getHostname();
        
        // Here getPort(true) returns connectPort, because that field is already known not to be
        // -1. The port is kept for any protocol other than http and https.
        if (connectPort != -1 && ((isHTTP() && getPort(true) != 80) || (isHTTPS() && getPort(true) != 443) || 
             (!isHTTP() && !isHTTPS())))
            url += ":" + connectPort;
        
        boolean hasPath = path != null && path.length() > 0;
        boolean hasQuery = query != null && query.length() > 0;
        
        if ( hasPath ) {
            // A slash is added only when neither the URL nor the path supplies one. For example, a
            // path "a" becomes "/a".
            if ( !url.endsWith("/") && !path.startsWith("/") ) {
                url += "/";
            }
            url += path;
        }
        
        if ( hasQuery ) {
           // A '?' is added the same way, only when neither side already has one.
           if ( !url.endsWith("?") && !query.startsWith("?") ) {
              url += "?";
           }
           url += query;
        }
       
       
        return new URL(url);
    }

    public String getPath() {
        return path;

    }

    public String getQuery() {
        return query;
    }

    /**
     * The new query is used by later calls to getBestGuessURL, toString and getQuery.
     */
    public void setQuery(String query) {
        this.query = query;
    }
    
}
