/*
 * Stand-in for the JWrapper launcher's parameteriser (jwrapper.JWParameteriser): reads and writes the launch
 * properties a launcher script carries (see jwrapper.jwutils.JWSystem.saveLauncherShortcutForVirtualApp).
 */
package jwrapper;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import jwrapper.jwutils.JWSystem;
import jwrapper.updater.JWLaunchProperties;

public class JWParameteriser {

    public Properties getParameters(File launcher) throws IOException {
        return JWLaunchProperties.readFile(launcher);
    }

    /** Replaces the launch properties of a launcher; with keepApp it still starts the app it started before. */
    public void setParameters(Properties props, File launcher, boolean keepApp) throws IOException {
        Properties p = new Properties();
        p.putAll(props);
        if (launcher.exists()) {
            String vapp = getParameters(launcher).getProperty(JWSystem.VAPP_PROPERTY);
            if (keepApp && vapp != null) p.setProperty(JWSystem.VAPP_PROPERTY, vapp);
        }
        JWSystem.writeLauncher(launcher, p);
    }
}
