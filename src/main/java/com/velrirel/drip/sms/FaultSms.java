/*
 * Translates three-character status codes from the controller into readable SMS text, and
 * separately says whether a code is in the set the app treats as a fault. Both static methods
 * switch on the exact code string, so callers must pass the zero-padded form such as "003"; "3"
 * matches no case. smsMessage stores its result in a static field before returning it, so that
 * field holds the text of the most recent call. The lookups are independent, but every code for
 * which checkFault returns true has non-empty text in smsMessage.
 */
package com.velrirel.drip.sms;

public class FaultSms {
    /**
     * Shared by every call to smsMessage and overwritten on each one, including with an empty
     * string for codes without text; it is the empty string until the first lookup.
     */
    static String smsMessage = "";

    /**
     * Matches the whole code string against each case; a null code throws NullPointerException
     * from the String switch, and the result is never null because every branch, default included,
     * assigns a string literal.
     */
    public static String smsMessage(String faultCode) {
        switch (faultCode) {
            // Code "000" gives no text, the same result as an unknown code, so callers cannot tell
            // the two apart from the returned string alone.
            case "000":
                smsMessage = "";
                break;
            // Only "001" and "002" differ by phase wording here; "003" carries none and is one of
            // the codes checkFault reports as a fault.
            case "001":
                smsMessage = "AUTO ON POWER ON MOTOR ON MOTOR STARTED WITH 3 PHASE";
                break;
            case "002":
                smsMessage = "AUTO ON POWER ON MOTOR ON MOTOR STARTED WITH 2 PHASE";
                break;
            case "003":
                smsMessage = "AUTO ON POWER OF MOTOR OF";
                break;
            // Codes "004" through "019" come in pairs by cause: the even code of each pair ends in
            // "3 PHASE" and the following odd code in "2 PHASE", so "004" and "005" share the
            // cyclic on time cause.
            case "004":
                smsMessage = "MOTOR ON BECAUSE OF CYCLIC ON TIME MOTOR STARTED WITH 3 PHASE";
                break;
            case "005":
                smsMessage = "MOTOR ON BECAUSE OF CYCLIC ON TIME MOTOR STARTED WITH 2 PHASE";
                break;
            case "006":
                smsMessage = "MOTOR ON BECAUSE OF AUTO MOBILE SWITCH MOTOR STARTED WITH 3 PHASE";
                break;
            case "007":
                smsMessage = "MOTOR ON BECAUSE OF AUTO MOBILE SWITCH MOTOR STARTED WITH 2 PHASE";
                break;
            case "008":
                smsMessage = "MOTOR ON BECAUSE OF GREEN RTC  MOTOR STARTED WITH 3 PHASE";
                break;
            case "009":
                smsMessage = "MOTOR ON BECAUSE OF GREEN RTC  MOTOR STARTED WITH 2 PHASE";
                break;
            case "010":
                smsMessage = "MOTOR ON BECAUSE OF RTC ON TIME MOTOR STARTED WITH 3 PHASE";
                break;
            case "011":
                smsMessage = "MOTOR ON BECAUSE OF RTC ON TIME MOTOR STARTED WITH 2 PHASE";
                break;
            case "012":
                smsMessage = "MOTOR ON BECAUSE OF UPPER TANK EMPTY MOTOR STARTED WITH 3 PHASE";
                break;
            case "013":
                smsMessage = "MOTOR ON BECAUSE OF UPPER TANK EMPTY MOTOR STARTED WITH 2 PHASE";
                break;
            case "014":
                smsMessage = "MOTOR ON BECAUSE OF SUMP TANK FULL MOTOR STARTED WITH 3 PHASE";
                break;
            case "015":
                smsMessage = "MOTOR ON BECAUSE OF SUMP TANK FULL MOTOR STARTED WITH 2 PHASE";
                break;
            case "016":
                smsMessage = "MOTOR ON BECAUSE OF RESTART TIMER MOTOR STARTED WITH 3 PHASE";
                break;
            case "017":
                smsMessage = "MOTOR ON BECAUSE OF RESTART TIMER MOTOR STARTED WITH 2 PHASE";
                break;
            case "018":
                smsMessage = "MOTOR ON BECAUSE OF TARGET MOTOR STARTED WITH 3 PHASE";
                break;
            case "019":
                smsMessage = "MOTOR ON BECAUSE OF TARGET MOTOR STARTED WITH 2 PHASE";
                break;
            // "020" and "021" describe auto off with power on or off; only "021" is in
            // checkFault's list, so "020" returns text but checkFault("020") is false.
            case "020":
                smsMessage = "AUTO OF POWER ON MOTOR OF";
                break;
            case "021":
                smsMessage = "AUTO OF POWER OF MOTOR OF";
                break;
            // Codes "022" to "030" give a reason the motor stopped; checkFault returns true for
            // each of them except "023", so the fault set cannot be inferred from the message
            // wording.
            case "022":
                smsMessage = "MOTOR OF BECAUSE OF UPPER TANK FULL";
                break;
            case "023":
                smsMessage = "MOTOR OF BECAUSE OF LOWER TANK EMPTY";
                break;
            case "024":
                smsMessage = "MOTOR OF BECAUSE OF MOBILE AUTO SWITCH";
                break;
            case "025":
                smsMessage = "MOTOR OF BECAUSE OF DRY RUN MOTOR STARTED WITH 3 PHASE";
                break;
            case "026":
                smsMessage = "MOTOR OF BECAUSE OF DRY RUN MOTOR STARTED WITH 2 PHASE";
                break;
            case "027":
                smsMessage = "MOTOR OF BECAUSE OF  CYCLIC TRIP";
                break;
            case "028":
                smsMessage = "MOTOR OF BECAUSE OF  ZONE CYCLLE COMPLETED";
                break;
            case "029":
                smsMessage = "MOTOR OF BECAUSE OF GRTC PROGRAM TIME REACHED,";
                break;
            case "030":
                smsMessage = "MOTOR OF BECAUSE OF RTC PROGRAM";
                break;
            // Codes "031" to "039" report the power state with auto on or off; in checkFault only
            // "037" to "039" are listed.
            case "031":
                smsMessage = "POWER ON AUTO ON POWER ON WITH 3 PHASE";
                break;
            case "032":
                smsMessage = "POWER ON AUTO OF POWER ON WITH 3 PHASE AUTO RESTART OFF";
                break;
            case "033":
                smsMessage = "POWER ON AUTO OF POWER ON WITH 3 PHASE";
                break;
            case "034":
                smsMessage = "POWER ON AUTO ON POWER ON WITH 2 PHASE";
                break;
            case "035":
                smsMessage = "POWER ON AUTO OF POWER ON WITH 2 PHASE AUTO RESTART OFF";
                break;
            case "036":
                smsMessage = "POWER ON AUTO OF POWER ON WITH 2 PHASE";
                break;
            case "037":
                smsMessage = "POWER OF AUTO ON MOTOR OFF";
                break;
            case "038":
                smsMessage = "POWER OF AUTO OF MOTOR OFF AUTO RESET OFF";
                break;
            case "039":
                smsMessage = "POWER OF AUTO OF MOTOR OFF";
                break;
            // Codes "040" to "043" are all in checkFault's list, so each one yields both text here
            // and true there.
            case "040":
                smsMessage = "AUTO ON POWER ON MOTOR OF";
                break;
            case "041":
                smsMessage = "AUTO ON POWER OF MOTOR OF";
                break;
            case "042":
                smsMessage = "MOTOR OF POWER ON";
                break;
            case "043":
                smsMessage = "MOTOR OF POWER OF";
                break;
            // "044" and "045" have explicit cases that still produce an empty string, so they
            // behave exactly like the default branch.
            case "044":
                smsMessage = "";
                break;
            case "045":
                smsMessage = "";
                break;
            // Codes "046" to "062" cover the other outputs (fertilizer pump, night light, green
            // light, fan and fog), and none of them is in checkFault's list.
            case "046":
                smsMessage = "FERTILIZER PUMP";
                break;
            case "047":
                smsMessage = "NIGHT LIGHT ON";
                break;
            case "048":
                smsMessage = "NIGHT LIGHT OFF";
                break;
            // "048" and "049" return the same text, as do "052" and "053", so the received code
            // cannot be recovered from the message.
            case "049":
                smsMessage = "NIGHT LIGHT OFF";
                break;
            case "050":
                smsMessage = "GREEN LIGHT OFF";
                break;
            case "051":
                // The ",DT" suffix is part of the literal and is returned unchanged; nothing is
                // substituted into it.
                smsMessage = "GREEN LIGHT ON BECAUSE OF CYCLIC TIMER,DT";
                break;
            case "052":
                smsMessage = "GREEN LIGHT OFF BECAUSE OF CYCLIC TIMER,DT";
                break;
            case "053":
                smsMessage = "GREEN LIGHT OFF BECAUSE OF CYCLIC TIMER,DT";
                break;
            case "054":
                smsMessage = "GREEN FAN OFF BECAUSE OF RTC,DT";
                break;
            case "055":
                smsMessage = "GREEN FAN ON BECAUSE OF CYCLIC TIMER,DT";
                break;
            case "056":
                smsMessage = "GREEN FAN OFF BECAUSE OF CYCLIC TIMER,DT";
                break;
            case "057":
                smsMessage = "GREEN FOG ON BECAUSE OF RTC,DT";
                break;
            case "058":
                smsMessage = "GREEN FOG OFF BECAUSE OF RTC,DT";
                break;
            // "059", "060" and the run "063" to "100" all give an empty string, the same as
            // default; giving one of them text only means changing its assignment.
            case "059":
                smsMessage = "";
                break;
            case "060":
                smsMessage = "";
                break;
            case "061":
                smsMessage = "GREEN FOG CYCLE COMPLETED";
                break;
            case "062":
                smsMessage = "GREEN FOG CYCLE RESET BACAUSE OF CYCLIC TIMER,DT";
                break;
            case "063":
                smsMessage = "";
                break;
            case "064":
                smsMessage = "";
                break;
            case "065":
                smsMessage = "";
                break;
            case "066":
                smsMessage = "";
                break;
            case "067":
                smsMessage = "";
                break;
            case "068":
                smsMessage = "";
                break;
            case "069":
                smsMessage = "";
                break;
            case "070":
                smsMessage = "";
                break;
            case "071":
                smsMessage = "";
                break;
            case "072":
                smsMessage = "";
                break;
            case "073":
                smsMessage = "";
                break;
            case "074":
                smsMessage = "";
                break;
            case "075":
                smsMessage = "";
                break;
            case "076":
                smsMessage = "";
                break;
            case "077":
                smsMessage = "";
                break;
            case "078":
                smsMessage = "";
                break;
            case "079":
                smsMessage = "";
                break;
            case "080":
                smsMessage = "";
                break;
            case "081":
                smsMessage = "";
                break;
            case "082":
                smsMessage = "";
                break;
            case "083":
                smsMessage = "";
                break;
            case "084":
                smsMessage = "";
                break;
            case "085":
                smsMessage = "";
                break;
            case "086":
                smsMessage = "";
                break;
            case "087":
                smsMessage = "";
                break;
            case "088":
                smsMessage = "";
                break;
            case "089":
                smsMessage = "";
                break;
            case "090":
                smsMessage = "";
                break;
            case "091":
                smsMessage = "";
                break;
            case "092":
                smsMessage = "";
                break;
            case "093":
                smsMessage = "";
                break;
            case "094":
                smsMessage = "";
                break;
            case "095":
                smsMessage = "";
                break;
            case "096":
                smsMessage = "";
                break;
            case "097":
                smsMessage = "";
                break;
            case "098":
                smsMessage = "";
                break;
            case "099":
                smsMessage = "";
                break;
            case "100":
                smsMessage = "";
                break;
            // Codes "101" to "114" are further stop reasons, and checkFault reports each as a
            // fault; "101"/"102", "105"/"106", "110"/"111" and "112"/"113" are again 3 PHASE and 2
            // PHASE pairs.
            case "101":
                smsMessage = "MOTOR OF BECAUSE OF STARTER TRIP MOTOR STARTED WITH 3 PHASE";
                break;
            case "102":
                smsMessage = "MOTOR OF BECAUSE OF STARTER TRIP MOTOR STARTED WITH 2 PHASE";
                break;
            case "103":
                smsMessage = "MOTOR OF BECAUSE OF PRESSURE SWITCH OPEN";
                break;
            case "104":
                smsMessage = "MOTOR OF BECAUSE OF MAXIMUM RUN TIME REACHED";
                break;
            case "105":
                smsMessage = "MOTOR OF BECAUSE OF OVER LOAD MOTOR STARTED WITH 3 PHASE";
                break;
            case "106":
                smsMessage = "MOTOR OF BECAUSE OF OVER LOAD MOTOR STARTED WITH 2 PHASE";
                break;
            case "107":
                smsMessage = "MOTOR OF BECAUSE OF SINGLE PHASEING";
                break;
            case "108":
                smsMessage = "MOTOR OF BECAUSE OF REVERSE PHASEING";
                break;
            case "109":
                smsMessage = "MOTOR OF BECAUSE OF  CURRENT SENSING SPP";
                break;
            case "110":
                smsMessage = "MOTOR OF BECAUSE OF  LOW VOLTAGE MOTOR STARTED WITH 3 PHASE";
                break;
            case "111":
                smsMessage = "MOTOR OF BECAUSE OF  LOW VOLTAGE MOTOR STARTED WITH 2 PHASE";
                break;
            case "112":
                smsMessage = "MOTOR OF BECAUSE OF  HIGH VOLTAGE MOTOR STARTED WITH 3 PHASE";
                break;
            case "113":
                smsMessage = "MOTOR OF BECAUSE OF  HIGH VOLTAGE MOTOR STARTED WITH 2 PHASE";
                break;
            // The number in this text is a fixed part of the literal; no zone argument exists, so
            // every "114" returns the same string.
            case "114":
                smsMessage = "ZONE NO = 999 SKIPPED BECAUSE OF NO FEEDBACK";
                break;
            // "115" to "120" give an empty string, as do unlisted inputs such as "", "121" or "
            // 001" with a leading space.
            case "115":
                smsMessage = "";
                break;
            case "116":
                smsMessage = "";
                break;
            case "117":
                smsMessage = "";
                break;
            case "118":
                smsMessage = "";
                break;
            case "119":
                smsMessage = "";
                break;
            case "120":
                smsMessage = "";
                break;
            // Setting the field here keeps an unknown code from leaving the previous call's text
            // in the shared field.
            default:
                smsMessage = "";
                break;
        }
        // Returns the shared field, so the value is whatever this call just stored in it.
        return smsMessage;
    }

