/*
 * Lists the documents the card camera can shoot and ties each to a CredentialEnum, which supplies
 * its picture and title. XinShiZ and XinShiZX2 share the driving credential.
 */
package com.baidu.camera.ui;

import com.ixravo.processingdoc.bean.CredentialEnum;

/**
 * The documents the card camera can shoot; each names the CredentialEnum its pictures are edited as.
 */
public enum CameraTakeState {
    IDCordDan(CredentialEnum.IDCordDan),
    IDCord(CredentialEnum.idCard),
    YingHK(CredentialEnum.bankCard),
    YingYeZZ(CredentialEnum.businessLicense),
    IDCordAndYingHk(CredentialEnum.IDCordAndYingHk),
    HuKouBen(CredentialEnum.householdRegistration),
    JiaShiZ(CredentialEnum.drivers),
    XinShiZ(CredentialEnum.driving),
    XinShiZX2(CredentialEnum.driving),
    HuZhao(CredentialEnum.huzhao);

    private final CredentialEnum credential;

    CameraTakeState(CredentialEnum credential) {
        this.credential = credential;
    }

    public CredentialEnum getCredential() {
        return credential;
    }

    /**
     * Returns the credential constant's name, so YingHK gives "bankCard".
     */
    public String getType() {
        return credential.name();
    }
}
