/*
 * Reads the user's nickname from data.user.nickname in a JSON response, returning null for an
 * empty or literal "null" value.
 */
package com.garnelix.shoppingaio.http.parsers;

import org.json.JSONObject;

public class AccountInfoParser extends AbstractParser<String> {

    @Override
    public String parseData(String data) throws Exception {
        JSONObject result = buildJSONData(data);

        // A missing data, user or nickname entry makes the strict org.json getters throw instead
        // of returning null.
        String name = result.getJSONObject("data")
                .getJSONObject(USER_KEY).getString(NICKNAME_KEY);
        if (name == null || name.equals("null") || name.equals("")) {
            name = null;
        }
        return name;
    }

    private static final String USER_KEY = "user";
    private static final String NICKNAME_KEY = "nickname";
}
