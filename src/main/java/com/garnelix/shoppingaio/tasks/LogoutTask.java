/*
 * Logs the session out on the server through the shared task client, then empties the service
 * manager's MyFinds cache and tells the callback.
 */
package com.garnelix.shoppingaio.tasks;

import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.http.TheFindService;
import com.garnelix.shoppingaio.provider.TheFindServiceManager;

public class LogoutTask extends DefaultTask {

    public interface ILogout {
        public void onLogoutComplete();
        public void onLogoutFailed();
    }

    private ILogout callback;

    public LogoutTask(ILogout callback) {
        this.callback = callback;
    }

    protected void performaTask() throws Exception {
        try {
            TheFindService.logout(Settings.getInstance().getSessionId(), getHttpClient());
            TheFindServiceManager.INSTANCE.getMyFinds().clear();
            if (callback != null) {
                callback.onLogoutComplete();
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onLogoutFailed();
            }
        }
    }
}
