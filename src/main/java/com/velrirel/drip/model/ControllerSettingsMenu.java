package com.velrirel.drip.model;

/**
 * One entry of a controller's settings menu, as the server or the local database lists it: its
 * id, the menu it belongs to, its name, template, number of submenus, hidden flag ("1" = shown),
 * the values sent last and, for program entries, the program number.
 */
public class ControllerSettingsMenu {

    private String mMainSettingsId;
    private String mReferenceId;
    private String mMenuItem;
    private String mTemplateType;
    private String mTemplateJson;
    private String mSubMenuCount;
    private String mHiddenFlag;
    private String mSendData;
    private String mProgramId;

    public ControllerSettingsMenu(String mainSettingsId, String referenceId, String menuItem, String templateType,
                                  String templateJson, String subMenuCount, String hiddenFlag, String sendData,
                                  String programId) {
        this.mMainSettingsId = mainSettingsId;
        this.mReferenceId = referenceId;
        this.mMenuItem = menuItem;
        this.mTemplateType = templateType;
        this.mTemplateJson = templateJson;
        this.mSubMenuCount = subMenuCount;
        this.mHiddenFlag = hiddenFlag;
        this.mSendData = sendData;
        this.mProgramId = programId;
    }

    public String getmMainSettingsId() {
        return mMainSettingsId;
    }

    public String getmReferenceId() {
        return mReferenceId;
    }

    public String getmMenuItem() {
        return mMenuItem;
    }

    public String getmTemplateType() {
        return mTemplateType;
    }

    public String getmTemplateJson() {
        return mTemplateJson;
    }

    public String getmSubMenuCount() {
        return mSubMenuCount;
    }

    public String getmHiddenFlag() {
        return mHiddenFlag;
    }

    public void setmHiddenFlag(String hiddenFlag) {
        this.mHiddenFlag = hiddenFlag;
    }

    public String getmSendData() {
        return mSendData;
    }

    public String getmProgramId() {
        return mProgramId;
    }
}
