/*
 * Logs in with the given email and password and the current session id. Unless the task was
 * canceled meanwhile, it posts message 307 carrying the LoginInfo to the handler.
 */
package com.garnelix.shoppingaio.tasks;

import android.os.Handler;

import com.garnelix.shoppingaio.data.LoginInfo;
import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.http.TheFindService;

public class LoginTask extends DefaultTask {

    private String pwd;
    private String email;
    private Handler handler;

    public LoginTask(String email, String pwd, Handler handler) {
        this.email = email;
        this.pwd = pwd;
        this.handler = handler;
    }

    protected void performaTask() throws Exception {
        LoginInfo li = TheFindService.login(this.email, this.pwd, Settings.getInstance().getSessionId(), null);
        if(!isCanceled()) {
            if(handler != null) {
                handler.obtainMessage(307, li)
                    .sendToTarget();
            }
        }
    }

    @Override
    protected void onError(Throwable th) {
        super.onError(th);
        if(handler != null) {
            handler.sendEmptyMessage(318);
        }
    }
}
