/*
 * Turns a login response into a LoginInfo, taking the user name from the constructor rather than
 * from the response.
 */
package com.garnelix.shoppingaio.http.parsers;

import com.garnelix.shoppingaio.data.LoginInfo;

import org.json.JSONObject;

public class LoginParser extends AbstractParser<LoginInfo> {

    private final String userName;

    public LoginParser(String userName) {
        this.userName = userName;
    }

    @Override
    public LoginInfo parseData(String data) throws Exception {
        JSONObject obj = buildJSONData(data);

        // A response whose data.success is not "1" is rejected before any field is read.
        if (!isSuccessful(obj)) {
            throw new IllegalArgumentException("Invalid login data");
        }

        // flsid is read from the top-level object and fluid from the data object; either one
        // missing gives null.
        return new LoginInfo(getString(obj, "flsid"), null,
                getString((JSONObject) obj.get("data"), "fluid"), userName,
                false);

    }
}
