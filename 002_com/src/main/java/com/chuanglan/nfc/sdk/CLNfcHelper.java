/*
 * Static helpers that let an Activity receive NFC tags through Android foreground dispatch and
 * pass them to the card reader. The hardware and switch checks (hasNfc, isNfcEnabled) come first.
 * In onResume, enableForegroundDispatch builds its filters and tech lists from the create* helpers
 * and registers the PendingIntent. In onNewIntent, getTagFromIntent pulls the Tag out of the
 * delivered intent, and in onPause, disableForegroundDispatch unregisters it. No state is kept
 * between calls: each method looks up the default adapter again and writes its result to the debug
 * log.
 */
package com.chuanglan.nfc.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;

import com.chuanglan.nfc.sdk.utils.CLLogUtils;

/**
 * NFC foreground dispatch helper for direct-call scenarios
 *
 * <p>Integrators use this helper to enable NFC foreground dispatch so that the
 * system routes NFC tag intents to their Activity.
 *
 * <p>Call sequence:
 * <pre>{@code
 * // onResume — enable NFC foreground dispatch
 * CLNfcHelper.enableForegroundDispatch(this, CLNfcHelper.createPendingIntent(this));
 *
 * // onNewIntent — filter NFC tag events
 * Tag tag = CLNfcHelper.getTagFromIntent(intent);
 * if (tag != null) {
 *     reader.readCardStart(tag, listener);
 * }
 *
 * // onPause — disable NFC foreground dispatch
 * CLNfcHelper.disableForegroundDispatch(this);
 * }</pre>
 */
public final class CLNfcHelper
{

    /**
     * All log lines from this class share the NFC tag, so they can be filtered together.
     */
    private static final String TAG = CLLogConstant.TAG_NFC;

    private CLNfcHelper()
    {
    }

    // ==================== NFC Hardware Check ====================