    /**
     * Returns true only for the listed codes and false for every other string, including codes
     * with text such as "001"; a null code throws NullPointerException, and the boxed result comes
     * from a literal, so it is never null.
     */
    public static Boolean checkFault(String faultCode) {

        // Each case returns at once, so no break is needed; matching is on the exact string, so
        // "3" or "003 " give false.
        switch (faultCode) {
            // The true set is "003", "021", "022", "024" to "030", "037" to "043" and "101" to
            // "114", which is 31 codes in all.
            case "003":
                return true;
            case "021":
                return true;
            case "022":
                return true;
            case "024":
                return true;
            case "025":
                return true;
            case "026":
                return true;
            case "027":
                return true;
            case "028":
                return true;
            case "029":
                return true;
            case "030":
                return true;
            case "037":
                return true;
            case "038":
                return true;
            case "039":
                return true;
            case "040":
                return true;
            case "041":
                return true;
            case "042":
                return true;
            case "043":
                return true;
            // Adding a fault code means adding a case here as well as text in smsMessage, since
            // the two switches share no table.
            case "101":
                return true;
            case "102":
                return true;
            case "103":
                return true;
            case "104":
                return true;
            case "105":
                return true;
            case "106":
                return true;
            case "107":
                return true;
            case "108":
                return true;
            case "109":
                return true;
            case "110":
                return true;
            case "111":
                return true;
            case "112":
                return true;
            case "113":
                return true;
            case "114":
                return true;
        }
        // Reached for any code that matched no case, including "000", "023" and every code
        // smsMessage maps to empty text.
        return false;
    }
}
