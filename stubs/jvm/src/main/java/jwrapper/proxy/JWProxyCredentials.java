/*
 * Stand-in for the JWrapper launcher's proxy credentials (jwrapper.proxy.JWProxyCredentials).
 */
package jwrapper.proxy;

public class JWProxyCredentials {

    public static class Credentials {
        public String username;
        public String password;
    }
}
