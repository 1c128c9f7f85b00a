package com.velrirel.drip.fragment;

/**
 * The screen FinalScreen opens for settings of templates 22 and 23: the plain settings screen
 * (SettingTemplate), which sends the commands of the setting's smsFormat.
 */
public class ZoneSetList extends SettingTemplate {
}
