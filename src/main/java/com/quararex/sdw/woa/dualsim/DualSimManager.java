/*
 * Wraps telephony and SMS calls in a process-wide singleton that delegates to a dual-SIM
 * implementation loaded at runtime from a jar extracted from assets, and falls back to the
 * single-SIM TelephonyManager and SmsManager. getInstance extracts or refreshes the jar, loads its
 * class through a DexClassLoader, reads the disable preference and registers refreshReceiver. Most
 * getters route to the default slot, which is kept in the DUALSIM_DEFUALT_SIM preference and
 * shared across processes by broadcast. invalidate and the refresh broadcasts only mark the
 * singleton stale, so the rebuild happens on the next getInstance call. Callers must go through
 * getInstance before relying on instance, because the receivers and setDefaultSim read it
 * directly.
 */
package com.quararex.sdw.woa.dualsim;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.dualsim.JarExtractor;
import com.quararex.youni.dualsim.DualSimJarInterface;
import com.quararex.youni.dualsim.DualSimPaths;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.utils.ViewUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;

/**
 * 双卡手机接口类
 */
public final class DualSimManager {

    /**
     * Set by invalidate and cleared by getInstance when it rebuilds. While it is true, getInstance
     * constructs a new manager even though instance is non-null.
     */
    private static boolean resetPending = false;

    /**
     * Process-wide singleton. It is null before the first getInstance call and again after
     * stopDualSim or startDualSim.
     */
    private static DualSimManager instance;

    /**
     * Object created from the class loaded out of the extracted jar. It stays null when loading or
     * construction failed, and each method checks that before delegating.
     */
    private DualSimJarInterface simInterface;

    /**
     * Default slot index, or -1 while unset. getDefaultSim fills it lazily, setDefaultSim changes
     * it, and refreshReceiver reloads it when another process changes it.
     */
    private int defaultSlot = -1;

    /**
     * Read from a preference when the manager is built. When true, every method that checks it
     * uses the single-SIM APIs even if simInterface loaded.
     */
    private boolean dualSimDisabled = false;

    /**
     * Compared with the process_name extra so that a process ignores its own default-SIM
     * broadcasts. It keeps "unknown" only until getInstance overwrites it.
     */
    private String processName = "unknown";

