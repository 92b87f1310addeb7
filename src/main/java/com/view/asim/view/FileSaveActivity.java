/*
 * Shows a dialog-sized folder browser that starts at the SD card root and copies the attachment of
 * the chat message passed in the intent into the folder the user confirms. init wires the buttons
 * and the list and shows the root. refreshFiles lists one folder and also sets currentParentPath,
 * which the back handler reads to choose between closing and going up. Entering a folder pushes
 * the folder being left onto stack and back pops it, so stack and currentParentPath must move
 * together. Confirm passes the built path to saveAs, which rewrites the source path, checks that
 * the target stays inside the folder and copies the bytes.
 */
package com.view.asim.view;

import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.FileInfo;
import com.view.asim.utils.CheckFastClick;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

public class FileSaveActivity extends ActivitySupport {

    private static final String TAG = "FileSaveActivity";

    /**
     * Backing list for the adapter; refreshFiles clears and refills this same instance and then
     * hands it to the adapter again.
     */
    private List<FileInfo> mFiles = new ArrayList<FileInfo>();
    private ListView mFilelist;
    private LinearLayout mBack;
    private TextView mPaths;
    private Button mConfirm;
    private Button mCancel;

    private FileFolderAdapter adapter;
    private PinyinComparator mPinyinComparator;

    private String fileRootpath;

    /**
     * Null while the SD root is shown. After entering a folder it holds that folder's path. After
     * going back, refreshFiles sets it to the parent of the shown folder.
     */
    private String currentParentPath;
    private String lastParentPath;
    /**
     * Paths to return to on back. init pushes the root once and each folder entry pushes the
     * folder being left, so at the root the stack still holds the root pushed by init, which is
     * never popped.
     */
    private Stack<String> stack = new Stack<String>();
    private ChatMessage message;

