/*
 * Turns on the security flag for each group the logged-in user owns that does not have it yet, and
 * pushes each change to the server through GroupManager. Afterwards it sends one group-info
 * refresh broadcast, but only if at least one server update reported success.
 */
package com.view.asim.worker;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;

public class AKeyRunningHandler implements BaseHandler {

    private static final String TAG = "AKeyRunningHandler";

    @Override
    public void execute() {
        Log.d(TAG,"Handler execute");
        // Set only when some server update returns "success", so the refresh broadcast at the end
        // fires at most once per run.
        boolean isSecurotyChange = false;
        for (Group group : GroupManager.getInstance().getAllGroup()) {
            Log.i(TAG, "aukey running check group " + group.getName() + ", security:" + group.isSecurity());
            if (AppConfigManager.getInstance().getUsername().equals(group.getOwner()) && !group.isSecurity()) {
                // The flag is changed locally before the server call. A "failed" result restores
                // the old value, while any other result string leaves it true without counting as
                // a change.
                boolean beforeUpdate = group.isSecurity();
                group.setSecurity(true);
                String[] properties = {"security"};
                String[] values = {"true"};
                String updateResult = GroupManager.getInstance().updateGroupInfoToServer(group,
                    properties, values);
                if ("success".equals(updateResult)) {
                    isSecurotyChange = true;
                } else if ("failed".equals(updateResult)) {
                    group.setSecurity(beforeUpdate);
                }
            }
        }

        if (isSecurotyChange) {
            ApplicationContext.sendRefreshGroupInfoBrocast(null);
        }
    }
}
