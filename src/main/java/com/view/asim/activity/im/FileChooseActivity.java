/*
 * Shows the files of one storage directory at a time and lets the user pick a single file, which
 * is returned to the caller as a file Uri. refreshFiles lists a directory into mFiles, sorts it
 * with PinyinComparator and hands it to FilesAdapter. It also records the parent path that the
 * Back key and the title back button use to walk up. Tapping a directory clears the selection and
 * descends into it, while tapping a file toggles it as the selection held in mSelectedFiles and
 * shown in the horizontal strip. Confirm refuses files modified within mThreshold, and a receiver
 * registered in onResume and removed in onPause recolors the title bar when the security mode
 * changes.
 */
package com.view.asim.activity.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.model.FileInfo;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.utils.CheckFastClick;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.view.FilesAdapter;
import com.view.asim.view.HorizontalListSelectFilesAdapter;
import com.view.asim.view.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件选择主界面，用于选择发送文件
 * <p/>
 */
public class FileChooseActivity extends SwipeBackActivity {

    private static final String TAG = "FileChooseActivity";

    /**
     * Bottom bar layout; init forces it visible before the confirm button is set up.
     */
    private LinearLayout choosefiles_buttom_lay = null;

    /**
     * @field mBackTxt 后退到上一层
     */
    private TextView mBackTxt = null;

    /**
     * @field mCfmBtn 确认选择，将选中的文件返回给调用方
     */
    private Button mCfmBtn = null;

    /**
     * @field mFilelistview 主界面适配
     */
    private ListView mFilelistview = null;

    /**
     * @field mFilesAdapter 主界面适配器,用于更新文件列表的显示
     */
    private FilesAdapter mFilesAdapter = null;


    /**
     * @field mSelectedFilesList 选中文件显示区域
     */
    private HorizontalListView mSelectedFilesList = null;

    /**
     * @field mSelectedFileAdapter 选中文件适配器
     */
    private HorizontalListSelectFilesAdapter mSelectedFileAdapter = null;

    /**
     * @field mSelectedFiles 用于记录被选中的文件信息
     */
    private ArrayList<FileInfo> mSelectedFiles = new ArrayList<FileInfo>();

    /**
     * @field mFiles 在当前路径下的所有文件
     */
    private List<FileInfo> mFiles = new ArrayList<FileInfo>();

    /**
     * 按排序字母排列文件的比较器
     */
    private PinyinComparator mPinyinComparator;

    // 文件最后修改时间距今小于该值（毫秒）时视为正在使用，不允许发送
    private long mThreshold = 20 * 1000;

