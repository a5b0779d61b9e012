/*
 * Posts JSON to the app's API over HTTP and returns the array carried in the reply. GetAPIData is
 * a blocking static call that PushService uses directly. The AsyncTask side runs that same call on
 * a background thread and keeps the API name and result in fields. It hands them to CallBack on
 * the main thread when done or cancelled.
 */
package com.galratec.svc;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebApi extends AsyncTask<String, String, Boolean>
{
    /**
     * API names, appended to MainActivity.APIBase to form the endpoint.
     */
    public static final String Get_Push  = "Push";
    public static final String Set_Push  = "setPush";

    private String ApiType;
    private JSONArray returnModel;
    /**
     * Optional; when null the task's result is dropped.
     */
    public OnCallBack CallBack;

    // CallBack Interface 인터페이스 설계
    public interface OnCallBack {
        void TaskDataResult(boolean result,String ApiType,JSONArray returnModel);
    }


    /**
     * Must not run on the main thread. The reply must be a JSON object whose "value" field holds a
     * JSON array or its text; {"value":"[{\"SEQ\":\"7\"}]"} returns a one-element array. Non-200
     * replies and unparsable bodies throw, so a normal return is non-null.
     */
    public static JSONArray GetAPIData(String ApiType, JSONObject postData)
            throws Exception
    {
        JSONArray returnArray = null;

        HttpURLConnection  conn = null;
        OutputStreamWriter out = null;
        InputStreamReader in = null;
        BufferedReader br = null;

        try
        {
            URL url = new URL(MainActivity.APIBase + ApiType);   //해당 URL로 요청
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);                     //데이터 전송 및 요청 설정
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");   //서버로 요청 옵션 설정
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            // Getting the output stream connects, and the body is written as UTF-8.
            out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

            out.write(postData.toString());
            out.flush();

            //Response Data Read
            in = new InputStreamReader(conn.getInputStream(), "utf-8");
            // getInputStream throws for 4xx and 5xx statuses before the code check below, so that
            // check's else branch sees only other non-200 codes.
            br = new BufferedReader(in);
            StringBuilder strBuilder = new StringBuilder();
            String temp;
            // readLine drops line breaks, which JSON parsing does not need.
            while((temp = br.readLine()) != null)
                strBuilder.append(temp);

                //Response Data Parshing
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                try {
                    JSONObject jsonObj = new JSONObject(strBuilder.toString());
                    returnArray =new JSONArray(jsonObj.getString("value"));

                }
                catch (Exception ex)
                {
                    // Any parse failure, including a missing "value" field, becomes this generic
                    // exception and its cause is dropped.
                    throw new Exception("리턴 값 오류");
                }
            }
            else
                throw new Exception("인터넷 오류 또는 서버 오류");
        }
        finally
        {
            // Each resource is closed in its own try, so one failing close does not stop the rest.
            if(out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if(in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if(br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if(conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return returnArray;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the main thread after doInBackground.
        if(CallBack != null)
            CallBack.TaskDataResult(result, ApiType, returnModel);
    }

    @Override
    protected void onCancelled()
    {
        // A cancelled task reports false with whatever result fields were set.
        if(CallBack != null)
            CallBack.TaskDataResult(false, ApiType, returnModel);
    }

    /**
     * On failure returnModel becomes a one-element array holding {"Error": message}, and the task
     * reports false.
     */
    @Override
    //메인 스레드와 별도로 돌아가는 스레드
    protected Boolean doInBackground(String... params)
    {
        try
        {
            //params[0]= api 명, params[1] = json 데이터
            ApiType = params[0];
            returnModel = WebApi.GetAPIData(ApiType, new JSONObject(params[1]));
            return true;
        }
        catch (Exception ex)
        {
            returnModel  = new JSONArray();
            try{
                JSONObject errorObject = new JSONObject();
                errorObject.put("Error", ex.getMessage());
                // If building the error object fails, returnModel stays an empty array.
                returnModel.put(errorObject);

            }catch (Exception innerEx){

            }
            return false;

        }
    }
}
