/*
 * Searches the server for strangers matching num, fills the shared ListAdapterData list with the
 * hits, and reports back through SearchAsimIdListener. Each hit is tagged with whether its AKey id
 * equals num, ignoring case, together with either that id or the search text. A null server result
 * clears the list and yields false. Otherwise the Boolean passed to confirm follows the last user
 * visited, as the inline comment explains.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.User;
import com.view.asim.worker.ListAdapterData;
import com.view.asim.worker.SearchAsimIdListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class QueryAsimIdTask extends AsyncTask<Boolean, Void, Boolean> {
    private final String TAG = "QueryAsimIdTask";
    private String jid;
    private String num;
    private Context context;
    private SearchAsimIdListener listener;
    private ProgressDialog progressDialog;
    private boolean isAsimIdSearch;

    public QueryAsimIdTask(String jid, String num, Context context, SearchAsimIdListener listener) {
        this.jid = jid;
        this.num = num;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Back cannot cancel the dialog, so it stays up until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getResources().getString(
                R.string.search_btn_ing));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
    	HashMap<String, User> userMap = ContacterManager.getInstance().getStrangerFromServer(num);
    	if(userMap == null){
    	    Log.d("QueryAsimIdTask", "search params :" + num + " ,search user is null");
    	    // The shared list is cleared on both paths, so entries from an earlier search never
    	    // remain.
    	    ListAdapterData.getInstance().getList().clear();
    	    return false;
    	}else{
    	    Set<String> set = userMap.keySet();
    	    Iterator<String> ite = set.iterator();
    	    User user = null;
    	    // Clearing happens before any entry is added, so the list holds only this search's
    	    // hits.
    	    ListAdapterData.getInstance().getList().clear();
    	    while(ite != null && ite.hasNext()){
    	        String key = ite.next();
    	        user = userMap.get(key);
    	        if(key != null && user != null){
    	            // Example: with num "ab12", a user whose AKey id is "AB12" gets an entry with
    	            // flag true and id "AB12", while a user with any other id gets flag false and
    	            // carries "ab12".
    	            if(num.equalsIgnoreCase(user.getAkeyId())){
    	                isAsimIdSearch = true;
                        ListAdapterData.getInstance().getList().add(new ListAdapterData(user, isAsimIdSearch, user.getAkeyId()));
    	            }else{
    	                isAsimIdSearch = false;
    	                ListAdapterData.getInstance().getList().add(new ListAdapterData(user, isAsimIdSearch, num));
    	            }
    	        }
    	    }
    	    // Decided by the last user the loop visited: false when there is no such user or that
    	    // user's AKey id equals num, true otherwise. HashMap iteration order is unspecified, so
    	    // with several results any one of them may decide.
    	    if(user == null || num.equalsIgnoreCase(user.getAkeyId())){
    	        return false;
    	    }else{
    	        return true;
    	    }
    	}
    }

    @Override
    protected void onPostExecute(Boolean b) {
        super.onPostExecute(b);
        // A null result shows the server-unavailable toast and does not call the listener.
        if(b == null) {
            progressDialog.dismiss();
            Toast.makeText(
                    context,
                    context.getResources().getString(
                            R.string.message_server_unavailable),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Both outcomes dismiss the dialog and pass num with the flag to listener.confirm, so
            // listener must not be null here.
            if(b) {
                Log.d("QueryAsimIdTask", "is Search");
                progressDialog.dismiss();
                listener.confirm(num, true);
            }
            if(!b){
                Log.d("QueryAsimIdTask", "is no Search");
                progressDialog.dismiss();
                listener.confirm(num, false);
            }
        }
    }
}
