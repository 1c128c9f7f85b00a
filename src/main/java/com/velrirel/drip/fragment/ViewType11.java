package com.velrirel.drip.fragment;

/**
 * The screen FinalScreen opens for settings of template 53: the plain settings screen
 * (SettingTemplate), which sends the commands of the setting's smsFormat.
 */
public class ViewType11 extends SettingTemplate {
}
