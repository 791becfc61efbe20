/*
 * Picks a dual SIM adapter for the device and routes SIM operator queries and SMS sending through
 * it. The constructor probes adapter classes in a fixed order and keeps the first available one.
 * It then cross-checks that adapter against a ServiceSmsTelephony instance, and if the two slots
 * look like a single SIM it demotes the adapter to backup. Afterwards primary, when set, handles
 * per-slot calls, and otherwise secondary serves everything at slot 0.
 */
package com.quararex.youni.dualsim;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.quararex.youni.dualsim.telephony.CoolpadDualSim;
import com.quararex.youni.dualsim.telephony.ExtSimProvider;
import com.quararex.youni.dualsim.telephony.GeminiSimProvider;
import com.quararex.youni.dualsim.telephony.QrdDualSim;
import com.quararex.youni.dualsim.telephony.SamsungAltDualSim;
import com.quararex.youni.dualsim.telephony.SamsungDualSim;
import com.quararex.youni.dualsim.telephony.SamsungThirdDualSim;
import com.quararex.youni.dualsim.telephony.MSimReflectTelephony;
import com.quararex.youni.dualsim.telephony.SimSlotTelephony;
import com.quararex.youni.dualsim.telephony.SimSlotSmsTelephony;
import com.quararex.youni.dualsim.telephony.ServiceSmsTelephony;

public final class DualSimSelector {

    Context context;

    /**
     * primary handles per-slot calls; backup holds a probed adapter that the cross-check rejected;
     * secondary is a ServiceSmsTelephony, which the public constructor sets in every case.
     */
    DualSimAdapter primary;
    DualSimAdapter backup;
    DualSimAdapter secondary;

    /**
     * Holds the number of the adapter that probed available and keeps it even if that adapter is
     * later demoted; it stays -1 only when no probe succeeds.
     */
    int simType = -1;

    /**
     * This constructor leaves every adapter null, so getSimOperator returns null and
     * sendTextMessage does nothing.
     */
    private DualSimSelector() {
    }

