package com.velrirel.drip.data;

import com.velrirel.drip.sms.FaultSms;

import java.util.Locale;

/**
 * The description of a controller's status SMS by its message code, stored with the controller's
 * latest message. The texts are FaultSms's table; codes with no meaning give "".
 */
public class ControllerMessageReturn {

    public static String controllerMessage(int code) {
        return FaultSms.smsMessage(String.format(Locale.US, "%03d", code));
    }
}
