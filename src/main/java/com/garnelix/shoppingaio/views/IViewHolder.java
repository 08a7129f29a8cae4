/*
 * Contract every screen fulfils: build its view in initialize, take data through setData, react to
 * show, hide, lifecycle, key, back, login and Handler events, and report its header, "my finds",
 * root, progress and 3D-animation needs.
 */
package com.garnelix.shoppingaio.views;

import android.app.Activity;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

public interface IViewHolder {

    View getView();

    int getViewId();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onBack();

    void setData(Object data);

    void initialize(Activity ctx);

    void show();
    
    boolean isShowHeader();

    boolean isShowMyFinds();

    boolean hasOwnProgress();

    boolean isRoot();

    boolean is3dAnimationRequired();

    void onDestroy();

    void onPause();
    
    void onStop();

    void setLoggedIn(boolean logged);

    void onHandlerEvent(Message msg);

    void onHide();
    
}
