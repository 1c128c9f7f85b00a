package com.velrirel.drip.data;

/**
 * The short description of a controller's status SMS, by the message code at its start (the
 * three digits after the first two characters). It is stored with the controller's latest message
 * and shown beside it. Codes with no meaning give "".
 */
public class ControllerMessageReturn {

    public static String controllerMessage(int code) {
        switch (code) {
            case 1:
                return "Motor started in auto mode on power on (3 phase)";
            case 2:
                return "Motor started in auto mode on power on (2 phase)";
            case 3:
                return "Motor off: power off in auto mode";
            case 4:
                return "Motor started by the cyclic on time (3 phase)";
            case 5:
                return "Motor started by the cyclic on time (2 phase)";
            case 6:
                return "Motor started by the mobile auto switch (3 phase)";
            case 7:
                return "Motor started by the mobile auto switch (2 phase)";
            case 8:
                return "Motor started by the green RTC (3 phase)";
            case 9:
                return "Motor started by the green RTC (2 phase)";
            case 10:
                return "Motor started by the RTC on time (3 phase)";
            case 11:
                return "Motor started by the RTC on time (2 phase)";
            case 12:
                return "Motor started: upper tank empty (3 phase)";
            case 13:
                return "Motor started: upper tank empty (2 phase)";
            case 14:
                return "Motor started: sump tank full (3 phase)";
            case 15:
                return "Motor started: sump tank full (2 phase)";
            case 16:
                return "Motor started by the restart timer (3 phase)";
            case 17:
                return "Motor started by the restart timer (2 phase)";
            case 18:
                return "Motor started by the target (3 phase)";
            case 19:
                return "Motor started by the target (2 phase)";
            case 20:
                return "Auto off, power on, motor off";
            case 21:
                return "Auto off, power off, motor off";
            case 22:
                return "Motor off: upper tank full";
            case 23:
                return "Motor off: lower tank empty";
            case 24:
                return "Motor off by the mobile auto switch";
            case 25:
                return "Motor off: dry run (3 phase)";
            case 26:
                return "Motor off: dry run (2 phase)";
            case 27:
                return "Motor off: cyclic trip";
            case 28:
                return "Motor off: zone cycle completed";
            case 29:
                return "Motor off: green RTC program time reached";
            case 30:
                return "Motor off: RTC program";
            case 31:
                return "Power on with 3 phase, auto on";
            case 32:
                return "Power on with 3 phase, auto off, auto restart off";
            case 33:
                return "Power on with 3 phase, auto off";
            case 34:
                return "Power on with 2 phase, auto on";
            case 35:
                return "Power on with 2 phase, auto off, auto restart off";
            case 36:
                return "Power on with 2 phase, auto off";
            case 37:
                return "Power off, auto on, motor off";
            case 38:
                return "Power off, auto off, motor off, auto reset off";
            case 39:
                return "Power off, auto off, motor off";
            case 40:
                return "Auto on, power on, motor off";
            case 41:
                return "Auto on, power off, motor off";
            case 42:
                return "Motor off, power on";
            case 43:
                return "Motor off, power off";
            case 46:
                return "Fertilizer pump";
            case 47:
                return "Night light on";
            case 48:
            case 49:
                return "Night light off";
            case 50:
                return "Green light off";
            case 51:
                return "Green light on by the cyclic timer";
            case 52:
            case 53:
                return "Green light off by the cyclic timer";
            case 54:
                return "Green fan off by the RTC";
            case 55:
                return "Green fan on by the cyclic timer";
            case 56:
                return "Green fan off by the cyclic timer";
            case 57:
                return "Green fog on by the RTC";
            case 58:
                return "Green fog off by the RTC";
            case 61:
                return "Green fog cycle completed";
            case 62:
                return "Green fog cycle reset by the cyclic timer";
            case 101:
                return "Motor off: starter trip (3 phase)";
            case 102:
                return "Motor off: starter trip (2 phase)";
            case 103:
                return "Motor off: pressure switch open";
            case 104:
                return "Motor off: maximum run time reached";
            case 105:
                return "Motor off: overload (3 phase)";
            case 106:
                return "Motor off: overload (2 phase)";
            case 107:
                return "Motor off: single phasing";
            case 108:
                return "Motor off: reverse phasing";
            case 109:
                return "Motor off: current sensing SPP";
            case 110:
                return "Motor off: low voltage (3 phase)";
            case 111:
                return "Motor off: low voltage (2 phase)";
            case 112:
                return "Motor off: high voltage (3 phase)";
            case 113:
                return "Motor off: high voltage (2 phase)";
            case 114:
                return "Zone skipped: no feedback";
            default:
                return "";
        }
    }
}
