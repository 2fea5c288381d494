/*
 * Stand-in for the JWrapper launcher's standard logging settings (jwrapper.logging.StdLogging): the sizes of an
 * app's log, an initial part kept whole and a circular part after it.
 */
package jwrapper.logging;

public class StdLogging {

    public static final int DEF_INITIAL_MB = 1;
    public static final int DEF_CIRCULAR_MB = 4;
}