    /**
     * The no-title feature must be requested before setContentView, which Android requires for
     * window features; init then needs the inflated layout to find its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choosefiles);
        init();
    }

    /**
     * 覆写系统按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back walks up one directory instead of leaving the screen, and finishes only when no
        // parent is recorded, that is at "/" or the storage root. Going up drops the selection and
        // resets the confirm label to the plain text, because a file chosen in the old directory
        // is not in the new list.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getCurrentParentPath() == null) {
                finish();
                return false;
            } else {
                mSelectedFiles.clear();
                mCfmBtn.setText(getResources().getString(R.string.confirm) + (mSelectedFiles.size() > 0 ?
                        "(" + mSelectedFiles.size() + ")" : ""));
                mFilesAdapter.notifyDataSetChanged();
                mSelectedFileAdapter.notifyDataSetChanged();
                refreshFiles(getCurrentParentPath());
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSelectedFiles != null) {
            mSelectedFiles.clear();
            mSelectedFiles = null;
        }

        if (mFiles != null) {
            mFiles.clear();
            mFiles = null;
        }
    }

    //初始化
    private void init() {

        mBackTxt = (TextView) this.findViewById(R.id.title_back_btn);
        mBackTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Same walk-up rule as the Back key; leaving from the top also reports
                // RESULT_CANCELED to the caller.
                if (getCurrentParentPath() == null) {
                    finish();
                    setResult(RESULT_CANCELED);
                } else {
                    mSelectedFiles.clear();
                    mCfmBtn.setText(getResources().getString(R.string.confirm) + (mSelectedFiles.size() > 0 ? "(" + mSelectedFiles.size() + ")" : ""));
                    mFilesAdapter.notifyDataSetChanged();
                    mSelectedFileAdapter.notifyDataSetChanged();
                    refreshFiles(getCurrentParentPath());
                }

            }
        });
        choosefiles_buttom_lay = (LinearLayout) this.findViewById(R.id.choosefiles_buttom_lay);
        choosefiles_buttom_lay.setVisibility(View.VISIBLE);
        mCfmBtn = (Button) this.findViewById(R.id.confirm_btn);
        // Confirm starts disabled and dimmed to 0.7 alpha; the file list click handler enables it
        // and sets full alpha once a file is selected.
        mCfmBtn.setClickable(false);
        mCfmBtn.setAlpha((float) 0.7);
        mCfmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only the first selected file is sent. A file whose last modification is younger
                // than mThreshold counts as still in use: modified 5000 ms ago gives 5000 < 20000,
                // so a toast is shown and the screen stays open, while at 30000 ms the Uri goes
                // back with RESULT_OK.
                if (mSelectedFiles.size() != 0) {
                    File file = new File(mSelectedFiles.get(0).getAbsPath());
                    Log.i(TAG, "last modified time:" + DateUtil.getMillon(file.lastModified()) + ",current time:" + DateUtil.getMillon(System.currentTimeMillis()) + ",time diff:" + (System.currentTimeMillis() - file.lastModified()));
                    if ((System.currentTimeMillis() - file.lastModified()) < mThreshold) {
                        showToast(getString(R.string.file_is_using_can_not_send));
                    } else {
                        Intent intent = new Intent();
                        intent.setData(Uri.fromFile(file));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        mFilelistview = (ListView) findViewById(R.id.files_list);
        mFilelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                // Rapid repeat taps are ignored. The FileInfo is read from the tag on the row's
                // name view, so this handler relies on the adapter tagging every row.
                if (!CheckFastClick.isFastDoubleClick()) {
                    FileInfo info = (FileInfo) arg1.findViewById(R.id.file_name_txt).getTag();
                    if (!info.isDir()) {
                        // In this handler the selection never holds more than one file. Tapping
                        // the selected file again deselects it; tapping a different file first
                        // unmarks the adapter's current selected position and then selects the new
                        // one; with nothing selected the tapped file is simply added.
                        if (mSelectedFiles.size() == 1) {
                            if (info.equals(mSelectedFiles.get(0))) {
                                mSelectedFiles.clear();
                                mFilesAdapter.updateSelection(position, false);
                                mFilesAdapter.notifyDataSetChanged();
                                mSelectedFileAdapter.notifyDataSetChanged();
                            } else {
                                mSelectedFiles.clear();
                                mFilesAdapter.updateSelection(mFilesAdapter.getSelectPosition(), false);
                                mFilesAdapter.notifyDataSetChanged();
                                mSelectedFileAdapter.notifyDataSetChanged();
                                mSelectedFiles.add(info);
                                mFilesAdapter.updateSelection(position, true);
                            }
                        } else {
                            mSelectedFiles.add(info);
                            mFilesAdapter.updateSelection(position, true);
                        }
                        // The label shows the count only when something is selected, e.g. one file
                        // gives the confirm text followed by "(1)", and none gives the bare text.
                        mCfmBtn.setText(getResources().getString(R.string.confirm) + (mSelectedFiles.size() > 0 ? "(" + mSelectedFiles.size() + ")" : ""));

                        // Enabled state follows the selection: after deselecting the only file the
                        // size is 0, so the button goes back to disabled at 0.7 alpha.
                        if (mSelectedFiles.size() == 0) {
                            mCfmBtn.setClickable(false);
                            mCfmBtn.setAlpha((float) 0.7);
                        } else {
                            mCfmBtn.setClickable(true);
                            mCfmBtn.setAlpha(1);
                        }
                        mFilesAdapter.notifyDataSetChanged();
                        mSelectedFileAdapter.notifyDataSetChanged();
                    } else {
                        // A directory tap discards the selection and descends; refreshFiles also
                        // records this directory's parent as the next Back target.
                        mSelectedFiles.clear();
                        mCfmBtn.setText(getResources().getString(R.string.confirm) + (mSelectedFiles.size() > 0 ? "(" + mSelectedFiles.size() + ")" : ""));
                        mFilesAdapter.notifyDataSetChanged();
                        mSelectedFileAdapter.notifyDataSetChanged();
                        refreshFiles(info.getAbsPath());
                    }
                }
            }

        });

        mSelectedFilesList = (HorizontalListView) findViewById(R.id.selected_files_list);

        // The strip is built over mSelectedFiles, and every change to that list in this class is
        // followed by notifyDataSetChanged on this adapter.
        mSelectedFileAdapter = new HorizontalListSelectFilesAdapter(this, mSelectedFiles);
        mSelectedFilesList.setAdapter(mSelectedFileAdapter);
        mSelectedFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Tapping an item in the strip toggles it: an item already in the list is removed
                // and unmarked in the file list by its FileInfo, an absent one is added and
                // marked.
                FileInfo info = (FileInfo) arg1.findViewById(R.id.select_file_av).getTag();
                if (mSelectedFiles.contains(info)) {
                    mSelectedFiles.remove(info);
                    mFilesAdapter.updateSelection(info, false);
                } else {
                    mSelectedFiles.add(info);
                    mFilesAdapter.updateSelection(info, true);
                }
                mCfmBtn.setText(getResources().getString(R.string.confirm) + (mSelectedFiles.size() > 0 ? "(" + mSelectedFiles.size() + ")" : ""));
                mFilesAdapter.notifyDataSetChanged();
                mSelectedFileAdapter.notifyDataSetChanged();
            }
        });

        mPinyinComparator = new PinyinComparator();
        // The list adapter starts empty and is filled by refreshFiles. If no storage root is
        // found, nothing is listed and the parent path stays null, so Back closes the screen.
        mFilesAdapter = new FilesAdapter(this, new ArrayList<FileInfo>());
        mFilelistview.setAdapter(mFilesAdapter);
        //获取根路径
        if (FileUtil.getSDCardRootDirectory() != null) {
            fileRootpath = FileUtil.getSDCardRootDirectory();
            refreshFiles(fileRootpath);
        }
    }

    /**
     * fileRootpath is the highest directory the user can reach; currentParentPath is where Back
     * goes next, or null at the top.
     */
    private String fileRootpath;
    private String currentParentPath;

