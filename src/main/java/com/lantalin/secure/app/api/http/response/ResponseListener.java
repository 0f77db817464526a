/*
 * Callback base for HTTP requests: subclasses receive the parsed payload in onSuccess, while the
 * default onError shows the server message as a toast.
 */
package com.lantalin.secure.app.api.http.response;

import com.lantalin.secure.app.App;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.utils.ToastMaster;

public abstract class ResponseListener<T>{
    public void onError (HError error ) {
        // No toast for error code "-9" or an empty message; overrides that call super keep this
        // filtering.
        if(!"-9".equals(error.getErrorCode()) && !StringUtils.isEmpty(error.getErrorMsg())) {
            ToastMaster.toast(App.getInstance(),error.getErrorMsg());
        }
    }

    public abstract void onSuccess(T data);
}
