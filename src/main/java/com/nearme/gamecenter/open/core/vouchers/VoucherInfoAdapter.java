/*
 * Fills a checkable voucher list where each row shows a type label, a price and, for some types, a
 * minimum spend. Selection and gray state are kept in static maps keyed by row position, so other
 * code can read them and a new adapter resets them for everyone. init fills both maps with false
 * for each row; refreshList swaps the list and clears only rows from showCountTwo on. getView
 * styles each row as selected, grayed or normal from those maps, and isEnabled turns grayed rows
 * off. Amounts stored in fen are divided by 100 for display.
 */
package com.nearme.gamecenter.open.core.vouchers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.nearme.gamecenter.open.core.util.GetResource;
import com.nearme.gamecenter.open.core.util.Util;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class VoucherInfoAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<VouchersInfo> mVouchers;

	/**
	 * 用于记录每个列表项是否选中
	 */
	public static HashMap<Integer, Boolean> isSelected;
	/**
	 * 用于记录每个列表项是否为灰
	 */
	public static HashMap<Integer, Boolean> isGray;
	/**
	 * 记录每个通用点和代金券的个数
	 */
	public static HashMap<Integer, Integer> vouchersState;
	/**
	 * 默认显示的通用点和代金券的个数
	 */
	public static int showCountTwo = 2;
	public static int showCountThree = 3;

	/**
	 * Calls init, so building an adapter replaces the shared static maps and drops any state an
	 * earlier adapter held.
	 */
	public VoucherInfoAdapter(Context context, List<VouchersInfo> vouchers) {
		mContext = context;
		mVouchers = vouchers;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	/**
	 * 默认每个列表项不选中
	 */
	public void init() {
		// Each position from 0 to size - 1 gets false in both maps; getView and isEnabled unbox
		// these values, so any shown position without an entry would fail.
		isSelected = new HashMap<Integer, Boolean>();
		isGray = new HashMap<Integer, Boolean>();
		for (int i = 0; i < mVouchers.size(); i++) {
			isSelected.put(i, false);
			isGray.put(i, false);
		}
	}

	/**
	 * Example: the list grows from 3 to 5 rows, so positions 2 to 4 are set to false while 0 and 1
	 * keep their values. Positions 0 and 1 must already be in the maps, and the view is not
	 * notified here.
	 */
	public void refreshList(List<VouchersInfo> vouchers) {
		mVouchers = vouchers;
		// Only positions from showCountTwo onward are cleared. The first two keep their selection.
		for (int i = showCountTwo; i < mVouchers.size(); i++) {
			isSelected.put(i, false);
			isGray.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return mVouchers.size();
	}

	@Override
	public VouchersInfo getItem(int position) {
		return mVouchers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	/**
	 * 根据数据设置列表
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		VouchersInfo vouchers = getItem(position);

		if (view == null) {
			holder = new ViewHolder();
			// Inflated with the parent but not attached, so the row keeps the list's layout
			// parameters.
			view = inflater.inflate(
					GetResource.getLayoutResource("kebi_vouchers_list_item"),
					parent, false);

			holder.voucherType = (TextView) view.findViewById(GetResource
					.getIdResource("voucher_type"));
			holder.voucherPrice = (TextView) view.findViewById(GetResource
					.getIdResource("voucher_price"));
			holder.voucherCondition = (TextView) view.findViewById(GetResource
					.getIdResource("voucher_condition"));
			holder.voucherCheck = (CheckBox) view.findViewById(GetResource
					.getIdResource("voucher_check"));
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Coupons show no spending condition; other types show prefix text, the minimum spend and
		// suffix text.
		if (vouchers.type == VouchersInfo.COUPONS) {
			holder.voucherType.setText(GetResource
					.getStringResource("kebi_vouchers_type_one"));
			holder.voucherCondition.setText("");
		} else {
			holder.voucherType.setText(GetResource
					.getStringResource("kebi_vouchers_type_two"));
			// amountCondition is in fen, so 1000 shows as 10 between the two strings.
			holder.voucherCondition
					.setText(new StringBuilder()
							.append(mContext
									.getResources()
									.getString(
											GetResource
													.getStringResource("min_consume_pre")))
							.append(getFormatDoubleString(vouchers.amountCondition))
							.append(mContext
									.getResources()
									.getString(
											GetResource
													.getStringResource("min_consume_bellow")))
							.toString());
		}

		// Selected wins over gray; the gray style applies only to CREDIT_VOUCHERS, so a grayed
		// coupon looks normal yet is still disabled by isEnabled.
		if (isSelected.get(position)) {
			holder.voucherType.setBackgroundResource(GetResource
					.getDrawableResource("vouchers_bg_selected"));
			holder.voucherType.setTextColor(Color.rgb(98, 98, 98));
			holder.voucherPrice.setTextColor(Color.rgb(255, 102, 0));
			holder.voucherCondition.setTextColor(Color.rgb(98, 98, 98));
			holder.voucherCheck.setBackgroundResource(GetResource
					.getDrawableResource("check_box_yes"));

		} else if ((isGray.get(position) && getItem(position).type == VouchersInfo.CREDIT_VOUCHERS)) {
			holder.voucherType.setBackgroundResource(GetResource
					.getDrawableResource("vouchers_bg_common"));
			holder.voucherType.setTextColor(Color.rgb(152, 152, 152));
			holder.voucherPrice.setTextColor(Color.rgb(171, 171, 171));
			holder.voucherCondition.setTextColor(Color.rgb(171, 171, 171));
			holder.voucherCheck.setBackgroundResource(GetResource
					.getDrawableResource("check_box_gray"));
		} else {
			holder.voucherType.setBackgroundResource(GetResource
					.getDrawableResource("vouchers_bg_selected"));
			holder.voucherType.setTextColor(Color.rgb(98, 98, 98));
			holder.voucherPrice.setTextColor(Color.rgb(98, 98, 98));
			holder.voucherCondition.setTextColor(Color.rgb(98, 98, 98));
			holder.voucherCheck.setBackgroundResource(GetResource
					.getDrawableResource("check_box_no"));
		}
		holder.voucherPrice
				.setText(new StringBuilder()
						.append(getFormatDoubleString(vouchers.price))
						.append(mContext.getResources().getString(
								GetResource.getStringResource("nmgc_kebi")))
						.toString());
		// The checkbox mirrors the selection map, so a recycled row never keeps the check of the
		// row it showed before.
		holder.voucherCheck.setChecked(isSelected.get(position));
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// A grayed row cannot be clicked.
		if (isGray.get(position)) {
			return false;
		}
		return true;
	}

	public class ViewHolder {
		public TextView voucherType = null;
		public TextView voucherPrice = null;
		public TextView voucherCondition = null;
		public CheckBox voucherCheck = null;
	}
	
	/**
	 * 返回string字符串格式化以后的double
	 */
	private String getFormatDoubleString(int fen) {
		// Divides fen by 100: 1250 gives 12.5 and shows "12.5", 1205 shows "12.05", and 1200 gives
		// 12.0, which shows "12" when Util.isInt reports a whole number.
		double yuan = (double)(fen)/100;
		if (!Util.isInt(yuan)) {
			return new DecimalFormat("####.##").format(yuan);
		}
		return new DecimalFormat("####").format(yuan);
	}
}