    private boolean[] is_select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filelist);

        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高  
        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值 
        // Sizes the window to 70% of the screen height and 88% of its width; e.g. a 1280 × 720
        // display gives 896 × 633, since the casts truncate 633.6.
        p.height = (int) (d.getHeight() * 0.7);
        p.width = (int) (d.getWidth() * 0.88);
        p.alpha = 1.0f; // 设置本身透明度  
        p.dimAmount = 0.0f; // 设置黑暗度  
        getWindow().setAttributes(p); // 设置生效  
        getWindow().setGravity(Gravity.CENTER);
        init();
    }

    private void init() {
        // The message whose attachment is copied; if the extra is absent, message is null and
        // saveAs does nothing.
        message = getIntent().getParcelableExtra("download_file_message");
        mConfirm = (Button) findViewById(R.id.fileok);
        mConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // With no folder picked, the file is saved into the shown folder.
                    String savePath = mPaths.getText().toString()
                            + (adapter.getCurrentName() == null ? "" : "/" + adapter.getCurrentName());
                    Log.d(TAG, "save path :" + savePath);
                    // saveAs reports the outcome with a toast, and the dialog closes right after
                    // whether the copy succeeded or not.
                    saveAs(savePath, message);
                    finish();
                }
            }
        });
        mCancel = (Button) findViewById(R.id.filecancel);
        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPaths = (TextView) findViewById(R.id.mPath);
        mBack = (LinearLayout) findViewById(R.id.back_layout);
        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // currentParentPath is null only after refreshFiles has shown the SD root, so back
                // at the root closes the dialog instead of popping.
                if (getCurrentParentPath() == null) {
                    finish();
                } else {
                    // The popped path is the folder that was left on entering; refreshFiles then
                    // overwrites the value set here with that folder's parent, or with null at the
                    // root.
                    String path = stack.pop();
                    setCurrentParentPath(path);
                    refreshFiles(path);
                    mPaths.setText(path);
                }
            }
        });
        mFilelist = (ListView) findViewById(R.id.filelist);
        mFilelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps for which CheckFastClick.isFastDoubleClick returns true are ignored.
                if (!CheckFastClick.isFastDoubleClick()) {
                    // The FileInfo is read from the tag of the row's name view, which the adapter
                    // has to set; tapping a plain file does nothing.
                    FileInfo info = (FileInfo) view.findViewById(R.id.file_name_txt).getTag();
                    if (info.isDir()) {
                        // Order matters: refreshFiles sets currentParentPath to the parent of the
                        // tapped folder, which is the shown folder, and that value is then pushed
                        // and extended by the name; e.g. at /sd, tapping A pushes /sd and shows
                        // /sd/A.
                        refreshFiles(info.getAbsPath());
                        stack.add(getCurrentParentPath());
                        setCurrentParentPath(getCurrentParentPath() + "/" + info.getName());
                        mPaths.setText(getCurrentParentPath());
                    }
                }
            }
        });
        mPinyinComparator = new PinyinComparator();

        adapter = new FileFolderAdapter(context, mFiles);
        mFilelist.setAdapter(adapter);

        // If no SD root is returned, nothing is listed, and both the path label and the first
        // stack entry are null.
        if (FileUtil.getSDCardRootDirectory() != null) {
            fileRootpath = FileUtil.getSDCardRootDirectory();
            refreshFiles(fileRootpath);
        }
        mPaths.setText(fileRootpath);
        stack.add(fileRootpath);
    }

    /**
     * save file to sdcard
     */
    protected void saveAs(String path_save, ChatMessage msg) {
        // A null message does nothing; a message whose status is undownload or error only gets a
        // toast asking to download first.
        if (msg != null) {
            if (!"undownload".equals(msg.getStatus()) && !"error".equals(msg.getStatus())) {
                String fileSrcUri = msg.getAttachment().getSrcUri();
                try {
                    Log.d(TAG, "fileSrcUri1 :" + fileSrcUri);
                    // Rewrites the stored source path to the current storage layout. /asim/
                    // becomes /.asim/ when the app root is /.asim, and the plain user-name folder
                    // under /data/ becomes its MD5-hash folder when the user root uses that hash.
                    // For example, /sdcard/asim/data/u1/file/a.jpg turns into
                    // /sdcard/.asim/data/<MD5 of u1>/file/a.jpg. Only the first match of each
                    // pattern is replaced.
                    if (fileSrcUri.contains("/asim/") && FileUtil.getAppRootPath() != null
                            && FileUtil.getAppRootPath().equals("/.asim")) {
                        fileSrcUri = fileSrcUri.replaceFirst("/asim/", "/.asim/");
                    }
                    if (fileSrcUri.contains("/data/" + ContacterManager.getInstance().getUserMe().getName() + "/file/")
                            && FileUtil.getUserRootPath() != null
                            && FileUtil.getUserRootPath().contains(
                                    "/data/" + MD5.MD5Hash(ContacterManager.getInstance().getUserMe().getName()))) {
                        fileSrcUri = fileSrcUri
                                .replaceFirst(
                                        "/data/" + ContacterManager.getInstance().getUserMe().getName() + "/file/",
                                        "/data/" + MD5.MD5Hash(ContacterManager.getInstance().getUserMe().getName())
                                                + "/file/");
                    }
                    Log.d(TAG, "fileSrcUri2 :" + fileSrcUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in the rewrite, such as a missing attachment or current user,
                    // leaves an empty source path for the existence check below.
                    fileSrcUri = "";
                }

                if (msg != null && FileUtil.isFileExist(fileSrcUri)) {
                    try {
                        File oldfile = new File(fileSrcUri);
                        // If the file is gone by this point, nothing is copied and no toast is
                        // shown.
                        if (oldfile.exists()) {
                            File saveDir = new File(path_save);
                            File saveFile = new File(saveDir, msg.getAttachment().getFilename());
                            // Containment check: the target's canonical path must start with the
                            // canonical folder path plus a trailing separator. An attachment name
                            // such as ../x that resolves outside the folder therefore raises
                            // IOException, and the failure toast is shown.
                            String saveDirPath = saveDir.getCanonicalPath();
                            if (!saveDirPath.endsWith(File.separator)) {
                                saveDirPath = saveDirPath + File.separator;
                            }
                            if (!saveFile.getCanonicalPath().startsWith(saveDirPath)) {
                                throw new IOException("Invalid file name: " + msg.getAttachment().getFilename());
                            }
                            // Copies in 1 KB chunks, writing only as many bytes as each read
                            // returned. The nested finally blocks close the output before the
                            // input even when a write fails. A file of the same name in the folder
                            // is overwritten.
                            InputStream inStream = new FileInputStream(fileSrcUri);
                            try {
                                FileOutputStream fs = new FileOutputStream(saveFile);
                                try {
                                    byte[] buffer = new byte[1024];
                                    int byteread = 0;
                                    while ((byteread = inStream.read(buffer)) != -1) {
                                        fs.write(buffer, 0, byteread);
                                    }
                                } finally {
                                    fs.close();
                                }
                            } finally {
                                inStream.close();
                            }
                            Toast.makeText(
                                    context,
                                    getString(R.string.file_save_as_success) + path_save
                                            + getString(R.string.file_save_as_success_result), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, getString(R.string.file_save_as_fail), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    showToast(getString(R.string.file_unex));
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.first_download), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stack.clear();
    }

    private void refreshFiles(String path) {
        File file = new File(path);
        // Only a path equal to the SD root string counts as the top level; any other path records
        // its parent as given by File.getParent.
        if (FileUtil.getSDCardRootDirectory().equals(path)) {
            setCurrentParentPath(null);
        } else {
            setCurrentParentPath(file.getParent());
        }
        if (file != null) {
            mFiles.clear();

            // 获取文件列表
            File[] files = file.listFiles();
            // listFiles returns null for an unreadable path or a non-directory. In that case
            // mFiles is already cleared, and the method notifies the adapter and returns before
            // sorting.
            if (files == null) {
                adapter.refreshList(mFiles);
                return;
            }
            for (File f : files) {
                // Hidden entries are left out of the listing.
                if (!f.isHidden()) {
                    mFiles.add(new FileInfo(f.getAbsolutePath()));
                }
            }
        }

        // Sorted with PinyinComparator: entries with @ come first, entries with # come last, and
        // folders precede files in between.
        Collections.sort(mFiles, mPinyinComparator);

        Log.i(TAG, "path : " + fileRootpath + " size ：" + mFiles.size());
        adapter.refreshList(mFiles);
    }

    private void setCurrentParentPath(String currentParentPath) {
        this.currentParentPath = currentParentPath;
    }

    public String getCurrentParentPath() {
        return currentParentPath;
    }

    public String getLastParentPath() {
        return lastParentPath;
    }

    public void setLastParentPath(String lastParentPath) {
        this.lastParentPath = lastParentPath;
    }

    /**
     * Orders entries by their sort letters. An entry whose letters are @ comes before any entry
     * that isn't, and one whose letters are # comes after any entry that isn't. Otherwise folders
     * precede files, and ties fall back to the string order of the letters. For example, (@, A)
     * gives -1, (A, #) gives -1, and folder B against file A gives -1.
     */
    class PinyinComparator implements Comparator<FileInfo> {

        public int compare(FileInfo o1, FileInfo o2) {
            if ((o1.getSortLetters().equals("@") && !o2.getSortLetters().equals("@"))
                    || (o2.getSortLetters().equals("#") && !o1.getSortLetters().equals("#"))) {
                return -1;
            } else if ((o1.getSortLetters().equals("#") && !o2.getSortLetters().equals("#"))
                    || (o2.getSortLetters().equals("@") && !o1.getSortLetters().equals("@"))) {
                return 1;
            } else {
                if (o1.isDir() && !o2.isDir()) {
                    return -1;
                } else if (!o1.isDir() && o2.isDir()) {
                    return 1;
                }
                return o1.getSortLetters().compareTo(o2.getSortLetters());
            }
        }

    }
}
