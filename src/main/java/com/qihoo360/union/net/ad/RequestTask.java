/*
 * Sends one SDK request on an AsyncTaskEx worker and reports the outcome to the listener from
 * onPostExecute. The URL comes from RequestBuilder with AdRequester.URLS[type], so type must be a
 * valid index. The request goes through the shared client registered as qihoo_union and is aborted
 * in every case, which frees its connection.
 */
package com.qihoo360.union.net.ad;

import android.content.Context;

import com.qihoo360.union.net.ResponseListener;
import com.qihoo360.union.net.SdkManager;
import com.qihoo360.union.utils.AsyncTaskEx;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 请求广告列表（type 0）或上报统计（type 1-3），在主线程回调listener
 */
class RequestTask extends AsyncTaskEx {
    private final Context context;
    private final int type;
    private final ResponseListener listener;
    private final HashMap params;

    RequestTask(Context context, int type, ResponseListener listener, HashMap params) {
        this.context = context;
        this.type = type;
        this.listener = listener;
        this.params = params;
    }

    // 返回解析后的列表，或HTTP状态码，无应答时为null
    @Override
    protected Object doInBackground(Object... unused) {
        String url = RequestBuilder.buildUrl(context, type, AdRequester.URLS[type], params);
        HttpUriRequest request = RequestBuilder.createRequest(url, type, context);
        try {
            HttpResponse response = SdkManager.getInstance().getSdk("qihoo_union").execute(request);
            // Only type 0 has its body parsed; for the report types the status code is the answer.
            Object data = type == 0 ? ResponseParser.parseResponse(context, type, response, context.getPackageName()) : null;
            return data != null ? data : Integer.valueOf(response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            return null;
        } finally {
            request.abort();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A parsed map, or any non-null answer to a report, goes out as an object; otherwise the
        // int form is used, with -1 for no answer. Example: type 0 with an unparsable 503 answer
        // gives onResult(0, 503).
        if (result instanceof HashMap || (type != 0 && result != null)) {
            listener.onResult(type, result);
        } else {
            listener.onResult(type, result == null ? -1 : ((Integer) result).intValue());
        }
    }
}
