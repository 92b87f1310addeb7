/*
 * Shows the signed-in user's own profile card (avatar, nickname with gender and key icons, remark,
 * region, phone number, ID and enterprise name) and lets the user edit parts of it through child
 * activities. Their results come back to onActivityResult, keyed by request code. Each edit is
 * applied to the in-memory user-me, and then an UpdateMyInfoEvent is posted carrying a clone of
 * the user as it was before. An async handler sends the change to the server, restores the old
 * user on failure, and posts UpdateMyInfoResultEvent, whose main-thread handler redraws the card
 * or shows a toast. Avatar changes run as a chain: camera (4) or gallery (3), then crop (5), then
 * two PNG files uploaded by Doupload, then the update event. The EventBus registration made in
 * onCreateView and the receiver registered in onResume are both released in onDestroy.
 */
package com.view.asim.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.asim.protobuf.Akeychat;
import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.activity.im.LocationProvinceActivity;
import com.view.asim.activity.im.ModifyAsimIdActivity;
import com.view.asim.activity.im.UserInfoModActivity;
import com.view.asim.activity.settings.SettingsActivity;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.LoadLocalDataSuccessEvent;
import com.view.asim.event.PrepareMeDataEvent;
import com.view.asim.event.PresenceEvent;
import com.view.asim.event.RefreshMyInfoEvent;
import com.view.asim.event.UpdateMyInfoEvent;
import com.view.asim.event.UpdateMyInfoResultEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.model.AvatarBackgroundStretchListenerImpl;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.model.User;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ShareToOut;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.StretchScrollView;
import com.view.asim.worker.Doupload;
import com.view.asim.worker.DouploadListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MeFragment extends BaseFragment {
	public static final String DESCRIPTOR = "com.umeng.share";
    private static final String TAG = "MeFragment";
    private Context context;
    private View mMainMessageView;
    private StretchScrollView scrollView;
    
    /**
     * Set to true when the view is inflated and to false in onDestroy; the destroy log prints it.
     */
    private boolean isFragmentInit = false;
    
    /**
     * A null receiver means none is registered. init checks this so that repeated onResume calls
     * register only once.
     */
    private ContacterReceiver receiver = null;
    
    private ImageView mMyAvatarImg = null;
    private ImageView mAvatarBgImg = null;
    
    private TextView mMyNicknameTxt = null;
    private TextView mMyRemarkTxt = null;
    private TextView mMyLocationTxt = null;
    private TextView mMyCellphoneTxt = null;
    private TextView mMyAsimIDTxt = null;
    
    private LinearLayout mMyInfoSettingsTxt = null;
    private View mRemarkLayout = null;
    private View mLocationLayout = null;
    private View mQRCodeView = null;
    private View mAsimIDLayout = null;
    private View mEnterpriseLayout = null;
    
    private TextView mEnterpriseNameTxt = null;
    private ImageView mEnterpriseDivision = null;
    
    /**
     * The user last drawn on the card. refreshMyInfoView writes it, and so does the
     * PrepareMeDataEvent background handler.
     */
    private User mUser = null;
	/**
	 * Full-size and thumbnail PNG files written from the cropped avatar before upload; both are
	 * deleted after a committed upload or on upload failure.
	 */
	private File mTemp;
	private File mTemp_Thumb;
	private FileOutputStream foutput = null;
	private FileOutputStream foutput_thumb = null;
	/**
	 * Record which of the two avatar uploads has reported success. The avatar is committed only
	 * when the original has finished before the thumbnail reports.
	 */
	private Boolean isFirstEnd = false;
	private Boolean isSecondEnd = false;
	/**
	 * Remote paths returned by the two uploads; they become the head image original and thumb
	 * URLs.
	 */
	private String orignalurl = null;
	private String thumburl = null;
	/**
	 * File the camera writes its photo into; it is deleted once the cropped images have been
	 * written out.
	 */
	private File mTempCaptureAvatarImgFile;
	/**
	 * Uri of the camera file. It is passed to the camera as EXTRA_OUTPUT and later handed to crop
	 * for request 4.
	 */
	private Uri uri_temp_capture = null;
	/**
	 * 100x100 thumbnail of the cropped image. It is uploaded as the thumb and then kept as the
	 * in-memory head image.
	 */
	private Bitmap localBitmap;
	/**
	 * Destination the crop activity writes to. Request 5 reads it back when the result carries no
	 * FLAG extra.
	 */
	private Uri imageuri = null;
	/**
	 * Two-element array for Doupload: the original first, the thumbnail second.
	 */
	private Uri[] uri;
	/**
	 * Spinner created before an upload, shown on the first progress callback, and dismissed on any
	 * UpdateMyInfoResultEvent.
	 */
	private ProgressDialog dialog;
	
	/**
	 * ID shown in the ID row and used as the text handed to the share helper.
	 */
	private String asim_id = null;
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    }
    
    /**
     * Registers for Constant.AKEY_STATUS_UPDATE broadcasts using the context captured in
     * onCreateView. onPause does not unregister, so the null check is what stops a second
     * registration on every resume.
     */
    private void init(){
    	if(receiver == null){
    		receiver = new ContacterReceiver();
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(Constant.AKEY_STATUS_UPDATE);
    		context.registerReceiver(receiver, filter);

    	}
    }
    
    /**
     * Any key-status broadcast re-reads the user and redraws the whole card, which lets the key
     * icon beside the nickname follow the mode that getUserAKeyImage reads.
     */
    private class ContacterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMyInfoView();
		}
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater,container,savedInstanceState);
        Log.i(TAG, "mefragment create");
        // The activity context is captured here. Every click handler, the receiver registration
        // and the toasts depend on it, so init relies on this method having run first.
        this.context = getActivity();
        mMainMessageView = inflater.inflate(R.layout.me_frament_layout, container, false);
        isFragmentInit = true;
        mMyAvatarImg = (ImageView) mMainMessageView.findViewById(R.id.user_avatar_img);
        mAvatarBgImg = (ImageView) mMainMessageView.findViewById(R.id.avatar_background_txt);
        // Picks the background by adding the configured image number to the first background
        // resource id; for example, a number of 2 yields the id of splashup_bitmap_bg_0 plus 2.
        mAvatarBgImg.setImageResource(R.drawable.splashup_bitmap_bg_0 + AppConfigManager.getInstance().getImgNumber());//头像背景默认显示

        scrollView = (StretchScrollView) mMainMessageView.findViewById(R.id.stretch_scrollView);
        // Scroll events from the stretch view are forwarded to a listener that acts on the
        // background image view.
        scrollView.setOnScrollListener(new AvatarBackgroundStretchListenerImpl(mAvatarBgImg));

        mMyNicknameTxt = (TextView) mMainMessageView.findViewById(R.id.user_nickname_txt);
        mMyRemarkTxt = (TextView) mMainMessageView.findViewById(R.id.user_remark_txt);
        mMyLocationTxt = (TextView) mMainMessageView.findViewById(R.id.user_location_txt);
        mMyCellphoneTxt = (TextView) mMainMessageView.findViewById(R.id.user_cellphone_txt);
        mMyAsimIDTxt = (TextView) mMainMessageView.findViewById(R.id.user_asimid_txt);
        mMyInfoSettingsTxt = (LinearLayout) mMainMessageView.findViewById(R.id.start_settings_txt);
        
        mRemarkLayout = mMainMessageView.findViewById(R.id.user_remark_layout);
        mLocationLayout = mMainMessageView.findViewById(R.id.user_location_layout);
        mAsimIDLayout = mMainMessageView.findViewById(R.id.asimid_layout);

        mQRCodeView = mMainMessageView.findViewById(R.id.qr_code_layout);
        mQRCodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the QR screen only once a user with an ID has been loaded; otherwise the
				// tap does nothing.
				if(mUser != null && mUser.getAkeyId() != null){
					Intent intent = new Intent();
					intent.setClass(context, QRCodeActivity.class);
					intent.putExtra("type", "userinfo");
					intent.putExtra("info", mUser.getAkeyId());
					intent.putExtra("name", mUser.getName());
					startActivity(intent);
				}
			}
		});
        
        mMyInfoSettingsTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 Intent intent = new Intent();
                 intent.setClass(context, SettingsActivity.class);
                 startActivity(intent);
            }
        });
        
        // Tapping the remark row opens no editor; it only asks the sync manager to compute its
        // private-info MD5.
        mRemarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncManager.getSingleton().caculatePrivateInfoMd5();
            }
        });
        
        mLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, LocationProvinceActivity.class);
                
                // A missing region is replaced with an empty string so the picker never receives
                // null; its result returns as request 1.
                String region = ContacterManager.getInstance().getUserMe().getRegion();
                if ( region == null ){
                	region = "";
                }
                
                intent.putExtra("location", region);
                startActivityForResult(intent,1);
            }
        });
        mMyAvatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showDialogAvatarImg();
            }
        });

        mMyNicknameTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, UserInfoModActivity.class);
                // The editor receives the current nickname and gender and returns as request 2. An
                // unset gender is sent as "", and onActivityResult treats "" as unchanged.
                intent.putExtra("mod_type", 2);
                intent.putExtra("nickname", ContacterManager.getInstance().getUserMe().getNickName());
                
                String gender = "";
            	gender = ContacterManager.getInstance().getUserMe().getGender() == null ? "" :
            		ContacterManager.getInstance().getUserMe().getGender();
                intent.putExtra("gender", gender);
                startActivityForResult(intent,2);
            }
        });
        
        mAsimIDLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Chooses on the displayed text rather than on asim_id. The text is written only
            	// when the user has a non-empty ID, so an empty row leads to the modify screen
            	// (request 52) instead of sharing.
            	if((mMyAsimIDTxt.getText() != null) && (mMyAsimIDTxt.getText().length() > 0)){
					ShareToOut shareToOut = new ShareToOut(getActivity(), context);
            		shareToOut.startShare(true, asim_id);

            	}else{
            		Intent intent = new Intent(getActivity(), ModifyAsimIdActivity.class);
            		intent.putExtra("user_jid", ContacterManager.getInstance().getUserMe().getJID());
            		startActivityForResult(intent, 52);
            	}
            }
        });

        mEnterpriseLayout = mMainMessageView.findViewById(R.id.my_enterprise_layout);
        mEnterpriseNameTxt = (TextView)mMainMessageView.findViewById(R.id.my_enterprise_name_txt);
        mEnterpriseDivision = (ImageView)mMainMessageView.findViewById(R.id.enterprise_division);

        // The card is filled once here, and later on broadcasts, refresh events and successful
        // updates.
        refreshMyInfoView();
        // The guard keeps a recreated view from registering the same subscriber twice, which
        // EventBus rejects with an exception.
        if(!EventBus.getDefault().isRegistered(this)){
        	EventBus.getDefault().register(this);
        }

        // The enterprise row is visible only for app type 2. refreshMyInfoView still fills the
        // enterprise name for every type other than 1.
        if(AppConfigManager.getAppType() == 2){
        	mEnterpriseLayout.setVisibility(View.VISIBLE);
        	mEnterpriseDivision.setVisibility(View.VISIBLE);
            
        }else{
        	mEnterpriseLayout.setVisibility(View.GONE);
        	mEnterpriseDivision.setVisibility(View.GONE);
        }
        
        return mMainMessageView;
    }
    
    /**
     * Starts analytics page tracking and makes sure the status receiver is registered.
     */
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart("MeFragment");
    	init();
    }
    
    
    /**
     * Ends page tracking; the receiver stays registered until onDestroy.
     */
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd("MeFragment");
    }
    
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
    @Override
    public void onDestroy() {
        Log.i(TAG, "MeFragment onDestroy isFragmentInit :" + isFragmentInit);
        isFragmentInit = false;
        // Unregisters through the same context it was registered with, then clears the field so
        // that a later init would register afresh.
        if(receiver != null){
        	context.unregisterReceiver(receiver);
        }
        receiver = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    /**
     * The user comes from the in-memory user-me first and then from the local store. If neither
     * has one, PrepareMeDataEvent loads it on a background thread and, if found, posts RefreshMyInfoEvent,
     * which runs this method again on the main thread.
     */
    public void refreshMyInfoView() {
        mUser = ContacterManager.getInstance().getUserMe();
        if(mUser == null) {            
            Log.w(TAG, "getUserMe is null so need not update my info.");
            mUser = ContacterManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
	        if(mUser == null){
	        	Log.w(TAG, " dbUser is null so need not update my info.");
	        	EventBus.getDefault().post(new PrepareMeDataEvent());
		        return;
	        }
        }
        
        // Only the name text is updated. If no enterprise info is available, the previous text
        // stays.
        if(AppConfigManager.getAppType() != 1){
        	EnterpriseInfo info = EnterpriseManager.getInstance().getmCurrentEnterpriseInfo();
        	if(info != null){
        		mEnterpriseNameTxt.setText(info.enterpriseName);
        	}
        }

        Log.i(TAG, "user me is:"+mUser);

        //user nickname in the left side
        if(mUser.getNickName() == null){
            mMyNicknameTxt.setVisibility(View.GONE);
        }else{
        	mMyNicknameTxt.setVisibility(View.VISIBLE);
        	String nickName = mUser.getNickName();
        	// Long nicknames are cut; for example, a 20-character name shows its first 15
        	// characters followed by an ellipsis.
        	if(nickName.length()>15){
        		nickName = nickName.substring(0, 15)+"……";
        	}
            mMyNicknameTxt.setText(nickName);
        }
        
        //user gender in the left side
        if(mUser.getGender() == null){
        	// With no gender, both compound drawables are cleared, so the key icon is dropped as
        	// well.
        	mMyNicknameTxt.setCompoundDrawables(null, null, null, null);
        }else {
        	Drawable drawable_male_key = getResources().getDrawable(R.drawable.business_card_male_icon);
        	drawable_male_key.setBounds(0, 0, drawable_male_key.getMinimumWidth(), drawable_male_key.getMinimumHeight());
        	Drawable drawable_female_key = getResources().getDrawable(R.drawable.business_card_female_icon);
        	drawable_female_key.setBounds(0, 0, drawable_female_key.getMinimumWidth(), drawable_female_key.getMinimumHeight());
        	// Only a value equal to the Female enum string gets the female icon; any other
        	// non-null gender shows the male icon.
        	Drawable rightgendericon = mUser.getGender().equals(Akeychat.Sex.Female.toString()) ? drawable_female_key : drawable_male_key;
        	Drawable leftakeyicon = null;
        	// A key icon is added only for a non-empty binding ID, and a return of 0 from
        	// getUserAKeyImage means no icon.
        	if(mUser != null && mUser.getBindingID()!= null && mUser.getBindingID().length() > 0){
        		int akeyImage = getUserAKeyImage(mUser);
        		if(akeyImage != 0){
            		leftakeyicon = context.getResources().getDrawable(akeyImage);
            		leftakeyicon.setBounds(0, 0, leftakeyicon.getMinimumWidth(), leftakeyicon.getMinimumHeight());
            	}
        	}
        	
        
        	mMyNicknameTxt.setCompoundDrawables(leftakeyicon, null, rightgendericon, null); 
        }
        
        //asim id
        if(mUser != null){
        	asim_id = mUser.getAkeyId();
        	// An empty ID leaves the previous text in place, and the ID row click decides between
        	// sharing and modifying from that text.
        	if(asim_id != null && asim_id != "" && asim_id.length() > 0){
        		mMyAsimIDTxt.setText(asim_id);
        	}
        }
        
        //remark
        mMyRemarkTxt.setText(mUser.getRemark());
        
        //location
        mMyLocationTxt.setText(mUser.getRegion());
        
        //cellphone
        String mobile = StringUtil.getCellphoneByName(mUser.getName());
        if(mUser.getContactName() != null){
        	mobile = mobile + "(" + mUser.getContactName() + ")";
        }
        mMyCellphoneTxt.setText(mobile);
        
        //avatar img
        AvatarManager.getInstance().displayUserAvatar(mUser, mMyAvatarImg);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Canceled results are ignored. The clone taken next is the baseline that the async update
        // restores if the server rejects the change.
        if(resultCode == Activity.RESULT_OK){
        	User olderUser = null;
        	if(mUser != null){
        		olderUser = mUser.clone();
        	}else if(ContacterManager.getInstance().getUserMe() != null){
        		olderUser = ContacterManager.getInstance().getUserMe().clone();
        	}
        	// Without any user, the result is dropped and nothing is applied.
        	if(olderUser == null){
        		return ;
        	}
        	
            switch (requestCode) {
            case 0: // remark
                // Two reserved remark strings toggle the project-mode flag in private prefs
                // instead of being saved as a remark.
                SharedPreferences shrPref = context.getSharedPreferences("project_mode_pref", Context.MODE_PRIVATE);
                String remark = data.getStringExtra("remark");
                if("*#*#debug#*#*".equals(remark)){
                    shrPref.edit().putBoolean("is_project_mode", true).commit();
                    Toast.makeText(context, getString(R.string.enter_project_mode), Toast.LENGTH_SHORT).show();
                }else if("*#*#undebug#*#*".equals(remark)){
                    shrPref.edit().putBoolean("is_project_mode", false).commit();
                    Toast.makeText(context, getString(R.string.exit_project_mode), Toast.LENGTH_SHORT).show();
                }else{
                    Log.d(TAG, "mod remark result:"+remark);
                    ContacterManager.getInstance().getUserMe().setRemark(remark);
                    Log.d(TAG, "mod remark:" + ContacterManager.getInstance().getUserMe());
                    EventBus.getDefault().post(new UpdateMyInfoEvent(olderUser, UpdateMyInfoEvent.UPDATE_REMARK));
                }
                break;
            // The chosen region is written into user-me before the update event, so the server
            // call sends the new value.
            case 1: // location
                String loc = data.getStringExtra("location");
                ContacterManager.getInstance().getUserMe().setRegion(loc);
                Log.d(TAG, "mod region:" + ContacterManager.getInstance().getUserMe());
                EventBus.getDefault().post(new UpdateMyInfoEvent(olderUser, UpdateMyInfoEvent.UPDATE_REGION));
                break;
            case 2: //nickname
				String nick = data.getStringExtra("nickname");
				String gender = data.getStringExtra("gender");
				ContacterManager.getInstance().getUserMe().setNickName(nick);
				//gender maybe not need modify
				if(!gender.equals(""))
					ContacterManager.getInstance().getUserMe().setGender(gender);
	            Log.d(TAG, "mod nick:" + ContacterManager.getInstance().getUserMe());
	            EventBus.getDefault().post(new UpdateMyInfoEvent(olderUser, UpdateMyInfoEvent.UPDATE_NICKNAME));
				break;
            // Gallery pick: a fresh temp path becomes the crop destination, and then the picked
            // image is cropped.
            case 3:            	
            	if(data != null){
            		Uri uri = data.getData();
            		String tmpImgfile = FileUtil.getUserTempPath()+ FileUtil.genAvatarTempImageName();
            		imageuri = Uri.fromFile(new File(tmpImgfile));
            		crop(uri);         	
            	}
            	break;
            // Camera shot: the photo is already in the file given as EXTRA_OUTPUT, so that uri is
            // cropped.
            case 4:
            	if(uri_temp_capture != null){
            		Log.d(TAG, "crop :"+uri_temp_capture.toString());
            		String tmpImgfile = FileUtil.getUserTempPath()+ FileUtil.genAvatarTempImageName();
            		imageuri = Uri.fromFile(new File(tmpImgfile));
            		crop(uri_temp_capture);
            	}  
            	break;
            case 5:{
            	if(data != null){
            		Bitmap bitmap;
            		// With FLAG set, the crop result names its output uri in the "data" extra;
            		// otherwise the image is read from imageuri.
            		if((data.getBooleanExtra("FLAG", false))){
            			String uri_String = data.getStringExtra("data");
            			Log.d(TAG, "string uri :"+uri_String);
            			if(uri_String == null){
            				return;
            			}
            			Uri uri_captrue = Uri.parse(uri_String);
            			bitmap = getBitMapFromUri(uri_captrue, context);
            		}
            		else {
            			if(imageuri==null){ 
            				Log.d(TAG, "Variables are recycled");
            				break;
            			}
            			bitmap = getBitMapFromUri(imageuri, context);
            		}

            		// Center-crops and scales the image to 100x100 for the thumbnail upload.
            		localBitmap = decodeSampleBitmapFromFile(bitmap, 100, 100);
            		String tmpImgfile = FileUtil.getUserTempPath()+ FileUtil.genAvatarTempImageName();
            		String tmpImgfile_thumb = FileUtil.getUserTempPath()+ FileUtil.genAvatarTempImageNameForThumb();

            		mTemp = new File(tmpImgfile);
            		mTemp_Thumb = new File(tmpImgfile_thumb);
            		// Both files are written as full-quality PNG. A FileNotFoundException only
            		// logs and continues to the upload, while any other exception returns before
            		// the upload.
            		try {
            			foutput = new FileOutputStream(mTemp);
            			foutput_thumb = new FileOutputStream(mTemp_Thumb);
            			bitmap.compress(Bitmap.CompressFormat.PNG, 100, foutput);
            			localBitmap.compress(Bitmap.CompressFormat.PNG, 100, foutput_thumb);
            		} catch (FileNotFoundException e) {
            			e.printStackTrace();
            		} catch (Exception e) {
						e.printStackTrace();
						return;
					}finally{
						if(foutput != null || foutput_thumb!= null){
							try {
								if(foutput != null){
									foutput.close();
								}
								if(foutput_thumb != null){
									foutput_thumb.close();
								}
								
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
            		
					// The camera file has served its purpose once its cropped copy is on disk.
					try {
						if(mTempCaptureAvatarImgFile != null){
							mTempCaptureAvatarImgFile.delete();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
            	}
            		
            	// The upload is skipped when no temp files exist.
            	if(mTemp == null || mTemp_Thumb == null){
            		break;
            	}
            	uri = new Uri[2];
            	uri[0] = Uri.fromFile(mTemp);
            	uri[1] = Uri.fromFile(mTemp_Thumb);
        		createProgressDialog();
        		// A separate clone is captured for the callback, so a later change to olderUser
        		// cannot affect the baseline.
        		final User olderMe = olderUser.clone();
				new Doupload(context, uri, new DouploadListener() {
					// Ensures at most one failure result event per upload, even if both parts
					// fail.
					boolean hadHint = false;
					
					@Override
					public void onSuccess(String num, String path) {
						
						// The original is expected first. For example, "numorder_1" then
						// "numorder_2" commits both URLs and the bitmap, posts UPDATE_AVATAR, and
						// deletes the temp files.
						if(num!=null){
							if(num.equals("numorder_1")){
								orignalurl = path;
								Log.i(TAG, "get uplaod avatar origin url:"+path);
								isFirstEnd = true;
							}else if(num.equals("numorder_2")){
								Log.i(TAG, "get uplaod avatar thumb url:"+path);
								thumburl = path;
								isSecondEnd = true;
								
								if(isFirstEnd && isSecondEnd){
									//show avatar
									ContacterManager.getInstance().getUserMe().setHeadImgOrignal(orignalurl);
									ContacterManager.getInstance().getUserMe().setHeadImgThumb(thumburl);
									ContacterManager.getInstance().getUserMe().setHeadImg(localBitmap);
						        	EventBus.getDefault().post(new UpdateMyInfoEvent(olderMe, UpdateMyInfoEvent.UPDATE_AVATAR));
									mTemp.delete();
									mTemp_Thumb.delete();
								}
								// Both flags are reset after the thumbnail reports, committed or
								// not. If the thumbnail arrives before the original, nothing is
								// committed.
								isFirstEnd = false;
								isSecondEnd = false;
								
							}
						}
					}
					@Override
					public void onFailure(Exception ex) {
						if(ex != null){
							ex.printStackTrace();
						}
						// A failure clears both flags and removes the temp files before reporting
						// once.
						isFirstEnd = false;
						isSecondEnd = false;
						mTemp.delete();
						mTemp_Thumb.delete();
						
						if(!hadHint){
				        	EventBus.getDefault().post(new UpdateMyInfoResultEvent(false, UpdateMyInfoEvent.UPDATE_AVATAR, null));
				        	hadHint = true;
						}
					}

					@Override
					public void onProcess(long cur, long total) {
						Log.i(TAG, "onProgress......");
						// The spinner appears on the first progress report rather than when the
						// upload starts.
						if (dialog !=null && !dialog.isShowing()) {
							dialog.show();
						}
					}
				}).exec();
            	break;
            }
            // A new ID is shown, announced through a presence update, and stored in both mUser and
            // user-me. Sharing follows only when the modify screen asked for it.
            case 52:// asim_id
				asim_id = data.getStringExtra("modify_asim_id");
				boolean isNeedShare = data.getBooleanExtra("share_asim_id", false);
				if(asim_id != null && !"".equals(asim_id)){
					Log.d(TAG, "asim_id :"+asim_id);
					mMyAsimIDTxt.setText(asim_id);
					EventBus.getDefault().post(new PresenceEvent("update.akeyid"));
					mUser.setAkeyId(asim_id);
					ContacterManager.getInstance().getUserMe().setAkeyId(asim_id);
					Toast.makeText(context, getResources().getString(R.string.set_asimid_ok), Toast.LENGTH_SHORT).show();
				}
				
				if(isNeedShare){
	        		ShareToOut shareToOut = new ShareToOut(getActivity(), context);
	        		shareToOut.startShare(true, asim_id);
				}
				
                break;
            }
        }
    }
    
	
	// bitmap reduce
	public static Bitmap decodeSampleBitmapFromFile(Bitmap src, int reqWidth,
			int reqHeight) {
		// ThumbnailUtils center-crops the source to the requested aspect and then scales it to the
		// requested size.
		return ThumbnailUtils.extractThumbnail(src, reqWidth,
				reqHeight);
	}
   
   // edit  headportrait
 	private void showDialogAvatarImg() {
 		String title = getResources().getString(R.string.picture);
 		String camera = getResources().getString(R.string.shooting);
 		String picture = getResources().getString(R.string.get_picture_from_album);
 		// Item 0 starts the camera with request 4; the other item opens the gallery with request
 		// 3.
 		new AlertDialog.Builder(context).setTitle(title)
 				.setItems(new String[] { camera, picture },
 						new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int which) {
 								if (which == 0) {// 拍摄
 									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
 									String tmpImgfile = FileUtil.getUserTempPath()
											+ FileUtil.genAvatarTempImageName();
 									Log.d(TAG, "file name :"+tmpImgfile);
									// The path is kept in fields so that request 4 can crop it and
									// request 5 can delete it afterwards.
									mTempCaptureAvatarImgFile = new File(tmpImgfile);
									uri_temp_capture = Uri.fromFile(mTempCaptureAvatarImgFile);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_temp_capture);
									Log.d(TAG, "uri :"+uri_temp_capture);
 					            	startActivityForResult(intent, 4);
 								} else {// 从相册中选择
 									Intent intent = new Intent(Intent.ACTION_PICK);
 									intent.setType("image/*");
 									startActivityForResult(intent, 3);
 								}
 							}
 						}).show();		
 	}
 
    /**
     * 从uri获取bitmap
     */
    public static Bitmap getBitMapFromUri(Uri uri, Context context) {
        // Returns null when the uri cannot be opened or read.
        try{  
              return MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);  
        }catch (FileNotFoundException e) {  
             e.printStackTrace();  
             return null;  
        }catch (IOException e) {  
             e.printStackTrace();  
            return null;  
         }  
    }
 	// crop picture
 	private void crop(Uri uri) {
 		// Requests a square 250x250 crop written to imageuri. Because return-data is false, the
 		// image is read back from that uri on request 5.
 		Intent intent = new Intent("com.android.camera.action.CROP");
 		intent.setDataAndType(uri, "image/*");
 		intent.putExtra("crop", "true");
 		intent.putExtra("aspectX", 1);
 		intent.putExtra("aspectY", 1);
 		intent.putExtra("outputX", 250);
 		intent.putExtra("outputY", 250);
 		intent.putExtra("outputFormat", "JPEG");
 		intent.putExtra("noFaceDetection", true); // no face detection
 		intent.putExtra("return-data", false);
 		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
 		startActivityForResult(intent, 5);
 	}
 	
 	private int getUserAKeyImage(User u){
 		String newKeyStatus = AKeyManager.getInstance().getSecMode();
 		if(u.getBindingID() != null && u.getBindingID().contains("akey.bt")){
 			return (MeFragment.STATUS_RUNNING_SWITCH_ON.equals(newKeyStatus) || MeFragment.STATUS_RUNNING_SWITCH_ON.equals(newKeyStatus) ) ? R.drawable.bkey_normal : R.drawable.bkey_gray ;
 		}else if(u.getBindingID() != null && u.getBindingID().contains("akey.tf")){
 			return newKeyStatus.equals("stop") ? R.drawable.tkey_gray : R.drawable.tkey_normal ;
		}else if(u.getBindingID() != null && (u.getBindingID().contains("akey.usb") || u.getBindingID().contains("@"))){
 			return newKeyStatus.equals("stop") ? R.drawable.ukey_gray : R.drawable.ukey_normal ;
		}else if(u.getBindingID() != null && (u.getBindingID().contains("akey.sw") || u.getBindingID().contains("@"))){
 			return newKeyStatus.equals("stop") ? R.drawable.skey_gray : R.drawable.skey_normal ;
 		}
 		return 0;
 	}
    
    public void createProgressDialog() {
		// Only builds the dialog; onProcess shows it. It cannot be canceled by the back key or by
		// touching outside it.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getResources().getString(R.string.avatar_uploading));  
		dialog.setCancelable(false); 
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		dialog.setCanceledOnTouchOutside(false);// 阻止dialog消失，eg:不想让返回键使dialog消失(点击dialog外无法消失)
	}
	public void closeProgressDialog() {
		if (dialog != null){
			dialog.dismiss();
		}
	}
    /**
     * Posted by the background user loader; runs on the main thread because it touches views.
     */
    public void onEventMainThread(RefreshMyInfoEvent event) {
        refreshMyInfoView();
    }
    
    public void onEventAsync(LoadLocalDataSuccessEvent event){
    	Log.i(TAG, "receive event:loadlocaldata successs");
    	// Waits one second off the main thread, then refreshes on the UI thread.
    	try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	this.getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.i(TAG, "receive event:loadlocaldata successs -do refresh");
				refreshMyInfoView();
			}
    	});
    }
    
    public void onEventBackgroundThread(PrepareMeDataEvent event){
    	// Loads the user from the local store by the configured user name, installs it as user-me,
    	// and asks for a main-thread refresh. A missing user posts nothing.
    	mUser = ContacterManager.getInstance().getUserByName(
                    AppConfigManager.getInstance().getUsername(), false);
    	if(mUser != null){
	    	ContacterManager.getInstance().setUserMe(mUser);
	    	EventBus.getDefault().post(new RefreshMyInfoEvent());
    	}
    }
    
    public void onEventAsync(UpdateMyInfoEvent event){
    	User oldMe = event.mUser;
    	User newMe = ContacterManager.getInstance().getUserMe();
    
    	// The update runs only when both the baseline and the current user exist. A null server
    	// response restores the baseline and reports failure.
    	if(oldMe != null && newMe != null){
    		Akeychat.UserPublicSetResponse response = ContacterManager.getInstance().updateUserPublicInfo(newMe, event.mType, null);
    		if(response == null){
    			ContacterManager.getInstance().setUserMe(oldMe);
    			EventBus.getDefault().post(new UpdateMyInfoResultEvent(false, event.mType, null));
    		}else {
    			EventBus.getDefault().post(new UpdateMyInfoResultEvent(true, event.mType, response));
    		}
    		
            try {
    			// A presence update is posted whether or not the server accepted the change.
    			EventBus.getDefault().post(new PresenceEvent("update.info"));
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public void onEventMainThread(UpdateMyInfoResultEvent event){
    	// Any result dismisses the upload spinner.
    	closeProgressDialog();
    	if(event != null){
    		int type = event.mType;
    		boolean isSuccess = event.isSuccess;
    		
    		if(isSuccess){
    			User user = ContacterManager.getInstance().getUserMe();
    			// On success, the server version is stored, the head image is cached under its
    			// thumb URL, the sync version is recorded, and the card is redrawn.
    			user.setVersionCode(event.response.getVersioncode());
    			AvatarManager.getInstance().addAvatarDataIntoMap(user.getHeadImgThumb(), user.getHeadImg());
    			ContacterManager.getInstance().setUserMe(user);
    			SyncManager.getSingleton().updateSyncInfo("my_public_info", user.getVersionCode());
    			refreshMyInfoView();
    		}else {
    			// Avatar failures and other profile failures show different toasts.
    			if( type == UpdateMyInfoEvent.UPDATE_AVATAR ){ //update avatar img 
    				Toast.makeText(context, context.getString(R.string.update_avatar_fail), Toast.LENGTH_SHORT).show();
    			}else {
    				Toast.makeText(context, context.getString(R.string.update_user_me_fail), Toast.LENGTH_SHORT).show();
    			}
    		}
    	}
    }
    
    /**
     * Mode value that getUserAKeyImage compares with AKeyManager's security mode to show the
     * normal bt key icon.
     */
    private static final String STATUS_RUNNING_SWITCH_ON = "running_switch_on";


}
