/*
 * Holds static shared state: the card reader in use and a weakly held Android Context.
 */
package app.card;

import android.content.Context;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

public final class ContextHolder {
    // 静态字段
    public static CardReader cardReader;
    @NotNull
    public static WeakReference<Context> contextRef;

    public static final ContextHolder instance;

    static {
        instance = new ContextHolder();
        // It starts empty, so get() returns null until it is replaced.
        contextRef = new WeakReference<>(null);
    }

}
