/*
 * Lazily created singleton that shows user and group avatars in ImageViews. A bitmap registered
 * with addAvatarDataIntoMap under its URL is reused directly while the garbage collector has not
 * yet reclaimed it. Otherwise Glide loads the URL asynchronously, caches the source on disk, and
 * shows a gender- or group-specific default drawable as both placeholder and error image. The map
 * of weak references is the only state, and it is created once by the private constructor.
 */
package com.view.asim.manager;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class AvatarManager {
    protected static final String TAG = "AvatarManager";
    /**
     * Values are weak references, so an entry can return null after a collection, and stale
     * entries are never removed from the map.
     */
    private HashMap<String, WeakReference<Bitmap>> mAvatarMap = null;

    private AvatarManager() {
        init();
    }

    /**
     * Holder idiom: Loader is initialised on the first call, and JVM class initialisation makes
     * creation of the single instance thread-safe.
     */
    public static AvatarManager getInstance() {
        return AvatarManager.Loader.INSTANCE;
    }

    public void destroy() {
    }

    private void init() {
        if (mAvatarMap == null) {
            mAvatarMap = new HashMap<String,  WeakReference<Bitmap>>();
        }
        
        Log.i(TAG, "init avatar-manager ok");
    }
    
    public void displayUserAvatar(String name, ImageView avatar) {
                
        // Resolves the user by name and then delegates; if the lookup yields null, the male
        // default drawable is shown.
        User u = ContacterManager.getInstance().getUserInfoByName(name,false,false);
        this.displayUserAvatar(u, avatar);
    }

    public void displayUserAvatar(
        User u,
        ImageView avatar,
        TextView nickTextView
    ) {
        this.displayUserAvatar(u, avatar);
    }

    public void displayUserAvatar(User u,ImageView avatar) {
        if (u != null) {
            String avatarThumbUrl = u.getHeadImgThumb();
            // A live cached bitmap is set synchronously and skips Glide entirely.
            Bitmap bmp = this.getOneAvatar(avatarThumbUrl);
            if (bmp != null) {
                avatar.setImageBitmap(bmp);
            } else {
                int defaultAvatar = R.drawable.default_avatar_male;
                // Only the exact string "Female" selects the female default; any other value,
                // including null, keeps the male one.
                if("Female".equals(u.getGender())){
                    defaultAvatar = R.drawable.default_avatar_female;
                }
                // asBitmap decodes to a static Bitmap, and DiskCacheStrategy.SOURCE caches the
                // downloaded original rather than resized variants.
                Glide.with(ApplicationContext.get()).load(avatarThumbUrl).asBitmap()
                        .placeholder(defaultAvatar)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(defaultAvatar).into(avatar);
            }
        } else {
            avatar.setImageResource(R.drawable.default_avatar_male);
        }
    }

    /**
     * Returns null when the map is missing, when the URL was never added, or when its bitmap has
     * been collected.
     */
    private Bitmap getOneAvatar(String url) {
        Bitmap bitmap = null;
        if (mAvatarMap == null) {
            Log.w(TAG, "avatar bmp is null");
        } else {
               WeakReference<Bitmap> wbmp = mAvatarMap.get(url);
               if (wbmp != null) {
                   bitmap = wbmp.get();
               }
        }
        return bitmap;
    }

    public void displayGroupAvatar(Group g,ImageView avatar) {
        // A null group leaves the ImageView showing whatever it displayed before.
        if (g != null) {
            String avatarThumbUrl = g.getAvatarUrl();
            int defaultAvatar=R.drawable.ic_contact_list_picture_group;
            Bitmap mTempBitmap = getOneAvatar(avatarThumbUrl);
            if (mTempBitmap != null) {
                avatar.setImageBitmap(mTempBitmap);
            } else {
                Glide.with(ApplicationContext.get()).load(avatarThumbUrl).asBitmap()
                        .placeholder(defaultAvatar)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(defaultAvatar).into(avatar);
            }
        }
    }

    /**
     * Unlike the other display methods, this one never consults the bitmap map. With an empty URL,
     * "group" gets the group drawable and every other type gets the male default.
     */
    public void displayAvatar(String type,String url,ImageView avatar) {
        if (StringUtil.isEmptyString(url)) {
            if ("group".equals(type)) {
                avatar.setImageResource(R.drawable.ic_contact_list_picture_group);
            }else if("single".equals(type)){
                avatar.setImageResource(R.drawable.default_avatar_male);
                } else {
                avatar.setImageResource(R.drawable.default_avatar_male);
            }

        } else {
            int defaultAvatar = R.drawable.default_avatar_male;
            if("group".equals(type)){
                defaultAvatar = R.drawable.ic_contact_list_picture_group;
            }
            Glide.with(ApplicationContext.get()).load(url).placeholder(defaultAvatar)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(defaultAvatar).into(avatar);
        }
    }

    // add url - avatar map item
    public void addAvatarDataIntoMap(String url, Bitmap avatar) {
           // The bitmap is held only weakly, so it stays reusable only while the caller keeps a
           // strong reference. Adding the same URL again replaces the earlier entry.
           mAvatarMap.put(url, new WeakReference<Bitmap>(avatar));
    }
    
    // --->internal-loader
    private static class Loader {
        static AvatarManager INSTANCE = new AvatarManager();
    }
}
