package com.view.asim.db;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.ToastEvent;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.MD5;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Opens a user database stored on the sdcard, named by the MD5 of the user's JID.
 */
public abstract class SDCardSQLiteOpenHelper {
    
    private static final String TAG = SDCardSQLiteOpenHelper.class.getSimpleName();
    
    private final Context mContext;
    private String mName;
    private final SQLiteDatabase.CursorFactory mFactory;
    private final int mNewVersion;
    
    private SQLiteDatabase mDatabase = null;
    private boolean mIsInitializing = false;

    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
     *
     * @param context to use to open or create the database
     * @param name of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     *     {@link #onUpgrade} will be used to upgrade the database
     */
    public SDCardSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        // Version 0 marks a database that has not been created yet, as checked after opening.
        if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

        mContext = context;
        mName = name;
        mFactory = factory;
        mNewVersion = version;
    }

    /**
     * Create and/or open a database that will be used for reading and writing.
     * The first time this is called, the database will be opened and
     * {@link #onCreate}, {@link #onUpgrade} and/or {@link #onOpen} will be
     * called.
     *
     * <p>Once opened successfully, the database is cached, so you can
     * call this method every time you need to write to the database.
     * (Make sure to call {@link #close} when you no longer need the database.)
     * Errors such as bad permissions or a full disk may cause this method
     * to fail, but future attempts may succeed if the problem is fixed.</p>
     *
     * <p class="caution">Database upgrade may take a long time, you
     * should not call this method from the application main thread, including
     * from {@link android.content.ContentProvider#onCreate ContentProvider.onCreate()}.
     *
     * @return a read/write database object valid until {@link #close} is called,
     *     or null if it could not be opened
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        // 当新建立或者打开过数据库，就满足这个条件,并且没执行过close,isReadOnly返回还是false， 并且没用其他线程或进程关闭这个数据库
        
        
        SQLiteDatabase db = null;
        // The cached handle is reused only while it is open and writable. A read-only handle left
        // by getReadableDatabase is replaced here.
        if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
            db = mDatabase;
        } else
        {
            String s = null;
            
            Log.i(TAG, "get old writable db failed.");
            
            boolean success = false;
            // The flag stays set while onCreate, onUpgrade or onOpen run. A callback that asks for
            // the database again fails here instead of reopening the file inside its own open.
            if (mIsInitializing) {
                throw new IllegalStateException("getWritableDatabase called recursively");
            }

            try {
                mIsInitializing = true;
                
                // An empty name gives an in-memory database, which is gone once it is closed.
                if (StringUtil.empty(mName))
                {
                    db = SQLiteDatabase.create(null);
                    Log.i(TAG, "database path,mName is null");
                }
                else
                {
                    Log.i(TAG, "database path,mName is not null,name is:"+mName);
                    // The file is named by the MD5 of the JID taken from mName, inside the user
                    // database folder.
                    String path = getDatabasePath(mName).getPath();// 根据Jid的md5值得到db的路径和名字
                    s = path;
                    Log.i(TAG, "database path:"+path);
                    db = SQLiteDatabase.openOrCreateDatabase(path, mFactory);// 打开或创建
                }

                // A newly created file reports version 0, which selects onCreate. Any other
                // version that differs goes to onUpgrade.
                int version = db.getVersion();// db是空时为0
                if (version != mNewVersion) { // mNewVersion 当前数据库版本
                    // The schema changes and the new version number commit together. If onCreate
                    // or onUpgrade throws, endTransaction rolls both back, so the next open starts
                    // again from the old version.
                    db.beginTransaction();
                    
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, mNewVersion);
                        }

                        db.setVersion(mNewVersion);
                        Log.d(TAG, "database upgrade success.");
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                onOpen(db);
                success = true;
                Log.i(TAG, "get new writable db(success): "+db);
                // Returning inside try still runs the finally block below, which caches db before
                // the caller gets it.
                return db;
            }
            catch(SQLiteCantOpenDatabaseException e)
            {
                e.printStackTrace();
                
                String sdcardPath = FileUtil.getSDCardRootDirectory();
                File f = sdcardPath == null ? null : new File(sdcardPath); 
                if (f != null) Log.w(TAG, "f.getTotalSpace():"+f.getTotalSpace()+",f.getUsableSpace():"+f.getUsableSpace());
                 // Less than 1 MiB usable on the sdcard root (1024*1024 = 1,048,576 bytes) counts
                 // as a full card and is reported to the user through a ToastEvent.
                 if(sdcardPath != null && f != null && (f.getUsableSpace() < 1024*1024)) //剩余空间小于1M
                 {
                     Log.w(TAG, "sdcardPath == null || f== null || (f.getTotalSpace()-f.getUsableSpace() < 1024*1024)");
                     EventBus.getDefault().post(new ToastEvent(mContext.getString(R.string.sdcard_full_your_msg_can_not_display)));
                 }
                 else if(sdcardPath != null && f!= null) 
                 {
                     Log.w(TAG, "create db encounter excp,"+e.getMessage());
                     StackTraceElement[] se = e.getStackTrace();
                     int i =0;
                     boolean needCreateDirectory = false;
                     // The stack trace of the open failure is scanned. Only when a frame from
                     // SQLiteDatabase.open is found is the parent folder of path s created. This
                     // call does not retry the open, so the folder only helps a later call.
                     for(StackTraceElement ste: se)
                     {
                         Log.w(TAG, "stact error info:"+"ste["+(i++)+"]:"+ste.toString());// stop at the first 'SQLiteDatabase.open' element
                         if(ste.toString().contains("SQLiteDatabase.open"))
                         {
                             needCreateDirectory = true;
                             break;
                         }
                     }
                     if(needCreateDirectory)
                     {
                         Log.w(TAG, "encouter excp ,and need create db parent directory.");
                         createDbIfNecessary(s);//we try to create the db file parent folder if not exist.
                     }
                     else
                     {
                         Log.w(TAG, "encouter excp ,but need not create db parent directory.");
                     }
                 }
                 else 
                 {
                     Log.w(TAG, "else sdcardPath == null || f== null || (f.getTotalSpace()-f.getUsableSpace() < 1024*1024)");
                     String alertStr = String.format(mContext.getString(R.string.sdcard_not_mount), AsimApplication.getAppName());
                     EventBus.getDefault().post(new ToastEvent(alertStr));
                 }
            }
            catch (Exception e)
            {
                Log.e(TAG, "encounter excp in getWriteableDatabase by create or open.");
                e.printStackTrace();
            }
             finally {
                mIsInitializing = false;
                if (success) {
                    if (mDatabase != null) {
                        try {
                            Log.d(TAG, "we close database in getWritebleDatabase");
                            mDatabase.close();
                        } catch (Exception e) {
                            Log.e(TAG, "encounter excp in getWriteableDatabase by close db.");
                        }
                    }
                    mDatabase = db;
                } else {
                    if (db != null) {
                        Log.w(TAG, "create database failed,db.close");
                        db.close();
                        db = null;
                    }
                }
            }
            Log.i(TAG, "get new writable db: "+db);
        }

        return db;
    }

    /**
     * Creates the missing parent folder of a database file path. Does nothing if the folder
     * already exists.
     */
    private void createDbIfNecessary(String filePath) {
        File f = new File(filePath);
            if(f != null)
            {
                File pFile = f.getParentFile();
                if(pFile.exists() == false)
                {
                    boolean mkdirResult = false;
                    int count = 0;
                    // There are at most three mkdirs attempts, with count at 1 to 3 inside the
                    // loop. The app stop broadcast below is sent when every attempt has failed.
                    while( count++ < 3)//try get database path dir 3 times
                    {
                        mkdirResult = pFile.mkdirs();//if we create it successfully, we leave loop
                        if(mkdirResult)
                        {
                            Log.e(TAG, "create db parent folder success."  );
                            break;
                        }
                        else
                            Log.e(TAG, "create db parent folder failed."  );
                    }
                    if(!mkdirResult)
                    {
                        Intent intent = new Intent(Constant.STOP_ASIM_APP_ACTION);
                        ApplicationContext.get().sendBroadcast(intent);
                    }
                        
                }
                
            }
    }