    private DualSimManager(Context context) {
        // telephonyManager is the target of every single-SIM fallback path. The other fields are
        // filled in by getInstance after construction.
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Rebuilds the singleton when none exists or after invalidate(); not synchronized, so
     * concurrent first calls can create two instances and register two receivers.
     */
    public static DualSimManager getInstance(Context context) {
        if ((instance == null) || resetPending) {
            // From here on, the jar object, the preferences code and the receiver registration all
            // receive the application context rather than the caller's component.
            context = context.getApplicationContext();

            // The previous instance and reset flag are captured but not used afterwards.
            DualSimManager tmp = instance;
            boolean tmpResetPending = resetPending;
            // Cleared before the rebuild, so one invalidate call leads to exactly one rebuild.
            resetPending = false;

            instance = new DualSimManager(context);

            // Set before the receiver is registered, so the first default-SIM broadcast can
            // already be matched against this process.
            instance.processName = ViewUtils.getProcessName(context);

            DualSimManager dualSimManager = DualSimManager.instance;
            // Empty when the jar was never extracted. In that case the else branch extracts it.
            String path = AppContext.getPreference("dualsim_jar", "");

            // The extracted jar is reused only if its stored version equals 7; otherwise it is
            // recopied from assets and the version is recorded.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                // The default "-1" forces a recopy when no version is stored. For example, a
                // stored "6" recopies the jar and a stored "7" reuses it. A non-numeric stored
                // value makes parseInt throw NumberFormatException.
                int prevVersion = Integer.parseInt(AppContext.getPreference("dualsim_jar_version", "-1"));
                if (prevVersion != 7) {
                    JarExtractor.copyJarFromAssets(context);
                    // The path read above is deleted after copying; this relies on
                    // copyJarFromAssets storing a new path in the dualsim_jar preference, which is
                    // reread below.
                    new File(path).delete();
                    AppContext.putPreference("dualsim_jar_version", "7");
                }
            } else {
                JarExtractor.copyJarFromAssets(context);
                new File(path).delete();
                AppContext.putPreference("dualsim_jar_version", "7");
            }
            path = AppContext.getPreference("dualsim_jar", "");
            File jarFile = new File(path);
            // The jar is loaded dynamically; if loading or construction fails, simInterface stays
            // null and every method falls back to the single-SIM TelephonyManager.
            DexClassLoader classLoader = new DexClassLoader(
                    jarFile.getAbsolutePath(), DualSimPaths.FILES_DIR, null,
                    context.getClassLoader());
            // The class name must exist in the jar, and the class must have a public constructor
            // taking a Context. The cast succeeds only if the class implements the
            // DualSimJarInterface seen by this app; parent-first delegation to
            // context.getClassLoader() resolves that interface from the app.
            try {
                Class<?> DualSimClass = classLoader
                        .loadClass("com.quararex.youni.dualsim.DualSimJar");
                Constructor<?> DualSimConstructor = DualSimClass
                        .getConstructor(Context.class);
                dualSimManager.simInterface = (DualSimJarInterface) DualSimConstructor
                        .newInstance(context);
            } catch (Exception e) {
                // Every exception, including ClassCastException, is only logged. Construction of
                // the singleton therefore continues without dual-SIM support.
                e.printStackTrace();
            }
 
            // Only the exact string "true" disables dual-SIM. Any other value, such as "TRUE",
            // leaves it enabled.
            if ("true".equals(AppContext.getPreference("disable_phone_width_dual_sim", "false"))) {
                dualSimManager.dualSimDisabled = true;

            }

            DualSimManager manager = DualSimManager.instance;
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_refresh_dualsim");
            filter.addAction("android.intent.action.SIM_STATE_CHANGED");
            filter.addAction("action_refresh_default_sim");
            // Registered on the application context so the receiver outlives any activity;
            // invalidate() must unregister it before a rebuild.
            context.getApplicationContext().registerReceiver(manager.refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            // This flag lets invalidate unregister the receiver only once. Unregistering a
            // receiver that is not registered makes Android throw IllegalArgumentException.
            manager.receiverRegistered = true;

        }
        // Returns the singleton, whether it was reused or just built. The locals dualSimManager
        // and manager both refer to this same object.
        return DualSimManager.instance;

    }

    /**
     * Unregisters the current receiver and marks the singleton stale; the next getInstance call
     * builds a fresh one.
     */
    public static void invalidate(Context context) {
        // With no instance yet, only the reset flag is set.
        if (instance != null) {
            DualSimManager manager = instance;
            if (manager.receiverRegistered) {
                context.getApplicationContext().unregisterReceiver(manager.refreshReceiver);
                manager.receiverRegistered = false;
            }
        }
        // A caller still holding the old manager keeps using it and its simInterface until it
        // calls getInstance again.
        resetPending = true;

    }

    /**
     * True from registerReceiver in getInstance until unregisterReceiver in invalidate.
     */
    private boolean receiverRegistered = false;

    /**
     * Reacts only to action_stop_dualsim. Any other action is ignored.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("action_stop_dualsim".equals(intent.getAction())) {
                stopDualSim(context);
            }

        }
    };

    /**
     * Reacts only to action_start_dualsim. Any other action is ignored.
     */
    BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("action_start_dualsim".equals(intent.getAction())) {
                startDualSim(context);
            }

        }
    };

    /**
     * Assigned in the constructor and used whenever the dual-SIM path is skipped.
     */
    TelephonyManager telephonyManager = null;

    /**
     * Handles the three actions added to the filter in getInstance. It only updates state; nothing
     * is rebuilt inside onReceive.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("action_refresh_dualsim".equals(intent.getAction())) {
                // Marks the singleton stale and unregisters this receiver. The manager is rebuilt
                // on the next getInstance call.
                DualSimManager.invalidate(context);

            } else if ("android.intent.action.SIM_STATE_CHANGED".equals(intent
                    .getAction())) {
                // A SIM becoming ready on a phone only suspected of being dual-SIM triggers a
                // rebuild so the jar can detect it again; simInterface is non-null here because
                // isSuspectDualSim returned true.
                if (!isSupportedDualSim() && isSuspectDualSim()) {
                    int state = simInterface.getSimState(0);
                    if (state == TelephonyManager.SIM_STATE_READY) {
                        DualSimManager.invalidate(context);
                    }
                }
            } else if ("action_refresh_default_sim".equals(intent.getAction())) {
                // Extra set by setDefaultSim from the sender's processName.
                String process = intent.getStringExtra("process_name");
                // Broadcasts from this same process are ignored, since setDefaultSim already
                // updated the field locally; other processes reload from preferences.
                if (!instance.processName.equals(process)) {
                    // The slot is reloaded from preferences, so a stored -1 returns this process
                    // to the unset state. The next getDefaultSim call then reads the preference
                    // again.
                    int oldDefaultSIm = defaultSlot;
                    defaultSlot = Integer.parseInt(AppContext.getPreference("DUALSIM_DEFUALT_SIM", String.valueOf(-1)));
                }
            }
        }
    };

    /**
     * Unregisters stopReceiver and clears the singleton without unregistering refreshReceiver.
     */
    public static void stopDualSim(Context context) {
        // Reads the current singleton, so it acts on whichever manager instance holds at broadcast
        // time.
        DualSimManager manager = DualSimManager.instance;
        context.getApplicationContext().unregisterReceiver(manager.stopReceiver);
        // The next getInstance call builds a new manager.
        instance = null;
    }

    /**
     * Follows the same pattern as stopDualSim for startReceiver: it unregisters through the
     * application context, then clears the singleton so the next getInstance call rebuilds it.
     */
    public static void startDualSim(Context context) {
        DualSimManager manager = DualSimManager.instance;
        context.getApplicationContext().unregisterReceiver(manager.startReceiver);
        instance = null;
    }

    /**
     * Static copy of PROJECTION with "device_id" appended as the last column. With a PROJECTION of
     * 10 columns, for example, the result has 11 entries and index 10 is "device_id".
     */
    public static String[] getFieldNames() {
        String[] fieldNames = new String[MessageListAdapter.PROJECTION.length + 1];
        System.arraycopy(MessageListAdapter.PROJECTION, 0, fieldNames, 0,
                MessageListAdapter.PROJECTION.length);
        fieldNames[fieldNames.length - 1] = "device_id";
        return fieldNames;
    }

    /**
     * Returns false instead of throwing when the jar did not load. refreshReceiver depends on
     * this.
     */
    public final boolean isSupportedDualSim() {
        if (simInterface == null) {
            return false;
        }
        return simInterface.isSupportedDualSim();
    }

    public final boolean isSuspectDualSim() {
        if (simInterface == null) {
            return false;
        }
        return simInterface.isSuspectDualSim();
    }

    /**
     * -1 means there is no dual-SIM interface. Any other value comes from the jar.
     */
    public final int getDualSimType() {
        if (simInterface == null) {
            return -1;
        }
        return simInterface.getDualSimType();
    }

    /**
     * Returns null without the jar. getAllSimFieldNames then puts null in its last column.
     */
    public final String getSimFieldName() {
        if (simInterface == null) {
            return null;
        }
        return simInterface.getSimFieldName();
    }

    /**
     * Persists the new default slot and notifies other processes; no-op when the slot is
     * unchanged.
     */
    public final void setDefaultSim(int defaultSlot) {
        // Compares with the field, not with getDefaultSim. While the field is still -1, passing
        // the already stored value still rewrites the preference and sends a broadcast.
        if (defaultSlot != this.defaultSlot) {
            int oldDefaultSim = this.defaultSlot;
            this.defaultSlot = defaultSlot;

            // Stored as a decimal string that getDefaultSim and refreshReceiver read back with
            // Integer.parseInt.
            AppContext.putPreference("DUALSIM_DEFUALT_SIM", new StringBuilder(String
                    .valueOf(this.defaultSlot)).toString());
            Intent intent = new Intent("action_refresh_default_sim");
            // Tags the broadcast with this process's name so that refreshReceiver in the same
            // process skips it.
            intent.putExtra("process_name", instance.processName);

            // The receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts from the
            // same app reach refreshReceiver in other processes.
            AppContext.getInstance().sendBroadcast(intent);
        }

    }

    /**
     * -1 means not yet loaded; the stored value is read lazily, and a stored -1 causes a reread on
     * every call.
     */
    public final int getDefaultSim() {
        // For example, a stored "1" is read once and cached. Later calls return 1 without reading
        // the preference.
        if (defaultSlot == -1) {
            defaultSlot = Integer.parseInt(AppContext.getPreference("DUALSIM_DEFUALT_SIM", "-1"));
        }
        return defaultSlot;
    }

    /**
     * Returns false without the jar, so callers take the path with no separate SIM-id query.
     */
    public final boolean needsSeparateSimIdQuery() {
        if (simInterface == null) {
            return false;
        }
        return simInterface.needQuerySimIdSperately();
    }

    /**
     * Assumes simInterface is non-null; throws NullPointerException when the jar failed to load.
     */
    public final boolean isBothSimReady() {
        // Passes indices 0 and 1 directly to the jar, without mapping them through getSlotId.
        return (simInterface.getSimState(0) == TelephonyManager.SIM_STATE_READY && simInterface
                .getSimState(1) == TelephonyManager.SIM_STATE_READY);
    }

    /**
     * Unlike getFieldNames, the last column is the jar's SIM field name rather than "device_id",
     * and it is null without the jar.
     */
    public final String[] getAllSimFieldNames() {
        String[] names = new String[MessageListAdapter.PROJECTION.length + 1];
        System.arraycopy(MessageListAdapter.PROJECTION, 0, names, 0,
                MessageListAdapter.PROJECTION.length);
        names[names.length - 1] = getSimFieldName();
        return names;
    }

    /**
     * Maps a hardware slot id to index 0 or 1; returns -1 when unknown or when no dual-SIM
     * interface exists.
     */
    public final int getSlotIndexOf(int slotId) {
        // Checks the first slot id before the second, so index 0 wins if both ids are equal. If
        // the jar reports ids 5 and 6, for example, 5 maps to 0, 6 maps to 1 and 7 maps to -1.
        if ((simInterface != null) && slotId == simInterface.getFirstSlotId()) {
            return 0;
        } else if ((simInterface != null)
                && slotId == simInterface.getSecondSlotId()) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Inverse of getSlotIndexOf. Any index other than 0 or 1, or a missing jar, gives -1.
     */
    public final int getSlotId(int slotIndex) {
        if (slotIndex == 0 && simInterface != null) {
            return simInterface.getFirstSlotId();
        } else if (slotIndex == 1 && simInterface != null) {
            return simInterface.getSecondSlotId();
        }
        return -1;
    }

    /**
     * 返回当前运营商及电话号码的简要信息
     */
    public final String getOperatorLabel(int slot) {
        // Despite its name this holds the MCC+MNC operator code, e.g. "46001"; known codes map to
        // localized carrier names.
        String nubmber = simInterface != null ? simInterface.getSimOperator(slot) : telephonyManager.getSimOperator();
        // A null or empty line number becomes "", so the result never contains the text "null".
        String desc = simInterface != null ? simInterface.getLine1Number(slot) : telephonyManager.getLine1Number();
        if (TextUtils.isEmpty(desc)) {
            desc = "";
        }
        // For example, code "46001" with number "123" yields the operator_china_unicom string
        // followed by " 123". An unlisted code with SIM name "X" yields "X 123".
        if (!TextUtils.isEmpty(nubmber)) {
            // Several codes share one carrier label, so the phone number is prefixed with that
            // label.
            if (nubmber.equals("46000") || nubmber.equals("46002")
                    || nubmber.equals("46007")) {
                desc = AppContext.getInstance().getString(R.string.operator_china_mobile)
                        + " " + desc;

            } else if (nubmber.equals("46001")) {
                desc = AppContext.getInstance().getString(R.string.operator_china_unicom)
                        + " " + desc;
            } else if (nubmber.equals("46003")) {
                desc = AppContext.getInstance().getString(R.string.operator_china_telecom)
                        + " " + desc;
            } else {
                // An unlisted code falls back to the SIM's operator name. If that name is empty,
                // only the number is returned.
                String operatorName = simInterface != null ? simInterface.getSimOperatorName(slot) : telephonyManager.getSimOperatorName();
                if (!TextUtils.isEmpty(operatorName)) {
                    desc = operatorName + " " + desc;
                }
            }
        } else {
            // With no operator code, the same name fallback applies. If both the name and the
            // number are empty, the result is "".
            String operatorName = simInterface != null ? simInterface.getSimOperatorName(slot) : telephonyManager.getSimOperatorName();
            if (!TextUtils.isEmpty(operatorName)) {
                desc = operatorName + " " + desc;
            }
        }
        // When the number is empty but a label was found, the result ends with a space, for
        // example "Label ".
        return desc;

    }

    public final String getSubscriberId() {
        // Getters below share one rule: fall back to TelephonyManager when dual-SIM is disabled or
        // unavailable, otherwise query the default slot, treating unset (-1) as slot 0.
        if (dualSimDisabled || simInterface == null) {

            // Here the default slot is ignored entirely; the single-SIM subscriber id is returned.
            return telephonyManager.getSubscriberId();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        // defaultSlot is 0 or 1 here, or whatever index was stored through setDefaultSim.
        return simInterface.getSubscriberId(defaultSlot);

    }

    public final int getSimState() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getSimState();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getSimState(defaultSlot);

    }

    public final String getSimSerialNumber() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getSimSerialNumber();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getSimSerialNumber(defaultSlot);

    }

    public final String getSimOperator() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getSimOperator();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getSimOperator(defaultSlot);

    }

    public final String getSimOperatorName() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getSimOperatorName();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getSimOperatorName(defaultSlot);

    }

    public final String getSimCountryIso() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getSimCountryIso();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getSimCountryIso(defaultSlot);

    }

    public final String getNetworkOperator() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getNetworkOperator();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getNetworkOperator(defaultSlot);

    }

    public final String getNetworkCountryIso() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getNetworkCountryIso();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getNetworkCountryIso(defaultSlot);

    }

    public final String getNetworkOperatorName() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getNetworkOperatorName();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getNetworkOperatorName(defaultSlot);

    }

    public final int getNetworkType() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getNetworkType();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getNetworkType(defaultSlot);

    }

    public final int getPhoneType() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getPhoneType();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getPhoneType(defaultSlot);

    }

    /**
     * Uses the same default-slot rule as the other getters, so the device id returned follows the
     * slot chosen by setDefaultSim.
     */
    public final String getDeviceId() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getDeviceId();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getDeviceId(defaultSlot);

    }

    public final CellLocation getCellLocation() {
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getCellLocation();
        }

        int defaultSlot = getDefaultSim();
        if (defaultSlot == -1) {
            defaultSlot = 0;
        }
        return simInterface.getCellLocation(defaultSlot);

    }

    public final void sendSms(String destinationAddress, String scAddress,
            String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        if (dualSimDisabled || simInterface == null) {
            // The platform's default SmsManager picks the SIM itself, so the stored default slot
            // has no effect on this path.
            SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress,
                    text, sentIntent, deliveryIntent);
        } else {

            // An unset default (-1) sends on slot 0, matching the getters above.
            int defaultSlotId = getDefaultSim();
            if (defaultSlotId == -1) {

                defaultSlotId = 0;
            }
            simInterface.sendTextMessage(destinationAddress, scAddress, text, sentIntent,
                    deliveryIntent, defaultSlotId);
        }
    }

    /*
     * 按slot_id获取
     */
    public final int getSimStateForSlot(int slotId) {
        // Without dual-SIM support slotId is ignored and the single-SIM state is returned.
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getSimState();
        }

        // slotId goes to the jar unchanged, with no conversion through getSlotId or
        // getSlotIndexOf.
        return simInterface.getSimState(slotId);

    }

    /*
     * 按slot_id获取
     */
    public final String getSubscriberIdForSlot(int slotId) {
        // Like getSimStateForSlot, this ignores slotId on the fallback path.
        if (dualSimDisabled || simInterface == null) {
            return telephonyManager.getSubscriberId();
        }

        return simInterface.getSubscriberId(slotId);
    }

    /*
     * 按slot_id获取
     */
    public final void sendSmsOnSlot(String destinationAddress,
            String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent, int slotId) {

        // Like sendSms, this forwards scAddress and both PendingIntents in both paths.
        if (dualSimDisabled || simInterface == null) {
            // slotId is ignored here; the platform's default SmsManager chooses the SIM.
            SmsManager.getDefault().sendTextMessage(destinationAddress,
                    scAddress, text, sentIntent, deliveryIntent);
        } else {
            // Unlike sendSms there is no substitution for -1, so the caller supplies the slot
            // value that the jar receives.
            simInterface.sendTextMessage(destinationAddress, scAddress, text,
                    sentIntent, deliveryIntent, slotId);

        }
    }

}
