/*
 * Builds an Account from one split record by copying fixed array positions into its setters.
 */
package jp.lanmezo.android.freeml.vo.util;

import jp.lanmezo.android.freeml.vo.Account;

public class AccountUtils {

    public static Account newAccount(String[] head) {
        Account account = new Account();
        account.setKey(head[0]);
        account.setEmail(head[1]);
        account.setName(head[2]);
        // Index 3 is skipped; head needs at least eight entries, or indexing throws.
        account.setPassword(head[4]);
        account.setIcon(head[5]);
        account.setUnreadCount(head[6]);
        account.setUserId(head[7]);
        return account;
    }
}
