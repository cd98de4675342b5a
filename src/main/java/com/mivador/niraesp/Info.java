/*
 * Wraps a private SharedPreferences file named by TableName and stores the login name, password,
 * account role, theme, language and passcode under fixed keys. Every setter writes through the
 * single editor created in the constructor and calls apply. The value is then in the preferences
 * at once, while the disk write happens in the background. Getters fall back to defaults when a
 * key is missing. Two static flags, shared by all instances, signal theme and language changes and
 * are cleared when read.
 */
package com.mivador.niraesp;

import android.content.Context;
import android.content.SharedPreferences;

public class Info {

    public static final String TableName = "LoginInfo";
    public static final String Key_Name = "Name";
    public static final String Key_Pass = "Pass";
    public static final String Key_Theme = "Theme";
    public static final String Key_AccountType = "AccountType";
    public static final String Key_Desc = "Desc";
    public static final String Key_Language="Language";
    public static final String Key_PasscodeLock="PasscodeLock";
    public static final String Key_MessageType="MessageType";
    public static final String Key_isChangeWifi="isChangeWifi";
    /**
     * Static rather than per instance, so a flag set through one Info object is seen by a new Info
     * created in another screen; it lives only for the process and is not saved.
     */
    private static boolean isThemeChange = false;
    private static boolean isLanguageChange = false;
    private SharedPreferences.Editor editor;
    private SharedPreferences pref;
    public Info(Context context){
        pref=context.getSharedPreferences(TableName,Context.MODE_PRIVATE);
        editor=pref.edit();
    }

    public void clear(){
        // Resets name and password to empty and the role to Unknown (-1); theme, language and
        // passcode lock are kept.
        setLoginInfo("","", AccountType.Unknown);
    }

    public void setUsername(String Name){
        editor.putString(Key_Name,Name);
        editor.apply();
    }
    public void setPassword(String Pass){
        editor.putString(Key_Pass,Pass);
        editor.apply();
    }
    public void setAccountType(int accountType){
        editor.putInt(Key_AccountType,accountType);
        editor.apply();
    }
    public void setAccountType(AccountType accountType){
        editor.putInt(Key_AccountType,accountType.value);
        editor.apply();
    }
    public void setLoginInfo(String Name,String Pass,AccountType accountType){
        editor.putString(Key_Name,Name);
        editor.putString(Key_Pass,Pass);
        editor.putInt(Key_AccountType,accountType.value);
        editor.apply();
    }
    public void setLoginInfo(String Name,String Pass,int accountType){
        editor.putString(Key_Name,Name);
        editor.putString(Key_Pass,Pass);
        editor.putInt(Key_AccountType,accountType);
        editor.apply();
    }
    /**
     * Leaves the stored account role as it was; LoginActivity sets the role in a separate call
     * right after.
     */
    public void setLoginInfo(String Name,String Pass){
        editor.putString(Key_Name,Name);
        editor.putString(Key_Pass,Pass);
        editor.apply();
    }
    public String getUsername(){
        return pref.getString(Key_Name,"");
    }
    public String getPassword(){
        return pref.getString(Key_Pass,"");
    }
    public int getAccountTypeInt(){
        // A missing key reads as -1, the Unknown code.
        return pref.getInt(Key_AccountType, AccountType.Unknown.value);
    }
    public AccountType getAccountType(){
        return AccountType.getAccountType(pref.getInt(Key_AccountType,AccountType.Unknown.value));
    }

    public void setTheme(Resource.ThemeType theme){
        editor.putInt(Key_Theme,theme.value);
        editor.apply();
    }
    public Resource.ThemeType getThemeType(){
        // Theme is stored as its int value and defaults to Light; language below is stored as a
        // string and defaults to English.
        return Resource.ThemeType.getThemeType(pref.getInt(Key_Theme,Resource.ThemeType.Light.value));
    }

    public void setLanguage(Resource.LanguageType language){
        editor.putString(Key_Language,language.value);
        editor.apply();
    }
    public Resource.LanguageType getLanguageType(){
        return Resource.LanguageType.getLanguageType(pref.getString(Key_Language,Resource.LanguageType.English.value));
    }

    public void setPasscodeLock(String pass){
        editor.putString(Key_PasscodeLock,pass);
        editor.apply();
    }
    public String getPasscodeLock(){
        return pref.getString(Key_PasscodeLock,"");
    }

    public void setThemeChange(){isThemeChange = true;}
    // Returns the flag and resets it
    public boolean getThemeChange()
    {
        // A second call with no setThemeChange in between returns false.
        boolean temp = isThemeChange;
        isThemeChange = false;
        return temp;
    }

    public void setLanguageChange(){isLanguageChange = true;}
    // Returns the flag and resets it
    public boolean getLanguageChange()
    {
        boolean temp = isLanguageChange;
        isLanguageChange = false;
        return temp;
    }
}
