/*
 * Steers navigation and load errors of the app's WebView, keeping all shared state in
 * MainActivity's static fields. getParams parses each navigation into a map of upper-cased query
 * keys plus a PAGE entry. URLs outside SiteUrl are handed to other apps, and a loginID page saves
 * credentials through SetLoginCache and loads its target. Other pages are filed in backUrl at
 * depth deepIndex, which onBackPressed walks down. Load errors on URLs containing "/MOB" show a
 * message and then go back or close the activity.
 */
package com.galratec.svc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public class CustomWebViewClient extends WebViewClient {
    /**
     * Older error callback; the URL is upper-cased first, so "/mob" also matches.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if(view.getUrl().toUpperCase().indexOf("/MOB") > -1 ) {
            MainActivity.ShowMessage("통신오류", "연결중 문제가 있어 자동으로 정상 페이지로 연결 됩니다.");
            // A URL containing "/NULL" steps back one history entry; any other closes the
            // activity.
            if(view.getUrl().toUpperCase().indexOf("/NULL") != -1)
                MainActivity.mWeb.goBack();
            else
                MainActivity.CurrentActivity.finish();
        }
    }

    /**
     * Reacts only to main-frame failures, so a failing image or script inside a page shows no
     * dialog.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
        if(request.isForMainFrame() && view.getUrl().toUpperCase().indexOf("/MOB") > -1) {
            MainActivity.ShowMessage("통신오류", "연결중 문제가 있어 자동으로 정상 페이지로 연결 됩니다.");
            if(view.getUrl().toUpperCase().indexOf("/NULL") != -1)
                MainActivity.mWeb.goBack();
            else
                MainActivity.CurrentActivity.finish();
        }
    }

    /**
     * Checks the request's own URL and is not limited to the main frame, so an HTTP error status
     * on any request whose URL contains "/MOB" triggers it.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
        if (request.getUrl().toString().toUpperCase().indexOf("/MOB") > -1) {
            MainActivity.ShowMessage("통신오류", "연결중 문제가 있어 자동으로 정상 페이지로 연결 됩니다.");
            if(request.getUrl().toString().toUpperCase().indexOf("/NULL") != -1)
                MainActivity.mWeb.goBack();
            else
                MainActivity.CurrentActivity.finish();
        }
    }


    /**
     * Returning true means the navigation is handled here and WebView does not load it; false lets
     * WebView load it. The SiteUrl prefix test ignores case.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        HashMap params = getParams(url);
        if(!url.toUpperCase().startsWith(MainActivity.SiteUrl.toUpperCase()))
        {
            //외부 사이트 오픈은 인테트로 전환
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                // If no app can open the URL the exception is dropped and, as true is still
                // returned, the current page stays.
                MainActivity.CurrentActivity.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                // 열 수 있는 앱이 없으면 현재 페이지 유지
            }
            return true;
        }
        else if(params.get("PAGE").equals("loginID")) {
            // Query keys are upper-cased but values are kept, so
            // "loginID?id=a&pw=b&url=MOB1000_000" stores a, b and MOB1000_000, then loads SiteUrl
            // + MOB1000_000 instead of the loginID URL itself.
            MainActivity.id = params.get("ID").toString();
            MainActivity.pw = params.get("PW").toString();
            MainActivity.url = params.get("URL").toString();
            MainActivity.CurrentActivity.SetLoginCache();
            view.loadUrl(MainActivity.SiteUrl + params.get("URL").toString());
            return true;
        }
        else {
            // A DEEP query value sets the depth this page is filed under; without one it is depth
            // 1, where back asks to exit. For "MOB2000_000?deep=3", deepIndex becomes 3 and
            // backUrl[3] holds "MOB2000_000?deep=3".
            if (params.containsKey("DEEP")) {
                MainActivity.deepIndex = Integer.parseInt(params.get("DEEP").toString());
            } else {
                MainActivity.deepIndex = 1;
            }

            // Overwrites any entry at the same depth and leaves deeper entries in place.
            MainActivity.backUrl.put(MainActivity.deepIndex, params.get("PAGE").toString());
            return false;
        }
    }

    /**
     * Same routing as the String overload, reading the URL from the request.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        HashMap params = getParams(request.getUrl().toString());
        if(!request.getUrl().toString().toUpperCase().startsWith(MainActivity.SiteUrl.toUpperCase()))
        {
            //외부 사이트 오픈은 인테트로 전환
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(request.getUrl().toString()));
            try {
                MainActivity.CurrentActivity.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                // 열 수 있는 앱이 없으면 현재 페이지 유지
            }
            return true;
        }
        else if(params.get("PAGE").equals("loginID")) {
            MainActivity.id = params.get("ID").toString();
            MainActivity.pw = params.get("PW").toString();
            MainActivity.url = params.get("URL").toString();
            MainActivity.CurrentActivity.SetLoginCache();
            view.loadUrl(MainActivity.SiteUrl + params.get("URL").toString());
            return true;
        }
        else {
            if (params.containsKey("DEEP")) {
                MainActivity.deepIndex = Integer.parseInt(params.get("DEEP").toString());
            } else {
                MainActivity.deepIndex = 1;
            }

            MainActivity.backUrl.put(MainActivity.deepIndex, params.get("PAGE").toString());
            return false;
        }
    }
    /**
     * Stops the pull-to-refresh spinner once a page has loaded.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        MainActivity.swipeLayout.setRefreshing(false);
    }

    /**
     * PAGE is set on every path, which lets callers call equals on it directly. Example:
     * "…/MOB1100_000?deep=2&x#" loses the trailing '#', then gives DEEP "2", X "" and PAGE
     * "MOB1100_000?deep=2&x".
     */
    private HashMap<String, Object> getParams(String url){

        HashMap<String, Object> rst = new HashMap<>();
        String pUrl = url;

        if(pUrl.lastIndexOf("#") == (pUrl.length() - 1))
            pUrl = pUrl.substring(0, pUrl.length() - 1);

        // Only the text between the first and second '?' is read as the query.
        String[] urlParts = pUrl.split("\\?");
        String pageNm = urlParts[0].substring(urlParts[0].lastIndexOf("/") + 1);

        if(urlParts.length > 1) {
            String[] paramsSet = urlParts[1].split("&");
            for (String param : paramsSet) {
                // A pair without '=' gets an empty value, "a=b=c" keeps only "b", and a repeated
                // key keeps its last value.
                String[] pv = param.split("=");
                rst.put(pv[0].toUpperCase(), pv.length == 1 ? "" : pv[1]);
            }
            // loginID drops the query so the equals("loginID") test in shouldOverrideUrlLoading
            // matches; other pages keep it so a back press reloads the same query.
            if(pageNm.equals("loginID"))
                rst.put("PAGE", pageNm);
            else
                rst.put("PAGE", pageNm + "?" + urlParts[1]);
        }
        else
            rst.put("PAGE", pageNm);

        return rst;
    }
}
