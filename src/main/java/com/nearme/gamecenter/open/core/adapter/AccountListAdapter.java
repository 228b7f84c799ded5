/*
 * Binds a list of accounts to list rows. Each row shows a display name and, when that name is a
 * mobile number or email, a second line with the account username. getView recycles rows through a
 * ViewHolder stored as the view tag. It calls getNameToShow, which returns the name and also sets
 * the shared isNeedShowAttachName flag that getView reads right after, so the two calls must stay
 * in that order.
 */
package com.nearme.gamecenter.open.core.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.framework.AccountManager;
import com.nearme.gamecenter.open.core.util.GetResource;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {

	private Context mContext;
	private List<AccountManager.AccountInfo> mAccounts;
	/**
	 * Rewritten by each getNameToShow call, so it only holds for the row most recently bound.
	 */
	private boolean isNeedShowAttachName = false;

	public AccountListAdapter(Context context, List<AccountManager.AccountInfo> accounts) {
		mContext = context;
		// The list is kept by reference, not copied, so later changes to it by the caller show up
		// in the rows.
		mAccounts = accounts;
	}

	@Override
	public int getCount() {
		return mAccounts.size();
	}

	@Override
	public AccountManager.AccountInfo getItem(int position) {
		return mAccounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();
			// Inflated with no parent, so the root's XML layout params are not applied.
			convertView = mInflater.inflate(GetResource.getLayoutResource("account_list_item"), null, false);
			holder.showedName = (TextView) convertView
					.findViewById(GetResource.getIdResource("must_account_name"));
			holder.attachName = (TextView) convertView
					.findViewById(GetResource.getIdResource("attach_user_name"));
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		// Must run before the flag check below, since getNameToShow sets isNeedShowAttachName for
		// this row.
		holder.showedName.setText(getNameToShow(getItem(position)));
		if (isNeedShowAttachName) {
			holder.attachName.setVisibility(View.VISIBLE);
			// For example, an account with an empty mobile and an email shows the email on top and
			// its username on this line, while an account with neither shows only the username and
			// hides this line.
			holder.attachName.setText(mContext.getString(
					GetResource.getStringResource("nmgc_attach_username"),
					mAccounts.get(position).getUsername()));
		} else {
			holder.attachName.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView showedName;
		TextView attachName;
	}

	/**
	 * 实际展示给用户的账号名
	 * @param info 流程中展示使用的userInfo
	 * @return 真实的用户账号名
	 */
	private String getNameToShow(AccountManager.AccountInfo info) {
		// 优先级 手机号>邮箱>userName
		if (!TextUtils.isEmpty(info.getMobile())) {
			isNeedShowAttachName = true;
			return info.getMobile();
		} else if (!TextUtils.isEmpty(info.getEmail())) {
			isNeedShowAttachName = true;
			return info.getEmail();
		} else {
			// The username is already the top line here, so the attach line would repeat it and is
			// hidden.
			isNeedShowAttachName = false;
			return info.getUsername();
		}

	}
}
