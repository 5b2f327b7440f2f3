/*
 * Shows a one-shot picker of the device's Google accounts and reports the chosen name through a
 * callback. All the work happens in the constructor, so creating an instance is the call.
 */
package com.lorvovik.virtuino_hmi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Lists the device's com.google accounts; a pick calls onSelect with its name. With none, a toast says so. */
public class ClassSelectorAccount {

    public interface CallbackInterface {
        void onSelect(String accountName);
    }

    public ClassSelectorAccount(Context context, final CallbackInterface callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            PublicVoids.showToast(context, context.getString(R.string.no_account));
            // With no accounts no dialog opens and the callback is never called.
            return;
        }
        // The names are copied into a final array so the listener can index it; which is the
        // tapped row's position, in the same order as accounts.
        final String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
        new AlertDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSelect(names[which]);
            }
        }).show();
    }
}
