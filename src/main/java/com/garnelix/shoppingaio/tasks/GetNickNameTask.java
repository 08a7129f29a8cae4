/*
 * Fetches the user's nickname using the session id and user id from Settings, sending the stored
 * cookies only when isFB is set, and hands the result or the failure to the callback.
 */
package com.garnelix.shoppingaio.tasks;

import com.garnelix.shoppingaio.engine.Settings;
import com.garnelix.shoppingaio.http.TheFindService;

public class GetNickNameTask extends DefaultTask {

    public interface IGetNickName {
        public void onGetNickName(String nick, boolean fromNetwork);
        public void onGetNickNameFailed(boolean fromNetwork);
    }

    private IGetNickName callback;
    private boolean isLoggedIn;
    private boolean isFB;

    public GetNickNameTask(IGetNickName callback, boolean isLoggedIn, boolean isFB) {
        this.callback = callback;
        this.isLoggedIn = isLoggedIn;
        this.isFB = isFB;
    }

    @Override
    protected void performaTask() throws Exception {
        // Exceptions are caught here, so BaseTask.onError is not reached for a failed fetch and
        // onCompleted still runs.
        try {
            super.performaTask();
            String nickName = TheFindService.getUserNickName(Settings.getInstance().getSessionId(), Settings.getInstance().getUid(), (isFB?Settings.getInstance().getCookies():null), null);

            if (callback != null) {
                // The fromNetwork argument receives isLoggedIn.
                callback.onGetNickName(nickName, isLoggedIn);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onGetNickNameFailed(isLoggedIn);
            }
        }
    }

    @Override
    protected void onError(Throwable th) {
        super.onError(th);
    }
}
