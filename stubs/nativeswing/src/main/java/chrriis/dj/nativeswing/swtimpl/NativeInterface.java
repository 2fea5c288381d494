/*
 * Stand-in for the native-swing library's NativeInterface, which no registry serves. 009_mx opens it only on
 * Windows, to embed native components; here there are none, so opening does nothing.
 */
package chrriis.dj.nativeswing.swtimpl;

public final class NativeInterface {

    private NativeInterface() {
    }

    public static void open() {
    }
}
