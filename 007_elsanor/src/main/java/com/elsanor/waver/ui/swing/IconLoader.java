package com.elsanor.waver.ui.swing;

import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the icon of an IconId from the class path, once. A null id, or a missing image, gives no
 * icon (null), which clears a label's icon.
 */
public final class IconLoader {
    private static final Map<IconId, Icon> icons = new EnumMap<IconId, Icon>(IconId.class);

    private IconLoader() {
    }

    public static synchronized Icon load(IconId id) {
        if (id == null) {
            return null;
        }
        if (!icons.containsKey(id)) {
            URL url = IconLoader.class.getResource("icons/" + id.name().toLowerCase() + ".png");
            icons.put(id, url == null ? null : new ImageIcon(url));
        }
        return icons.get(id);
    }
}
