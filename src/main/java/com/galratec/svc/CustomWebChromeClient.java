package com.galratec.svc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient extends WebChromeClient {
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        DialogInterface.OnClickListener lisner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        };
        AlertMake(message, lisner,null);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        DialogInterface.OnClickListener lisner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        };
        DialogInterface.OnClickListener cancel_lisner = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        };
        AlertMake(message, lisner,cancel_lisner);
        return true;
    }

    private void AlertMake(String message, DialogInterface.OnClickListener Alertlisner, DialogInterface.OnClickListener cancel_lisner){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.CurrentActivity);
        builder.setTitle("ACME-SVC");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, Alertlisner);
        if(cancel_lisner != null)
            builder.setNegativeButton(android.R.string.cancel, cancel_lisner);
        builder.create();
        builder.show();
    }
}
