/*
 * A StringRequest with nothing added: the constructor passes method, URL and both listeners
 * unchanged to StringRequest.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

public class MockableStringRequest extends StringRequest
{
    public MockableStringRequest(int method, String url, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener)
    {
        super(method, url, listener, errorListener);
    }
}
