/*
 * Shows a session's file attachments in a searchable, paged list and lets the user open, download,
 * delete or forward them. onCreateView reads the session type, peer, session id and message type
 * from the arguments, and init wires the search box, scroll paging and bottom buttons, building
 * the presenter last. The presenter calls back through initAdapter, notifyDataSetChanged,
 * setLoadStatus and the refresh methods. The adapter it hands over holds the map of selected
 * messages that delete, forward and the download check all read. onClickRightMenu toggles
 * selection mode, which decides whether a row tap selects a file or downloads and opens it.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxAdapterView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.view.asim.R;
import com.view.asim.activity.BaseFragment;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.DownloadFileManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CustomerService;
import com.view.asim.presenter.IAttachFileManagePresenter;
import com.view.asim.presenter.impl.IAttachFileManagePresenterImpl;
import com.view.asim.task.CreateGroupTask;
import com.view.asim.utils.FileUtil;
import com.view.asim.view.AttachFileManageAdapter;
import com.view.asim.view.intfer.IAttachFileManageFragmentView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AttachFileManageFragment extends BaseFragment implements IAttachFileManageFragmentView {
    private static final String TAG = "AttachFileManageFragment";

    /**
     * onDestroy ends these. The two item-click subscriptions are replaced each time initAdapter
     * runs, so only the latest handlers stay active.
     */
    private Subscription deleteBtnSub, transmitBtnSub, attachFileItemClickSub, attachFileItemLongClickSub;
    private Subscription mSearchChangeSubscriber;

    /**
     * Set to the host activity in onCreateView, like mHostActivity. It serves as the context for
     * dialogs, toasts and intents.
     */
    private Context context;
    private View attachFileManageFragment;
    private ListView mAttachFileListView = null;
    private EditText mSearchEditText;
    private View mBottomView;
    /**
     * rightMenuView stays null until onClickRightMenu first runs. It is kept so that cancelling a
     * delete and finishing a delete can leave selection mode by clicking it again.
     */
    private TextView deleteBtn, transmitBtn, selectSum, rightMenuView;
    /**
     * The list footer that shows the loading, total or nothing-found text. notifyDataSetChanged
     * inflates it lazily, so setLoadStatus checks it for null.
     */
    private TextView mLoadMoreText;
    private Activity mHostActivity;
    private String sessionType;
    private String with;
    private String sessionId;
    /**
     * Passed unchanged with every attachment query, whether it comes from Enter, typing or a
     * reload after delete.
     */
    private int msgType;
    /**
     * Created on the first initAdapter call and reused afterwards. Its selected-message map is
     * what delete, forward and isDownloaded iterate over.
     */
    private AttachFileManageAdapter mAdapter;
    private IAttachFileManagePresenter mPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mHostActivity = getActivity();
        context = getActivity();
        // The arguments bundle is dereferenced directly, so the fragment must be created with
        // arguments carrying these keys.
        Bundle bundle = getArguments();
        sessionType = bundle.getString("session_type");
        with = bundle.getString("with");
        sessionId = bundle.getString("session_id");
        msgType = bundle.getInt("MsgType");

        attachFileManageFragment = inflater.inflate(R.layout.attach_file_manage_fragment,
                container, false);
        // init runs only after the session fields are read, because it builds the presenter from
        // sessionType, with and sessionId.
        init(attachFileManageFragment);
        return attachFileManageFragment;
    }

    private void init(View v) {
        mSearchEditText = (EditText) v.findViewById(R.id.search_file_et);
        mSearchEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keycode, KeyEvent event) {
                // Enter runs the same search as typing, but without waiting for the debounce.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keycode == KeyEvent.KEYCODE_ENTER)) {

                    String keyword = mSearchEditText.getText().toString().trim();
                    // Only keywords of two or more characters query. For example "ab" searches,
                    // while "a" and an empty box do nothing here.
                    if (!TextUtils.isEmpty(keyword) && keyword.length() >= 2) {
                        mPresenter.queryAttachFile(keyword, msgType);
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still gets its
                // default handling.
                return false;
            }
        });

        //search debounce 500ms
        mSearchChangeSubscriber = RxTextView.textChanges(mSearchEditText)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        String keyword = charSequence.toString().trim();
                        // A one-character keyword is ignored. Clearing the box queries with a null
                        // keyword, which reloads the unfiltered list.
                        if (!TextUtils.isEmpty(keyword) && keyword.length() >= 2) {
                            mPresenter.queryAttachFile(keyword, msgType);
                        }else if(TextUtils.isEmpty(keyword)){
                            mPresenter.queryAttachFile(null,msgType);
                        }
                    }
                });

        mAttachFileListView = (ListView) v.findViewById(R.id.file_listview);
        // Paging: once scrolling stops with the last row in view, the next page is requested.
        // getCount includes footer rows. With 20 items plus the footer, the count is 21, so seeing
        // position 20 (the footer) triggers loadNextPage.
        mAttachFileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        mPresenter.loadNextPage();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mBottomView = v.findViewById(R.id.file_bottom_view);
        // The delete/forward bar stays hidden until onClickRightMenu enters selection mode.
        mBottomView.setVisibility(View.GONE);
        deleteBtn = (TextView) v.findViewById(R.id.delete_file_btn);
        // throttleFirst drops further taps for 500 ms after one is handled, so a double tap opens
        // only one dialog.
        deleteBtnSub = RxView.clicks(deleteBtn).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                showDeleteConfirmDialog();
            }
        });
        transmitBtn = (TextView) v.findViewById(R.id.transmit_file_btn);
        transmitBtnSub = RxView.clicks(transmitBtn).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // Forwarding is allowed only when isDownloaded reports every selected attachment
                // as downloaded. Request code 20 matches the case handled in onActivityResult.
                if (isDownloaded()) {
                    Intent intent = new Intent();
                    intent.setClass(context, RecentChatListActivity.class);
                    intent.putExtra("message_type", "file");
                    startActivityForResult(intent, 20);
                } else {
                    showWarningDialog();
                }
            }
        });
        selectSum = (TextView) v.findViewById(R.id.select_file_sum_tv);

        // Built last, with this fragment as its view. Its callbacks depend on the list and bottom
        // views found above.
        mPresenter = new IAttachFileManagePresenterImpl(this, sessionType, with, sessionId);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity mHostActivity = this.mHostActivity;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 20:
                    // Collects the non-null selected messages. This list is what gets handed to
                    // the next chat screen.
                    ArrayList<ChatMessage> msgs = new ArrayList<ChatMessage>();
                    HashMap<String, ChatMessage> selectMsgs = mAdapter.getmSelectedChatMsgs();
                    for (String uniqueId : selectMsgs.keySet()) {
                        ChatMessage selectMsg = selectMsgs.get(uniqueId);
                        if (selectMsg != null) {
                            Log.i(TAG, "selectMsg to forward:" + selectMsg.toString());
                            msgs.add(selectMsg);
                        }
                    }
                    // True means the picker chose an existing group. The group id is passed on,
                    // CLEAR_TOP reuses that chat if it is already in the stack, and the host
                    // activity closes.
                    boolean exists = data.getBooleanExtra("message_forwarding", false);
                    if (exists) {
                        Log.i(TAG, "Existing group Chat With Forward msg");
                        Intent intent = new Intent(context, GroupChatActivity.class);
                        intent.putExtra("message.prop.chattype", "group");
                        intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                        intent.putParcelableArrayListExtra("message.im.key.array", msgs);
                        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        mHostActivity.finish();
                    } else {
                        ArrayList<String> selectUsers = data.getStringArrayListExtra("aim_user_list");
                        // An empty pick does nothing. Exactly one user opens a single chat. Any
                        // other result, including two or more users, goes to the group-creation
                        // branch.
                        if (selectUsers != null && selectUsers.size() == 0) {
                            return;
                        }
                        if (selectUsers != null && selectUsers.size() == 1) {
                            Log.i(TAG, "Create single Chat With Forward msg");
                            // Each message is re-addressed to the chosen user before the hand-off.
                            // A customer-service id instead gets a toast naming the contact, and
                            // the host closes without forwarding.
                            if (!CustomerService.isCustomerServiceJid(selectUsers.get(0))) {
                                for (ChatMessage msg : msgs) {
                                    if (msg != null) msg.setWith(selectUsers.get(0));
                                }
                                Intent intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("message.prop.chattype", "single");
                                intent.putExtra("aim_user", selectUsers.get(0));
                                intent.putParcelableArrayListExtra("message.im.key.array", msgs);
                                intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                mHostActivity.finish();
                            } else {
                                showToast(String.format(getString(R.string.file_can_not_sendto_customeservice),
                                        ContacterManager.getInstance().getUserIncontacters(selectUsers.get(0)).getDisplayName()));
                                mHostActivity.finish();
                            }
                        } else {
                            Log.i(TAG, "Create group Chat With Forward msg");
                            String name = data.getStringExtra("u_g_name_key");
                            // A new group is created only when no group name was returned. The
                            // task receives the selected users and the messages to forward.
                            if (TextUtils.isEmpty(name)) {
                                CreateGroupTask mCreateGroupTask = new CreateGroupTask(mHostActivity, selectUsers, true, msgs);
                                mCreateGroupTask.execute("CreateGroup");
                            }
                        }
                    }
                    break;
            }
        }
    }

    public void showToast(String text) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isDownloaded() {
        // Starts true and turns false at the first selected message whose attachment status is not
        // "download". Messages with no attachment do not block. An empty selection returns true.
        boolean flag = true;
        HashMap<String, ChatMessage> selectMsgs = mAdapter.getmSelectedChatMsgs();
        for (String uniqueId : selectMsgs.keySet()) {

            ChatMessage selectMsg = selectMsgs.get(uniqueId);
            if (selectMsg != null && selectMsg.getAttachment() != null) {

                String status = selectMsg.getAttachment().getFileStatus();
                if (!"download".equals(status)) {

                    flag = false;
                    break;
                }
            }
        }
        return flag;
    }

    private void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.download_file_before_forward));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.reset_operation_hint));
        builder.setMessage(getString(R.string.whether_or_not_delete_selected_file));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                HashMap<String, ChatMessage> selectMsgs = mAdapter.getmSelectedChatMsgs();
                for (String uniqueId : selectMsgs.keySet()) {
                    // Any selected file still downloading is stopped before the presenter deletes,
                    // keyed by the same unique id the download manager uses.
                    if (DownloadFileManager.getIntance().isDownloading(uniqueId)) {
                        DownloadFileManager.getIntance().stopDownloadingFile(uniqueId);
                    }
                }
                mPresenter.deleteAttachFile();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Declining the delete also leaves selection mode, through the same toggle the
                // right menu button uses.
                if (rightMenuView != null) {
                    rightMenuView.performClick();
                }
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showFileSaveAsDialog(final ChatMessage msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.save_as));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                fileSaveAs(msg);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    public void onClickRightMenu(View v) {
        // The button is remembered here so other paths can toggle it later. Nothing changes until
        // the presenter has supplied the adapter.
        rightMenuView = (TextView) v;
        if (mAdapter != null) {
            if (mAdapter.isNeedShowSelect()) {
                ((TextView) v).setText(getString(R.string.file_select));
                mBottomView.setVisibility(View.GONE);
                mAdapter.setNeedShowSelect(false);
            } else {
                ((TextView) v).setText(getString(R.string.file_cancel));
                mBottomView.setVisibility(View.VISIBLE);
                mAdapter.setNeedShowSelect(true);
                // Entering selection mode shows a zero count, which also disables delete and
                // forward until an item is picked.
                refreshBottomSelectStatus(0);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void refreshBottomSelectStatus(int selSum) {
        selectSum.setText(String.format(getString(R.string.file_select_sum), selSum));
        // A count of 0 makes both buttons unclickable at 0.7 alpha. Any positive count restores
        // them to full opacity.
        if (selSum == 0) {
            deleteBtn.setClickable(false);
            deleteBtn.setAlpha((float) 0.7);
            transmitBtn.setClickable(false);
            transmitBtn.setAlpha((float) 0.7);
        } else {
            deleteBtn.setClickable(true);
            deleteBtn.setAlpha((float) 1);
            transmitBtn.setClickable(true);
            transmitBtn.setAlpha((float) 1);
        }
    }

    private void handleAttachFileClickToDownload(int position) {
        AttachFileManageAdapter.ViewHolder mViewHolder = null;
        // Positions at or past the data size are ignored. With 20 items, a tap on the footer at
        // position 20 returns here.
        if (position >= mAdapter.getList().size()) {
            return;
        }
        ChatMessage msg = mAdapter.getList().get(position);
        if (msg == null) {
            Log.w(TAG, "message is null,do not need to download.");
            return;
        }
        Log.i(TAG, "click msg.id:" + msg.getUniqueId() + ",attach:" + msg.getAttachment().dumps());
        // Only "undownload" and "download" statuses act. Any other status leaves the tap with no
        // effect.
        if ("undownload".equals(msg.getAttachment().getFileStatus())) {
            if (!DownloadFileManager.getIntance().isDownloading(msg.getUniqueId())) {
                Log.i(TAG, "not isDownloading");
                // Queued with its list position so progress can reach the row. A received message
                // is also marked read when its download starts.
                DownloadFileManager.getIntance().addDownloadFileRunnable(msg, msg.getUniqueId(), mHostActivity, msg.getChatType(), position);
                if ("recv_message".equals(msg.getDir())) {
                    msg.setReadStatus("read");
                }
            } else {
                //已在下载列表中，不用重复添加，更新状态即可
                Log.i(TAG, "isDownloading");
                // Already queued, so only the visible row's label changes to downloading. Rows off
                // screen get no update.
                mViewHolder = getViewHolderByPos(position);
                if (mViewHolder != null) {
                    mViewHolder.getFileDownloadState().setText(getString(R.string.downloading));
                    mViewHolder.getFileDownloadState().setTextColor(getResources().getColor(R.color.main_green));
                }
            }
        } else if ("download".equals(msg.getAttachment().getFileStatus())) {
            Log.i(TAG, "downloaded and open file");
            openFile(msg);
        }
    }

    protected void openFile(ChatMessage msg) {
        if (msg != null) {
            String fileSrcUri = msg.getAttachment().getSrcUri();
            // When a downloaded message still holds an http address, the stored copy in the
            // database is reread to get the newer local path.
            if ("download".equals(msg.getAttachment().getFileStatus()) && fileSrcUri.contains("http://")) {
                // 根据消息id从数据库获取最新的文件下载路径
                ChatMessage tempMsg = MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId());
                if (tempMsg != null)
                    fileSrcUri = tempMsg.getAttachment().getSrcUri();
            }
            // Opening stops with a toast if no file exists at the resolved path.
            if (msg == null || !FileUtil.isFileExist(fileSrcUri)) {
                showToast(getString(R.string.file_unex));
                return;
            }
            Uri uri = Uri.parse("file://" + fileSrcUri);
            Intent intent = new Intent();
            // NEW_TASK lets the viewer start in its own task. If no app handles the MIME type, the
            // ActivityNotFoundException becomes a toast.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            String type = FileUtil.getMIMEType(msg.getAttachment().getSrcUri());
            Log.i(TAG, "openFile Type:" + type);
            intent.setDataAndType(uri, type);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.file_cannotopen));
            }
        }
    }

    /**
     * Returns the holder only for a row currently on screen, otherwise null. The adapter position
     * is shifted by the header count, then made relative to the first visible row. For example,
     * position 5 with one header and first visible 3 gives child 3.
     */
    public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int pos) {
        AttachFileManageAdapter.ViewHolder holder = null;
        if (pos != -1) {
            int index = pos;
            if (mAttachFileListView.getHeaderViewsCount() > 0) {
                index += mAttachFileListView.getHeaderViewsCount();
            }
            int firstVisible = mAttachFileListView.getFirstVisiblePosition();
            int lastVisible = mAttachFileListView.getLastVisiblePosition();
            // 要访问的view不在显示范围内，直接返回null
            if (index > lastVisible || index < firstVisible) {
                return holder;
            }

            if (index - firstVisible >= 0) {
                View tmp = mAttachFileListView.getChildAt(index - firstVisible);
                Object tag = tmp.getTag();
                // A child whose tag is not an adapter ViewHolder, such as the footer, yields null.
                if (tag instanceof AttachFileManageAdapter.ViewHolder) {
                    holder = (AttachFileManageAdapter.ViewHolder) tag;
                }
            }
        }
        return holder;
    }


    public void fileSaveAs(ChatMessage msg) {
        if (msg == null) {
            Log.w(TAG, "message is null,can't be saved as a file.");
            return;
        }
        String fileSrcPath = msg.getAttachment().getSrcUri();
        String fileKey = msg.getAttachment().getKey();
        Log.d(TAG, "==== Before file save as, src path:" + fileSrcPath + ", key:" + fileKey);
        // The saved name is the key from index 27 onward, minus a trailing ".encr". For example, a
        // tail of "report.pdf.encr" saves as "report.pdf" in the attachment folder.
        String fileName = fileKey.substring(27, fileKey.length());
        String tmp = ".encr";
        if (fileName.endsWith(tmp)) {
            fileName = fileName.substring(0, fileName.length() - tmp.length());
        }
        String fileSavePath = FileUtil.getSaveAttachFilePath() + fileName;
        File fileRoot = new File(FileUtil.getSaveAttachFilePath());
        // The save folder is created when absent, so the canonical-path check below and the copy
        // both have a real directory.
        if (!fileRoot.exists()) {
            Log.d(TAG, "file folder does not exist");
            fileRoot.mkdirs();
        }

        File fileSave = new File(fileSavePath);
        // A name that resolves outside the save folder is refused with the same toast used for a
        // missing file.
        if (!isInsideFolder(fileRoot, fileSave)) {
            Log.w(TAG, "file name leads outside the save folder: " + fileName);
            showToast(getString(R.string.file_unex));
            return;
        }
        // An existing file with that name is never overwritten; the user is told it is already
        // saved.
        if (fileSave.exists()) {
            Log.d(TAG, "this file has saved");
            showToast(getString(R.string.file_has_saved_as));
        } else {
            Log.d(TAG, "the file has not saved");
            File srcFile = new File(fileSrcPath);
            try {
                FileUtil.copyFile(srcFile, fileSavePath);
            } catch (IOException e) {
                Log.e(TAG, "save file failed");
                e.printStackTrace();
                // On a failed copy, the partial target is deleted so a later attempt does not find
                // it and skip the copy.
                fileSave.delete();
                showToast(getString(R.string.file_save_as_fail));
                return;
            }
            showToast(getString(R.string.file_save_success) + fileSavePath);
            Log.d(TAG, "==== After file save as, save path:" + fileSavePath);
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // Both paths are canonicalised, and the base always ends in a separator. So for base
            // "/s/save", "/s/save2/x" is rejected while "/s/save/x" is accepted. Any IOException
            // counts as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void initAdapter(List<ChatMessage> msgs, HashMap<String, ChatMessage> selectedChatMsgs) {
        // The adapter and its ListView binding are set up only on the first call. Later calls just
        // rebind the click handlers.
        if (mAdapter == null) {
            mAdapter = new AttachFileManageAdapter(mHostActivity,msgs, selectedChatMsgs);
        }
        Adapter adapter = mAttachFileListView.getAdapter();
        if (adapter == null) {
            mAttachFileListView.setAdapter(mAdapter);
        }

        // The previous subscription is ended first so repeated calls do not stack duplicate click
        // handlers.
        if (attachFileItemClickSub != null) {
            attachFileItemClickSub.unsubscribe();
        }
        attachFileItemClickSub = RxAdapterView.itemClicks(mAttachFileListView)
                .throttleFirst(50, TimeUnit.MILLISECONDS).subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // In selection mode a tap toggles selection through the presenter.
                        // Otherwise it downloads or opens the file.
                        if (mAdapter.isNeedShowSelect()) {
                            mPresenter.handleSelectAttachFile(integer);
                        } else {
                            handleAttachFileClickToDownload(integer);
                        }
                    }
                });
        if (attachFileItemLongClickSub != null) {
            attachFileItemLongClickSub.unsubscribe();
        }
        attachFileItemLongClickSub = RxAdapterView.itemLongClicks(mAttachFileListView)
                .throttleFirst(200, TimeUnit.MILLISECONDS).subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // Long press acts only outside selection mode. For an attachment not yet
                        // downloaded, it shows a toast and does nothing else.
                        if (!mAdapter.isNeedShowSelect()) {
                            ChatMessage msg = mAdapter.getList().get(integer);
                            if (msg == null) {
                                Log.w(TAG, "message is null,can't be saved as a file.");
                                return;
                            }
                            if (!"download".equals(msg.getAttachment().getFileStatus())) {
                                showToast(getString(R.string.file_undownload));
                                return;
                            }
                        }
                    }
                });
    }

    @Override
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // The footer is added only while the list has none, reusing the same TextView, so it
        // appears once however often data refreshes.
        int count = mAttachFileListView.getCount();
        if (count >= 0) {
            mAttachFileListView.setVisibility(View.VISIBLE);
            if (mAttachFileListView.getFooterViewsCount() == 0) { /*** 首次执行addFooterView时加载FooterView ***/
                if (mLoadMoreText == null) {
                    mLoadMoreText = (TextView) LayoutInflater.from(mHostActivity).inflate(R.layout.bottom_loading_txt, mAttachFileListView, false);
                }
                mAttachFileListView.addFooterView(mLoadMoreText);
            }
        } else
            mAttachFileListView.setVisibility(View.GONE);
    }

    @Override
    public void setLoadStatus(int status, String searchKey) {
        // Status 1 shows the loading text. Status 2 shows the adapter's total count. Status 3
        // shows a nothing-found text, which includes the keyword when one was searched.
        if (status == 1) {
            if (mLoadMoreText != null) {
                mLoadMoreText.setText(getString(R.string.loading));
            }
        } else if (status == 2) {
            if (mLoadMoreText != null) {
                mLoadMoreText.setText(String.format(getString(R.string.total_x_groups), mAdapter.getCount()));
            }
        } else if (status == 3) {
            if (mLoadMoreText != null) {
                if (TextUtils.isEmpty(searchKey)) {
                    mLoadMoreText.setText(getString(R.string.nothing_files1));
                } else {
                    mLoadMoreText.setText(String.format(getString(R.string.nothing_files2), searchKey));
                }
            }
        }
    }

    @Override
    public void refreshViewAfterSelectItem(int position, int size) {
        mAdapter.notifyDataSetChanged();
        // The list is redrawn for the new check state, and size drives the counter and the button
        // enabling.
        refreshBottomSelectStatus(size);
    }

    @Override
    public void refreshViewAfterDeleteFiles() {
        // After a delete, the fragment leaves selection mode and reloads the unfiltered list with
        // a null keyword.
        if (rightMenuView != null) {
            rightMenuView.performClick();
        }
        mPresenter.queryAttachFile(null,msgType);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is released first, then the subscriptions.
        mPresenter.destroy();
        // Each subscription is null-checked, since the item-click ones exist only after
        // initAdapter has run.
        if(mSearchChangeSubscriber!=null && !mSearchChangeSubscriber.isUnsubscribed()){
            mSearchChangeSubscriber.unsubscribe();
        }
        if(attachFileItemClickSub!=null && !attachFileItemClickSub.isUnsubscribed()){
            attachFileItemClickSub.unsubscribe();
        }
        if(attachFileItemLongClickSub!=null && !attachFileItemLongClickSub.isUnsubscribed()){
            attachFileItemLongClickSub.unsubscribe();
        }
        if(deleteBtnSub!=null && !deleteBtnSub.isUnsubscribed()){
            deleteBtnSub.unsubscribe();
        }
        if(transmitBtnSub!=null && !transmitBtnSub.isUnsubscribed()){
            transmitBtnSub.unsubscribe();
        }
    }
}
