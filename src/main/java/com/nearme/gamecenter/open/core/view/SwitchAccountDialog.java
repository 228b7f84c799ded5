/*
 * Shows a dialog listing saved accounts, most recent login first, where the user can pick one, ask
 * for another account, or delete one from its row. The dialog and its adapter hold the same list
 * object: the adapter sorts it in place when built, so item clicks that index the dialog's list
 * match the rows on screen. Deleting removes the entry from that shared list, refreshes the
 * adapter, then deletes the stored account by uid through DefaultAccountHelper. Results go out
 * through SwitchCallback, which must be set before the user can touch the dialog, since every
 * handler calls it without a null check.
 */
package com.nearme.gamecenter.open.core.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.core.dialog.BaseDialog;
import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.framework.AccountManager.AccountInfo;
import com.nearme.gamecenter.open.core.framework.DefaultAccountHelper;
import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.ImageLoader;
import com.nearme.gamecenter.open.core.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SwitchAccountDialog extends BaseDialog {

    private AccountListView accountView;
    private AccountAdapter mAccountAdapter;
    /**
     * Held by reference and shared with the adapter, which sorts it in place and removes deleted
     * entries from it, so positions here always match the rows shown.
     */
    private List<AccountManager.AccountInfo> users;
    private DefaultAccountHelper mAccountHelper;
    /**
     * Called without a null check by item clicks, the other-account button and the back key, so it
     * must be set through setmSwitchCallback before the dialog can be used.
     */
    private SwitchCallback mSwitchCallback;
    private Context mContext;
    private RelativeLayout rootLayout;

    public void setmSwitchCallback(SwitchCallback mSwitchCallback) {
        this.mSwitchCallback = mSwitchCallback;
    }

    public interface SwitchCallback {
        public void selected(AccountInfo user);
        public void newAccount();
        public void onBackPressed();
    }

    /**
     * The list is stored as given; it is sorted only later, in onCreate, when the adapter is
     * built.
     */
    public SwitchAccountDialog(Context context, List<AccountManager.AccountInfo> users, int titleRes) {
        super(context, GetResource.getStyleResource("Theme_Dialog_Custom_SwitchAccount"));
        this.users = users;
        this.mAccountHelper = new DefaultAccountHelper(getContext());
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetResource.getLayoutResource("dialog_account_switch"));
        rootLayout = (RelativeLayout) findViewById(GetResource.getIdResource("dialog_switch_account_root"));
        // The density is truncated to an int, so 1.5 becomes 1 and any screen below density 2
        // passes the check that follows.
        int density = (int)mContext.getResources().getDisplayMetrics().density;
        // On such low-density screens in portrait, the root gets a fixed height from a dimension
        // resource instead of its layout height.
        if (density <= 1 && GameCenterSettings.isOritationPort) {
            int height = mContext.getResources().getDimensionPixelSize(GetResource.getDimenResource("nmgc_log_reg_height"));
            LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            rootLayout.setLayoutParams(rootLp);
        }

        accountView = (AccountListView) findViewById(GetResource.getIdResource("dialog_switch_account_list_view"));
        mAccountAdapter = new AccountAdapter(getContext(), users);
        // Deletion looks the entry up by position first, collapses the shown row, removes the
        // entry from the shared list and refreshes before deleting the stored account, so the list
        // never shows an entry whose row index has moved.
        mAccountAdapter.setOnRightItemClickListener(new onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position, String uid) {
                AccountInfo info = mAccountAdapter.getItem(position);
                accountView.hiddenRight(accountView.mPreItemView);
                users.remove(info);
                mAccountAdapter.notifyDataSetChanged();
                
                mAccountHelper.deleteAccount(uid);
            }
        });
        
        accountView.setAdapter(mAccountAdapter);
        accountView.setOnItemClickListener(mOnItemClickListener);
        
        Button otherbtn = (Button) findViewById(GetResource.getIdResource("dialog_switch_user_other_btn"));
        otherbtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The caller hears of the request before the dialog closes.
                mSwitchCallback.newAccount();
                SwitchAccountDialog.this.dismiss();
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        // The base class closes the dialog first; the callback is then told the user backed out.
        super.onBackPressed(); 
        mSwitchCallback.onBackPressed();
    }

    /**
     * Uses the dialog's own list, which is the adapter's sorted list, so the position maps to the
     * tapped row; a null entry is treated as a request for a new account.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AccountInfo user = users.get(position);

            if (user == null) {
                mSwitchCallback.newAccount();
            } else {
                mSwitchCallback.selected(user);
            }
        }
    };
    
    /**
     * Caches one row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
    	RoundImageView headIcon;
        TextView userName,deleteAccount,remPsw;
        RelativeLayout userInfoItem,deleteItem;
    }

    /**
     * Sorts the given list in place when built and reads it for every row; the delete button of
     * each row reports its position and uid to the listener.
     */
    private class AccountAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflater;
        private List<AccountInfo> users;


        public AccountAdapter(Context ctx, List<AccountInfo> users) {
            mContext = ctx;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            try {
               // Any exception thrown while sorting is ignored, and the list is then used in
               // whatever order sorting left it.
               Collections.sort(users, mComparator);
            } catch (Exception e) {
                
            }
          
            this.users = users;
        }
        
        /**
         * Orders by last login date, latest first; entries without a date come after dated ones.
         */
        private Comparator<AccountInfo> mComparator = new Comparator<AccountInfo>() {
			
			@Override
			public int compare(AccountInfo lhs, AccountInfo rhs) {
				  if(lhs.getLastLoginDate() !=null && rhs.getLastLoginDate() != null ){
					  // The operands are swapped so that a later date sorts first.
					  return 	rhs.getLastLoginDate().compareTo(lhs.getLastLoginDate());
				  }
				  // With one or both dates missing: both null gives 1 - 1 = 0; lhs null and rhs
				  // dated gives 1 - 0 = 1, so lhs moves after rhs; the reverse gives -1.
				  return (lhs.getLastLoginDate() == null ? 1 : 0) - (rhs.getLastLoginDate() == null ? 1 : 0);
			}
		};

        public int getCount() {
            // A null list is shown as empty rather than failing.
            if (users == null) {
                return 0;
            }
            return users.size();
        }

        public AccountInfo getItem(int position) {
            return users.get(position);
        }

        public long getItemId(int position) {
            // Every row gets id 0; clicks here are handled by position, not by id.
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
            	holder = new ViewHolder(); 
                // Inflated without a parent, so the row root's layout parameters are not taken
                // from the list.
                convertView = inflater.inflate(GetResource.getLayoutResource("dialog_account_switch_item"),null,false);
                holder.headIcon = (RoundImageView)convertView.findViewById(GetResource.getIdResource("head_user_icon"));
                holder.userName = (TextView) convertView.findViewById(GetResource.getIdResource("head_user_txt"));
                holder.deleteAccount = (TextView) convertView.findViewById(GetResource.getIdResource("child_delete_account"));
                holder.remPsw = (TextView) convertView.findViewById(GetResource.getIdResource("rem_psw"));
                holder.userInfoItem = (RelativeLayout) convertView.findViewById(GetResource.getIdResource("item_root"));
                holder.deleteItem = (RelativeLayout) convertView.findViewById(GetResource.getIdResource("delete_account"));
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }

            final AccountInfo user = users.get(position);
            // The tag holds the picture address on the recycled icon view. A row without a picture
            // gets the default avatar and no tag, so no earlier row's image shows or arrives.
            if (user != null && !TextUtils.isEmpty(user.getProfilePicture())) {
            	holder.headIcon.setTag(user.getProfilePicture());
            	ImageLoader.getInstance().loadBitmaps(holder.headIcon, user.getProfilePicture()); 
            } else {
            	holder.headIcon.setTag(null);
            	holder.headIcon.setImageResource(GetResource.getDrawableResource("nmgc_default_avatar_male"));
            }

            // The username is shown when present, otherwise the nickname.
            if (TextUtils.isEmpty(user.getUsername())) {
                holder.userName.setText(user.getNickname());
            } else {
                holder.userName.setText(user.getUsername());
            }
            
            /** 设置删除项宽度*/
			DisplayMetrics dm=mContext.getResources().getDisplayMetrics();
            int width = dm.widthPixels;
            // The delete area is a fixed fraction of the screen width: with a 1080 px wide screen
            // and a factor of 4 it is 270 px, set on every bind.
            int delWidth = (int) (width / Util.switchAccountItemDltBtnLenFactor());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(delWidth,LinearLayout.LayoutParams.MATCH_PARENT);
            holder.deleteItem.setLayoutParams(lp);
            
            /** 删除当前账号**/
            holder.deleteAccount.setOnClickListener(new View.OnClickListener() {
             	
				@Override
				public void onClick(View v) {
          		  // The position and uid are captured when the row is bound, and a fresh listener
          		  // is set on each bind, so a recycled row never reports an earlier account.
          		  if (mListener != null) {
          			  mListener.onRightItemClick(v, position, user.getUid());
          	        }
				}
			});
            
            /** 判断并设置是否记住密码**/
            if(user.isNeedRemPwd()){
            	// setCompoundDrawables draws nothing unless the drawable has bounds, so they are
            	// set to its own minimum size first.
            	Drawable isRem = mContext.getResources().getDrawable(GetResource.getDrawableResource("nmgc_is_rempsd"));
           	 	isRem.setBounds(0, 0, isRem.getMinimumWidth(), isRem.getMinimumHeight());
    			holder.remPsw.setCompoundDrawables(isRem, null, null, null);
            }else{
            	Drawable notRem = mContext.getResources().getDrawable(GetResource.getDrawableResource("nmgc_not_rempsd"));
            	notRem.setBounds(0, 0, notRem.getMinimumWidth(), notRem.getMinimumHeight());
            	holder.remPsw.setCompoundDrawables(notRem, null, null, null);
            }
           
            return convertView;
        }

        /**
         * Sorts the new list in place the same way the constructor does and replaces the adapter's
         * list; it does not notify the view, so the caller must call notifyDataSetChanged.
         */
        public void setUsers(List<AccountInfo> users) {
        	
        	try {
                Collections.sort(users, mComparator);
             } catch (Exception e) {
                 
             }
            this.users = users;
        }
        
        /** 切换账号 管理**/
        private onRightItemClickListener mListener = null;
        public void setOnRightItemClickListener(onRightItemClickListener listener) {
            mListener = listener;
        }
    }
    
    /** 切换账号 管理**/
    public interface onRightItemClickListener {
        /**
         * Receives the clicked view, the row position and the uid of that row's account.
         */
        void onRightItemClick(View v, int position, String uid);
    }
 }
