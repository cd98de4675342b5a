/*
 * Lists the account roles with the integer codes under which Info stores them, and maps a stored
 * code back to its role.
 */
package com.mivador.niraesp;

public enum AccountType {
    MasterAdmin(0),
    Admin(1),
    User(2),
    Unknown(-1);
    public int value;
    AccountType(int value){
        this.value=value;
    }

    /**
     * Codes 0, 1 and 2 map to their roles; -1 and any other value give Unknown.
     */
    public static AccountType getAccountType(int value){
        AccountType type;
        switch (value){
            case 0:
                type=MasterAdmin;
                break;
            case 1:
                type=Admin;
                break;
            case 2:
                type=User;
                break;
            default:
                type=Unknown;
                break;
        }

        return type;
    }
}
