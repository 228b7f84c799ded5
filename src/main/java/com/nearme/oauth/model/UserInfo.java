package com.nearme.oauth.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile: read from the user-info reply {"BriefUser":{...}}, or made by the game to
 * change the nickname, sex and head picture. doTakePhoto and doPickPhotoFromGallery start the
 * camera or the gallery for that picture: without a Uri the picture comes back as the "data"
 * extra, with one it is written there.
 */
public class UserInfo {
	public String username;
	public String nickname;
	public boolean sex;
	public String profilePictureUrl;
	public Bitmap profilePictureBitmap;
	public double gameBalance;
	public JSONObject jsonObject;

	/**
	 * Throws IllegalArgumentException unless json is an object holding a "BriefUser" object.
	 * Absent fields become "", false or 0, and no bitmap is set.
	 */
	public UserInfo(String json) {
		try {
			jsonObject = new JSONObject(json).getJSONObject("BriefUser");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		username = jsonObject.optString("userName");
		nickname = jsonObject.optString("name");
		sex = jsonObject.optBoolean("sex");
		profilePictureUrl = jsonObject.optString("profilePictureUrl");
		gameBalance = jsonObject.optDouble("gameBalance", 0);
	}

	/**
	 * For modifyUserInfoByGame, which sends only these three fields. Username, picture URL,
	 * balance and jsonObject stay unset.
	 */
	public UserInfo(String nickname, boolean sex, Bitmap head) {
		this.nickname = nickname;
		this.sex = sex;
		this.profilePictureBitmap = head;
	}

	public static void doTakePhoto(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
	}

	public static void doTakePhoto(Activity activity, Uri output, int requestCode) {
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, output), requestCode);
	}

	public static void doPickPhotoFromGallery(Activity activity, int requestCode) {
		activity.startActivityForResult(pickIntent().putExtra("return-data", true), requestCode);
	}

	public static void doPickPhotoFromGallery(Activity activity, Uri output, int requestCode) {
		activity.startActivityForResult(pickIntent().putExtra(MediaStore.EXTRA_OUTPUT, output), requestCode);
	}

	/**
	 * Both gallery pickers ask for a square crop scaled to 96 by 96 pixels.
	 */
	private static Intent pickIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra("crop", "true")
				.putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("outputX", 96).putExtra("outputY", 96);
	}
}
