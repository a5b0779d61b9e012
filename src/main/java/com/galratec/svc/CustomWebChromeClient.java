/*
 * Shows the page's JavaScript alert and confirm calls as native dialogs built on
 * MainActivity.CurrentActivity. Both handlers wrap the pending JsResult in button listeners and
 * pass them to AlertMake, then return true so WebView skips its own dialog and the script waits
 * until a button resolves the result.
 */
package com.galratec.svc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient extends WebChromeClient {
    /**
     * Only an OK button is added, since no cancel listener is passed; OK confirms the result.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        };
        AlertMake(message, listener,null);
        return true;
    }

    /**
     * OK confirms and Cancel cancels, so the page's confirm() returns true or false.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        };
        DialogInterface.OnClickListener cancel_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        };
        AlertMake(message, listener,cancel_listener);
        return true;
    }

    /**
     * The dialog is not cancelable, so back or an outside tap cannot close it without a button
     * resolving the JsResult; the negative button appears only when a cancel listener is given.
     */
    private void AlertMake(String message, DialogInterface.OnClickListener Alertlistener, DialogInterface.OnClickListener cancel_listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.CurrentActivity);
        builder.setTitle("ACME-SVC");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, Alertlistener);
        if(cancel_listener != null)
            builder.setNegativeButton(android.R.string.cancel, cancel_listener);
        builder.create();
        builder.show();
    }
}