    /**
     * Create and/or open a database.  This will be the same object returned by
     * {@link #getWritableDatabase} unless opening it throws an
     * {@link SQLiteException}.  In that case, the database file is opened
     * directly and returned without creating or upgrading it.
     *
     * <p class="caution">Like {@link #getWritableDatabase}, this method may
     * take a long time to return, so you should not call it from the
     * application main thread, including from
     * {@link android.content.ContentProvider#onCreate ContentProvider.onCreate()}.
     *
     * @throws SQLiteException if the database cannot be opened
     * @return a database object valid until {@link #getWritableDatabase}
     *     or {@link #close} is called.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Any open cached handle is returned as is, whether writable or not.
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }

        if (mIsInitializing) {
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        try {
            // getWritableDatabase reports a failed open as null; the read-only open below is tried then.
            SQLiteDatabase writable = getWritableDatabase();
            if (writable != null || mName == null) return writable;
        } catch (SQLiteException e) {
            // An in-memory database has no file to reopen, so the error is passed on.
            if (mName == null) throw e;  // Can't open a temp database read-only!
            Log.e(TAG, "Couldn't open " + mName + " for writing (will try read-only):", e);
        }

        SQLiteDatabase db = null;
        try {
            mIsInitializing = true;
            String path = getDatabasePath(mName).getPath();
            db = SQLiteDatabase.openDatabase(path, mFactory, SQLiteDatabase.OPEN_READONLY);
            // Nothing here can change the schema, so a version mismatch makes this fallback fail
            // instead of using an outdated schema.
            if (db.getVersion() != mNewVersion) {
                throw new SQLiteException("Can't upgrade read-only database from version " +
                        db.getVersion() + " to " + mNewVersion + ": " + path);
            }

            onOpen(db);
            Log.w(TAG, "Opened " + mName + " in read-only mode");
            mDatabase = db;
            Log.i(TAG, "get new readable db: "+mDatabase);
            return mDatabase;
        } finally {
            mIsInitializing = false;
            // If the version check or onOpen throws, the handle opened here is closed and not
            // cached.
            if (db != null && db != mDatabase) db.close();
        }
    }

    /**
     * 关闭数据库，释放资源，正常情况下不要主动去关闭
     * Close any open database object.
     */
    public synchronized void close() {
        // Closing is refused while onCreate, onUpgrade or onOpen is running.
        if (mIsInitializing) throw new IllegalStateException("Closed during initialization");

        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
            mDatabase = null;
            // The file name is cleared together with the handle, so later opens no longer use this
            // user's file.
            mName = null;
        }
    }

    /**
     * 打开一个user数据库是根据Jid的md5值，Jid必须是Jbaseid
     * String name 数据库名(md5文件名)
     * @param name the user name the JID is taken from
     * @return the database file in the user database folder
     */
    public File getDatabasePath(String name) {
        String userDBPATH = FileUtil.getUserDBPath();
        
        File f = new File(userDBPATH);
        int count = 0;
        if(f != null)
        {
            if(f.exists() == false)
            {
                // The pre-increment allows at most two mkdirs attempts (count 1 and 2). A failed
                // mkdirs stops the loop unless the folder exists anyway, for example because
                // another thread or process made it.
                while( ++count < 3)//try to create the database folder
                {
                    boolean dbFolderExist = f.mkdirs();
                    if(dbFolderExist)
                    {
                        Log.e(TAG, "asim create database folder:"+userDBPATH+",create db file success?"+dbFolderExist);
                        break;
                    }
                    else
                    {
                        if(f.exists() == false)
                        {
                            break;// not create folder successfully, whatever it is, we not continue
                        }
                    }
                    Log.e(TAG, "asim create database folder:"+userDBPATH+",create db file success?"+dbFolderExist);
                }
            }
        }
        
        // The name is turned into a JID before hashing, so names that give the same JID share one
        // file.
        String jid = StringUtil.getJidByName(name);
        String userMD5Name = MD5.MD5Hash(jid);
        
        Log.i(TAG, "we get db path jid is: "+jid+",and jid-md5:"+userMD5Name);
        
        // The hash is appended directly to the folder string, so the folder path has to end with a
        // separator.
        String dbPath = userDBPATH+userMD5Name;
        return new File(dbPath);
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Called when the database has been opened. The implementation
     * should check {@link SQLiteDatabase#isReadOnly} before updating the
     * database.
     *
     * @param db The database.
     */
    public void onOpen(SQLiteDatabase db) {}
}
