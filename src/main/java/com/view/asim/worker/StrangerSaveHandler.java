/*
 * Saves one stranger user to the database, or updates the stored copy, through ContacterManager.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.User;

public class StrangerSaveHandler implements BaseHandler {

    private static final String TAG = "StrangerSaveHandler";

    private final User user;

    public StrangerSaveHandler(final User user) {
        this.user = user;
    }

    @Override
    public void execute() {
        // The database-initialised flag is set before the null check, so it is recorded even when
        // no user is given.
        if (!AppConfigManager.getInstance().isDbisInit()) {
            Log.i(TAG, "first init");
            AppConfigManager.getInstance().saveDbisInit(true);
        }

        if (user == null) {
            Log.i(TAG, "user is null ");
            return;
        }
        long rt = ContacterManager.getInstance().addOneStrangerOrUpdateInDB(user);
        Log.i(TAG, "save or update stranger user result:" + rt + ",uname:" + user.getName());
    }

}
