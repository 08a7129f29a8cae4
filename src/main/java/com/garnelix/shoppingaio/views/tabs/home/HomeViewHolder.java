/*
 * Builds the home tab, which has a search field plus search and scan buttons, all inflated in
 * initialize; initialize must run before any other method because it sets every field. A query
 * entered by the button or by the keyboard's search or Enter action is trimmed and sent through
 * the shared handler as messages that feed it to views 3 and 2 and then show view 3. The scan
 * button hides the keyboard and starts the scanner. Gaining focus on the field shows the keyboard
 * and sends message 317; losing focus hides it.
 */
package com.garnelix.shoppingaio.views.tabs.home;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garnelix.shoppingaio.Constants;
import com.garnelix.shoppingaio.MainActivity;
import com.garnelix.shoppingaio.MainApp;
import com.garnelix.shoppingaio.R;
import com.garnelix.shoppingaio.utils.LauncherUtil;
import com.garnelix.shoppingaio.views.DefaultViewHolder;

public class HomeViewHolder extends DefaultViewHolder implements View.OnClickListener {

    private View homeView;
    private EditText searchField;
    private InputMethodManager imm;
    private MainActivity ctx;
    
    public HomeViewHolder(Handler handler){
        super(handler);
    }

    @Override
    public View getView() {
        return homeView;
    }

    @Override
    public void initialize(Activity ctx) {
        // The cast means this holder works only inside MainActivity, whose inner DataWrapper class
        // launchSearch needs.
        this.ctx = (MainActivity)ctx;
        imm =(InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        homeView = LayoutInflater.from(ctx).inflate(R.layout.home_tab, null);
        homeView.findViewById(R.id.home_search_btn).setOnClickListener(this);
        homeView.findViewById(R.id.home_scan_btn).setOnClickListener(this);
        //Focus indicates that user intends to search.
        searchField = (EditText)homeView.findViewById(R.id.home_search_field);
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }else{
                    // handler comes from the superclass and is messaged only when set; the
                    // keyboard is shown either way.
                    if(handler != null)
                        handler.sendEmptyMessage(317);
                    imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                }
                
            }
        });
        
        //Code to execute search from soft keyboard
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_ACTION_SEARCH covers the keyboard's search key and IME_NULL the Enter key;
                // other actions return false so the editor keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_NULL) {
                    launchSearch(searchField.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });
    }
    

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.home_search_btn:
            // Checks the untrimmed length only, so a field holding just spaces passes here but
            // launchSearch sends nothing after trimming.
            if(searchField.getText().length() > 0){
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                launchSearch(searchField.getText().toString().trim());
            }
            break;
        case R.id.home_scan_btn:
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            LauncherUtil.launchScan(ctx);
            break;
        }
        
    }

    @Override
    public void show() {
        MainApp.trackPage(Constants.Analitics.HOME_SCREEN);
    }

    private void launchSearch(String searchQuery) {
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        if (searchQuery != null && searchQuery.length() > 0) {
            // 302: update view holder data, 300: show view (view ids 3 and 2)
            handler.obtainMessage(302, ctx.new DataWrapper(
                    3, searchQuery)).sendToTarget();
            Message msg = handler.obtainMessage(300, 3);
            // Delaying the show by 100 ms lets both 302 messages, including the one for view 2
            // queued below, be handled before view 3 appears; e.g. searching "tv" is processed as
            // 302(3,"tv"), 302(2,"tv"), then 300(3).
            handler.sendMessageDelayed(msg, 100L);
            
            handler.obtainMessage(302, ctx.new DataWrapper(
                    2, searchQuery)).sendToTarget();
        }

    }

    @Override
    public boolean isShowHeader() {
        return false;
    }

    @Override
    public int getViewId() {
        return 1;
    }
    
    public void focusToSearchField(){
        // Requesting focus also fires the focus listener above; the keyboard is forced open only
        // if focus was actually taken.
        if(searchField.requestFocus())
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
