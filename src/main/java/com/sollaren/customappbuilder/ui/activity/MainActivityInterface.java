/*
 * Methods a hosting activity implements so other components can report login and logout, password
 * change, expiry and reset flows, EULA acceptance or rejection, language pack choice and module
 * clicks, and can request the about, debug-info and version-long-press actions.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.models.Module;

public interface MainActivityInterface {
    void displayAbout();
    void logout();
    void onChangePasswordCancelled();
    void onChangePasswordComplete(String newPassword);
    void onChangePasswordRequest();
    void onClosePasswordExpired();
    void onEulaAccepted(int eulaId);
    void onEulaRejected();
    void onLanguagePackSelected(LanguageItem packInfo);
    void onLoginComplete();
    void onModuleClicked(Module module);
    void onPasswordExpired(String userName, String companyID);
    void onResetPasswordCancelled();
    void onResetPasswordComplete();
    void onResetPasswordRequest();
    void onShowDebugInfo();
    void onVersionLongPress();
}
