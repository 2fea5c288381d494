/*
 * Decides which found executables FirewallAdder.addExes registers.
 */
package utils.ostools.win32;

import java.io.File;

public interface FWFilter
{
    public boolean allow(File f);
}
