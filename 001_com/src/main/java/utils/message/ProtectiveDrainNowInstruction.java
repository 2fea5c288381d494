package utils.message;

/**
 * Extends Throwable rather than Exception, so catch (Exception) blocks do not catch it.
 */
public class ProtectiveDrainNowInstruction extends Throwable {

    public ProtectiveDrainNowInstruction(String s) {
        super(s);
    }
}
