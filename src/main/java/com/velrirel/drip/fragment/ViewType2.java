package com.velrirel.drip.fragment;

/**
 * The screen FinalScreen opens for settings of templates 15 and 42: the plain settings screen
 * (SettingTemplate), which sends the commands of the setting's smsFormat.
 */
public class ViewType2 extends SettingTemplate {
}