    public String getCurrentParentPath() {
        return currentParentPath;
    }

    public void setCurrentParentPath(String currentParentPath) {
        this.currentParentPath = currentParentPath;
    }

    //刷新文件列表信息
    private void refreshFiles(String path) {

        File f = new File(path);
        // The parent path decides where Back goes. For example, "/sdcard/Download" gives
        // "/sdcard", while "/" or the storage root gives null, which closes the screen.
        if ("/".equals(path) || new File(fileRootpath).equals(f)) {
            setCurrentParentPath(null);
        } else {
            setCurrentParentPath(f.getParent());
        }

        if (f != null) {
            mFiles.clear();

            File[] files = f.listFiles();

            // listFiles returns null for a path that is not a readable directory; the method then
            // returns with mFiles emptied, before sorting or handing anything to the adapter.
            if (files == null)
                return;
            for (File file : files) {
                // Hidden entries are left out of the list.
                if (!file.isHidden()) {
                    FileInfo fileinfo = new FileInfo(file.getAbsolutePath());
                    mFiles.add(fileinfo);
                }
            }
        }

        // 根据a-z进行排序源数据
        Collections.sort(mFiles, mPinyinComparator);

        Log.i(TAG, "path : " + fileRootpath + " size ：" + mFiles.size());

        mFilesAdapter.refreshList(mFiles);
    }

    /**
     * 按排序字母排列文件的比较器，"@"在前、"#"在后，目录排在文件之前
     */
    class PinyinComparator implements Comparator<FileInfo> {

        /**
         * Order is: sort letter "@" before everything, "#" after everything, then directories
         * before files, then plain string order of the sort letters. For example, a file with "@"
         * against a directory with "B" gives -1 from the first test, so the "@" rule outranks the
         * directory rule; two files "C" and "A" reach compareTo and give a positive result.
         */
        @Override
        public int compare(FileInfo o1, FileInfo o2) {
            if ((o1.getSortLetters().equals("@") && !o2.getSortLetters().equals("@"))
                    || (o2.getSortLetters().equals("#") && !o1.getSortLetters().equals("#"))) {
                return -1;
            } else if ((o1.getSortLetters().equals("#") && !o2.getSortLetters().equals("#"))
                    || (o2.getSortLetters().equals("@") && !o1.getSortLetters().equals("@"))) {
                return 1;
            } else if (o1.isDir() && !o2.isDir()) {
                return -1;
            } else if (!o1.isDir() && o2.isDir()) {
                return 1;
            } else {
                return o1.getSortLetters().compareTo(o2.getSortLetters());
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver lives only between onResume and onPause, so the title updates only while
        // the screen is visible; the direct call picks up any mode change that happened while it
        // was paused.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.AKEY_STATUS_UPDATE);
        intentFilter.addAction(Constant.ROSTER_PRESENCE_CHANGED);
        registerReceiver(receiver, intentFilter);
        refreshViewOnAUKeyStatusChange();
    }


    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it keeps the pause from crashing.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshViewOnAUKeyStatusChange();
        }
    };

    /**
     * The title bar and back button take one style when the mode is "running_switch_on" and the
     * other for any other value, including null, since the literal is the receiver of equals.
     */
    private void refreshViewOnAUKeyStatusChange() {
        View titleBar = findViewById(R.id.main_head);
        String securityState = AKeyManager.getInstance().getSecMode();
        if (!"running_switch_on".equals(securityState)
                && !"running_switch_on".equals(securityState)) {
            titleBar.setBackgroundColor(getResources()
                    .getColor(R.color.blackish_green));
            mBackTxt
                    .setBackgroundResource(R.drawable.title_clickable_background);
        } else {
            titleBar.setBackgroundColor(getResources()
                    .getColor(R.color.newmaincolor));
            mBackTxt
                    .setBackgroundResource(R.drawable.title_clickable_background_black);
        }
    }
}