    /**
     * Check whether the device has NFC hardware
     *
     * @param context Context
     * @return true if the device has NFC hardware
     */
    public static boolean hasNfc(Context context)
    {
        // A null context is treated as no hardware rather than throwing.
        if (context == null)
        {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        // This only checks that the feature exists. The user may still have NFC switched off,
        // which isNfcEnabled covers.
        boolean result = pm.hasSystemFeature(PackageManager.FEATURE_NFC);
        CLLogUtils.d(TAG, "CLNfcHelper.hasNfc", "result=", result);
        return result;
    }

    /**
     * Check whether NFC is enabled (switch is on and adapter is usable)
     *
     * @param context Context
     * @return true if NFC is ready to use
     */
    public static boolean isNfcEnabled(Context context)
    {
        if (context == null)
        {
            return false;
        }
        android.nfc.NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // A device without NFC has no default adapter, so both a null adapter and a switched-off
        // adapter give false.
        boolean result = (adapter != null && adapter.isEnabled());
        CLLogUtils.d(TAG, "CLNfcHelper.isNfcEnabled", "result=", result);
        return result;
    }

    /**
     * Get the NFC adapter (null if the device has no NFC hardware)
     *
     * @param context Context
     * @return NfcAdapter instance, may be null
     */
    public static NfcAdapter getNfcAdapter(Context context)
    {
        if (context == null)
        {
            return null;
        }
        // Null here means the device has no NFC adapter, and the dispatch methods below check for
        // that before touching it.
        return NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Open the NFC settings page so the user can enable NFC
     *
     * @param activity Activity (used for startActivity)
     */
    public static void openNfcSettings(Activity activity)
    {
        if (activity == null)
        {
            return;
        }
        CLLogUtils.d(TAG, "CLNfcHelper.openNfcSettings");
        // Sends the user to the system NFC settings screen, since this class only checks the
        // switch and never changes it.
        Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
        activity.startActivity(intent);
    }

    // ==================== NFC Tag Parsing ====================

    /**
     * Check whether the given object is an NFC tag
     *
     * @param tag Object to check
     * @return true if the object is a {@link Tag}
     */
    public static boolean isNfcTag(Object tag)
    {
        // instanceof is false for null, so a null input yields false.
        boolean result = tag instanceof Tag;
        CLLogUtils.d(TAG, "CLNfcHelper.isNfcTag", "result=", result);
        return result;
    }

    // ==================== Foreground Dispatch ====================

    /**
     * Create a PendingIntent for foreground NFC dispatch
     *
     * @param activity The Activity that receives NFC tag intents
     * @return PendingIntent
     */
    public static PendingIntent createPendingIntent(Activity activity)
    {
        // Targets the same Activity class. With SINGLE_TOP, the running instance receives the tag
        // in onNewIntent instead of a new instance being launched. A null activity throws
        // NullPointerException here.
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 31 (S), a PendingIntent must declare its mutability. It has to be mutable so
        // the system can add the tag extras to it, while older versions accept 0.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getActivity(activity, 0, intent, flags);
    }

    /**
     * Create IntentFilters for supported NFC tag dispatch
     *
     * @return Array of IntentFilters
     */
    public static IntentFilter[] createIntentFilters()
    {
        // Registers two filters, one for the generic tag action and one for the tech action, so
        // the tag is delivered whichever of these actions the system uses for it.
        IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        return new IntentFilter[]{ndefFilter, techFilter};
    }

    /**
     * Create tech lists for supported NFC technologies
     *
     * @return 2D array of tech-class names
     */
    public static String[][] createTechLists()
    {
        // Each inner array holds a single technology. Android matches a tag when it has every
        // technology in some inner array, so a tag with any one listed technology qualifies.
        return new String[][]{
                {NfcA.class.getName()},
                {NfcB.class.getName()},
                {NfcF.class.getName()},
                {NfcV.class.getName()},
                {IsoDep.class.getName()},
                {MifareClassic.class.getName()},
                {MifareUltralight.class.getName()},
                {Ndef.class.getName()},
                {NdefFormatable.class.getName()},
        };
    }

    /**
     * Enable NFC foreground dispatch so that NFC tag events are delivered to the calling Activity.
     *
     * <p>Call this in {@code onResume()}.
     *
     * <p>IntentFilters and TechLists are created internally.
     *
     * @param activity      The Activity that will receive NFC tag intents
     * @param pendingIntent PendingIntent used for dispatch (see {@link #createPendingIntent(Activity)})
     */
    public static void enableForegroundDispatch(Activity activity, PendingIntent pendingIntent)
    {
        android.nfc.NfcAdapter adapter = getNfcAdapter(activity);
        // Dispatch is registered only when an adapter exists and NFC is switched on. Otherwise the
        // method returns after a log line, and the caller gets no other sign.
        if (adapter == null || !adapter.isEnabled())
        {
            CLLogUtils.d(TAG, "enableForegroundDispatch skipped: adapter unavailable");
            return;
        }
        // Android requires this call on the main thread while the Activity is resumed, which is
        // why it belongs in onResume.
        adapter.enableForegroundDispatch(activity, pendingIntent, createIntentFilters(), createTechLists());
        CLLogUtils.d(TAG, "enableForegroundDispatch", "activity=", activity.getClass().getSimpleName());
    }

    /**
     * Disable NFC foreground dispatch.
     *
     * <p>Call this in {@code onPause()} to release the foreground dispatch binding.
     *
     * @param activity The Activity that was registered for dispatch
     */
    public static void disableForegroundDispatch(Activity activity)
    {
        android.nfc.NfcAdapter adapter = getNfcAdapter(activity);
        // Unlike enabling, this does not check isEnabled, so it still unregisters if the user
        // switched NFC off after dispatch was enabled.
        if (adapter == null)
        {
            return;
        }
        adapter.disableForegroundDispatch(activity);
        CLLogUtils.d(TAG, "disableForegroundDispatch", "activity=", activity.getClass().getSimpleName());
    }

    /**
     * Extract the NFC Tag from an intent delivered by the system
     *
     * <p>Call this in {@code onNewIntent()} to get the Tag.
     *
     * <pre>{@code
     * Tag tag = CLNfcHelper.getTagFromIntent(intent);
     * if (tag != null) {
     *     reader.readCardStart(tag, listener);
     * }
     * }</pre>
     *
     * @param intent Delivered intent
     * @return Tag, or null if not an NFC intent
     */
    public static Tag getTagFromIntent(Intent intent)
    {
        if (intent == null)
        {
            return null;
        }
        // Returns null when the intent carries no tag extra, for example an intent that did not
        // come from NFC dispatch.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        CLLogUtils.d(TAG, "getTagFromIntent", "tag=", tag);
        return tag;
    }
}
