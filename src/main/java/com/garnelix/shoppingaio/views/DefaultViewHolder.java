/*
 * Gives every screen a base that answers the view-holder contract with fixed defaults, so a
 * subclass overrides only what differs. Header and "my finds" are shown, back and key presses
 * return false, it is not a root screen, and it has no 3D animation and no progress of its own.
 * Lifecycle, login, handler and hide callbacks are empty. Subclasses share the Handler given at
 * construction and the last object passed to setData.
 */
package com.garnelix.shoppingaio.views;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public abstract class DefaultViewHolder implements IViewHolder {
    protected Handler handler;
    protected Object data;

    public DefaultViewHolder(Handler handler) {
        this.handler = handler;
    }
    
    public void setData(Object data) {
        this.data = data;
    }
    
    @Override
    public boolean onBack() {
        return false;
    }
    
    @Override
    public boolean isShowHeader() {
        return true;
    }

    @Override
    public boolean isShowMyFinds() {
        return true;
    }

    @Override
    public boolean is3dAnimationRequired() {
        return false;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public void onPause() {
        
    }

    @Override
    public void onStop() {
        
    }

    @Override
    public void onDestroy() {
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean hasOwnProgress() {
        return false;
    }

    @Override
    public void setLoggedIn(boolean logged) {
    }

    @Override
    public void onHandlerEvent(Message msg) {
    }

    @Override
    public void onHide() {
    }
}