    public DualSimSelector(Context context) {
        this.primary = null;
        this.backup = null;
        this.secondary = null;

        this.context = context;

        // Each block runs only while primary is still null, so the probe order sets priority: the
        // first available adapter wins and later ones are never constructed.
        if (this.primary == null) {
            DualSimAdapter t = new GeminiSimProvider(this.context);
            if (t.isAvailable()) {
                primary = t;
                simType = 1;
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new CoolpadDualSim(this.context);
            if (t.isAvailable()) {
                primary = t;
                simType = 7;
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new ExtSimProvider(this.context);
            if (t.isAvailable()) {
                primary = t;
                simType = 5;
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new SamsungThirdDualSim(this.context);
            if (t.isAvailable()) {
                // On the two listed Samsung models this adapter is skipped even though it is
                // available, and probing continues with SamsungDualSim.
                if ((Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL
                        .equalsIgnoreCase("SM-N9006"))
                        || (Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL
                                .equalsIgnoreCase("SM-N9008"))) {
                } else {
                    primary = t;
                    simType = 12;
                }
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new SamsungDualSim(this.context);
            if (t.isAvailable()) {
                // On GT-I9268 this adapter is skipped and probing falls through to
                // SamsungAltDualSim.
                if ((Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL
                        .equalsIgnoreCase("GT-I9268"))) {
                } else {
                    primary = t;
                    simType = 8;
                }
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new SamsungAltDualSim(this.context);
            if (t.isAvailable()) {
                // On GT-I939D this adapter is skipped and probing falls through to
                // MSimReflectTelephony.
                if ((Build.BRAND.equalsIgnoreCase("samsung") && Build.MODEL
                        .equalsIgnoreCase("GT-I939D"))) {
                } else {
                    primary = t;
                    simType = 9;
                }
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new MSimReflectTelephony(this.context);
            if (t.isAvailable()) {
                primary = t;
                simType = 6;
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new QrdDualSim(this.context);
            if (t.isAvailable()) {
                primary = t;
                simType = 3;
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new SimSlotSmsTelephony(this.context);
            if (t.isAvailable()) {
                primary = t;
                simType = 11;
            }
        }

        if (this.primary == null) {
            DualSimAdapter t = new SimSlotTelephony(this.context);
            if (t.isAvailable()) {
                primary = t;
                simType = 10;
            }
        }

        if (this.primary != null) {
            DualSimAdapter t = new ServiceSmsTelephony(this.context);
            // Slots 0 and 1 of the chosen adapter are compared with slot 0 of ServiceSmsTelephony:
            // s1 to s3 are device IDs, s4 to s6 operators, and s7 to s9 SIM states.
            String s1 = this.primary.getDeviceId(0);
            String s2 = this.primary.getDeviceId(1);
            String s3 = t.getDeviceId(0);

            String s4 = this.primary.getSimOperator(0);
            String s5 = this.primary.getSimOperator(1);
            String s6 = t.getSimOperator(0);

            int s7 = this.primary.getSimState2(0);
            int s8 = this.primary.getSimState2(1);
            int s9 = t.getSimState2(0);

            // the detected dual SIM implementation looks like a single SIM phone
            boolean wrong = false;
            // wrong is set when both slots report the same non-empty device ID or operator, or
            // when only the single-SIM instance reports one. Failing those, it is set when s9 is 5
            // but neither slot reports 5, or when s9 is anything other than 5. For example, s1 =
            // s2 = "A" sets wrong at once.
            if (!TextUtils.isEmpty(s1) && !TextUtils.isEmpty(s2) && s1.equals(s2)) {
                wrong = true;
            } else if (!TextUtils.isEmpty(s3) && TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) {
                wrong = true;
            } else if (!TextUtils.isEmpty(s4) && !TextUtils.isEmpty(s5) && s4.equals(s5)) {
                wrong = true;
            } else if (!TextUtils.isEmpty(s6) && TextUtils.isEmpty(s4) && TextUtils.isEmpty(s5)) {
                wrong = true;
            } else if (s9 == 5) {
                if (s7 != 5 && s8 != 5)
                    wrong = true;
            } else if (s9 == 5 || s9 == 5 || s9 == 5) {
            } else {
                wrong = true;
            }

            // the detected dual SIM implementation reports data of its own
            boolean altwrong = false;
            // altwrong marks evidence that the slots really differ: a second device ID or operator
            // unlike the first, or values the single-SIM instance does not report. With s1 = "A"
            // and s2 = "B", altwrong is true and the adapter is kept whatever wrong says.
            if (!TextUtils.isEmpty(s2) && !s2.equals(s1)) {
                altwrong = true;
            } else if (!TextUtils.isEmpty(s5) && !s5.equals(s4)) {
                altwrong = true;
            } else if (TextUtils.isEmpty(s3) && (!TextUtils.isEmpty(s1) || !TextUtils.isEmpty(s2))) {
                altwrong = true;
            } else if (TextUtils.isEmpty(s6) && (!TextUtils.isEmpty(s4) || !TextUtils.isEmpty(s5))) {
                altwrong = true;
            }

            // Demotion happens only when wrong is true and altwrong is false, and isAvailable then
            // reports false.
            if (altwrong || !wrong) {
                this.secondary = t;
            } else {
                this.backup = this.primary;
                this.primary = null;
                this.secondary = t;
            }
        } else {
            this.secondary = new ServiceSmsTelephony(this.context);
        }
    }

    public final boolean isAvailable() {
        return this.primary != null;
    }

    public final String getSimOperator(int slotId) {
        // With no primary, slotId is ignored and secondary is asked about slot 0.
        if (this.primary == null && this.secondary == null)
            return null;
        if (this.primary != null)
            return this.primary.getSimOperator(slotId);
        else
            return this.secondary.getSimOperator(0);
    }

    public final void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, int preferId) {
        // Without primary, the message goes through secondary at slot 0 whatever preferId is; if
        // both are null, nothing is sent.
        if (this.primary != null) {
            this.primary.sendTextMessage2(destinationAddress, scAddress, text, sentIntent, deliveryIntent, preferId);
        } else if (this.secondary != null)
            this.secondary.sendTextMessage2(destinationAddress, scAddress, text, sentIntent, deliveryIntent, 0);
    }
}
