/*
 * Static helpers shared by the SDK's login, registration and payment code: network and device
 * queries, checks on account names and passwords, MD5-based identity and password digests, debug
 * logging, result-code text, payment-result parsing, user id lookup and helpers to pick and crop
 * pictures. getUid and initMainAccount share the static mainAccount field, which initMainAccount
 * fills before its user data is read. The isValid checks build on the inputValid patterns.
 */
package com.nearme.gamecenter.open.core.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.nearme.gamecenter.open.api.GameCenterSettings;
import com.nearme.gamecenter.open.api.ProductInfo;
import com.nearme.oauth.log.NearMeException;
import com.oppo.service.account.AccountAgent;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class Util {
    /**
     * Copied once when the class loads, so changing GameCenterSettings.isDebugModel afterwards
     * does not switch logging on or off.
     */
    private static boolean DEVELOPMENT_LOGGING_ENABLED = GameCenterSettings.isDebugModel;
    private static final String SEP_TAG = ":::";

    /**
     * <li> 功能描述 :判断GPRS开启 </li>
     * 
     * @param ctx
     * @return true 表示GPRS开启， flase表示，GPRS没有开启
     */
    public static boolean isMobileActive(Context ctx) {
        boolean isMobileActive = false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNet = cm.getActiveNetworkInfo();
        // Only the active network counts: with Wi-Fi active the result is false even if mobile
        // data is also up.
        if (mobileNet != null && mobileNet.getType() == ConnectivityManager.TYPE_MOBILE) {
            isMobileActive = true;
        }
        return isMobileActive;
    }

    /**
     * Both patterns are anchored with ^ and $, so find acts as a whole-string match here: "ab"
     * passes the name check, while "a" or a 13-character name fails.
     */
    private static final Pattern ACCOUNTS_PATTERN = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5]{2,12}$");
    private static final Pattern ACCOUNTS_PASSWORD = Pattern.compile("^[a-zA-Z0-9]{6,16}$");

    /**
     * 校验是否是手机账号 长度为11位数字
     * 
     * @return
     */
    public static boolean isPhoneNumber(String str) {
        // str must not be null. Any 11-character string that Long.parseLong accepts passes:
        // "13800138000" gives true and "1380013800a" gives false.
        int len = str.length();
        if (len == 11) {
            try {
                Long.parseLong(str);
            } catch (Exception e) {
                return false;
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * 校验注册帐号是否可用
     * 
     * @param name 帐号
     * @return true表示可用，否则不可用
     */
    public static boolean inputValidName(String name) {
        if (ACCOUNTS_PATTERN.matcher(name).find()) { // 字母、数字或汉字组成的2-12字符串
            return true;
        } else {
            return false;
        }
    }

    /**
     * 校验密码是否可用
     * 
     * @param pwd 密码
     * @return true表示可用，否则不可用
     */
    public static boolean inputValidPassword(String pwd) {
        if (ACCOUNTS_PASSWORD.matcher(pwd).find()) { // 字母和数字组成的6-16字符串
            return true;
        } else {
            return false;
        }
    }

    /**
     * 取得用户的身份标识，MD5加密后得到
     * 
     * @return
     */
    public static String getUserIdentity(Context context) {

        String imei = getPhoneImei(context);
        // getPhoneImei turns a missing IMEI into "0", so every such device of one model yields the
        // same 32-character hex digest.
        return DigestUtils.md5Hex(imei + Build.MODEL).trim();
    }

    // 第一步：组合密码加密方式
    public static String getCiphertext(String token, String encPwd) {

        // The 16-byte MD5 digest encodes to a 24-character Base64 string ending in "==", whatever
        // the length of the input.
        String s = token + encPwd;

        // 第二步：MD5加密
        byte[] hash = DigestUtils.md5(s);

        // 第三步：Base64转码
        // DigestUtils.md5出来的是16位二进制数据,需要转成BASE64
        s = MyCoder.getUTF8String(Base64.encodeBase64(hash));

        return s;

    }

    public static void dout(String TAG, String content) {

        if (DEVELOPMENT_LOGGING_ENABLED) {
            try {
                Throwable thro = new Throwable();
                StackTraceElement[] stack = thro.getStackTrace();
                // Index 0 is the frame of this dout, so index 1 is its caller, whose method name
                // goes into the line.
                StackTraceElement ste = stack[1];
                String className = ste.getClassName();
                String methodName = ste.getMethodName();
                Log.v(TAG, appendLogInfo(className, methodName, content));
            } catch (Exception ex) {
                // ignore
            }
        }

    }

    public static void dout(String content) {
        if (DEVELOPMENT_LOGGING_ENABLED) {
            try {
                Throwable thro = new Throwable();
                StackTraceElement[] stack = thro.getStackTrace();
                StackTraceElement ste = stack[1];
                String className = ste.getClassName();
                String methodName = ste.getMethodName();
                // Writes at info level under a fixed tag, with "##" before the content; this form
                // adds no thread or method name.
                Log.i("NearMeOauth", "##" + content);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    public static String appendLogInfo(String className, String method, String content) {
        // className is accepted but not put into the text: thread "main", method "run" and content
        // "x" give "main::::run:::x".
        return Thread.currentThread().getName() + ":" + SEP_TAG + method + SEP_TAG + content;
    }

    public static String[] getGameVersionName(Context ctx, String packageName) {
        if (packageName == null) {
            return null;
        }

        String versionName = null;
        int versionCode = -1;
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = null;
        try {
            // Flags 0 asks for no extra package data; a package that is not installed throws
            // NameNotFoundException, which turns into null.
            info = manager.getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Element 0 is versionName, which may itself be null; element 1 is versionCode as decimal
        // text, so 12 becomes "12".
        return new String[] {
                versionName, versionCode + ""
        };
    }

    public static void makeToast(String content, Context context) {
        try {
            // Toast.makeText throws on a thread without a Looper, and the catch drops such calls
            // silently.
            Toast.makeText(context, content, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    public static String getStringByCode(int code) {
        String result = "";
        // Codes not listed below give the empty string.
        switch (code) {
            case 1001:
                result = "正常";
                break;
            case 1002:
                result = "未登录";
                break;
            case 1003:
                result = "网络异常";
                break;
            case 1004:
                result = "系统内部错误";
                break;
            case 1005:
                result = "Token过期";
                break;
            case 1006:
                result = "请求错误";
                break;
            case 1007:
                result = "未知错误";
                break;
            case 1008:
                result = "用户取消";
                break;
            case 2001:
                result = "已经登录";
                break;
            case 3001:
                result = "用户余额不足";
                break;
            case 4001:
                result = "充值失败";
                break;
        }
        return result;
    }

    public static boolean isPayOK(String response) {
        try {
            PayResult payResult = JsonParser.getPayResult(response);
            if (payResult == null) {
                return false;
            }
            // A null pay_result throws here and ends in the catch as false. The match ignores
            // case, so "SUCCESS" is accepted.
            if (!payResult.pay_result.equalsIgnoreCase("success")) {
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getUid(Context ctx) {
        try {
            // Lookup order: the AccountAgent token if it is not empty, then column 1 of the first
            // row from the user-centre provider, then the uid stored on the main system account.
            String token = AccountAgent.getTokenByProvider(ctx);
            if (!TextUtils.isEmpty(token))
                return token;

            Cursor cur = null;
            try {
                cur = ctx.getContentResolver().query(Uri.parse("content://com.oppo.usercenter.accountinfo"), null,
                        null, null, null);
                cur.moveToFirst();
                String uidStr = cur.getString(1);
                // An empty or "0" value from the provider falls back to the main account, and an
                // empty or "0" value there gives null.
                if (TextUtils.isEmpty(uidStr) || uidStr.equals("0")) {
                    try {
                        Util.initMainAccount(ctx);
                        if (Util.mainAccount == null) {
                            return null;
                        } else {
                            AccountManager am = AccountManager.get(ctx);
                            uidStr = am.getUserData(Util.mainAccount, Util.USERDATA_UID);
                            if (TextUtils.isEmpty(uidStr) || uidStr.equals("0"))
                                return null;
                            else
                                return uidStr;
                        }
                    } catch (Exception e2) {
                        return null;
                    }
                }
                return uidStr;
            } catch (Exception e) {
                // When the query or the row read throws, the main account's uid is returned as
                // stored, without the empty or "0" check that the path above makes.
                try {
                    Util.initMainAccount(ctx);
                    if (Util.mainAccount == null) {
                        return null;
                    } else {
                        AccountManager am = AccountManager.get(ctx);
                        String uidStr = am.getUserData(Util.mainAccount, Util.USERDATA_UID);
                        return uidStr;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return null;
                }
            } finally {
                // The finally block closes the cursor on every return from the inner try, the
                // fallbacks included.
                try {
                    if (cur != null) {
                        cur.close();
                    }
                } catch (Exception e2) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shared by initMainAccount and getUid; holds the account found by the last initMainAccount
     * call, or null.
     */
    private static Account mainAccount = null;
    public static final String FLAG_USERDATA_MAIN_ACCOUNT = "true";
    public static final String ACCOUNT_TYPE = "com.oppo";
    public static final String USERDATA_UID = "user.data.uid";
    public static final String USERDATA_MAIN_ACCOUNT = "SystemAccount";

    public static void initMainAccount(Context ctx) {
        AccountManager am = AccountManager.get(ctx);
        Account[] accounts = am.getAccountsByType(Util.ACCOUNT_TYPE);
        // Reset first, so that a phone with no flagged account leaves null and not the account
        // found by an earlier call.
        Util.mainAccount = null;
        for (Account account : accounts) {
            String flag = am.getUserData(account, Util.USERDATA_MAIN_ACCOUNT);
            // The first account of type com.oppo whose "SystemAccount" user data equals "true"
            // wins; later matches are not looked at.
            if (flag != null && Util.FLAG_USERDATA_MAIN_ACCOUNT.equals(flag)) {
                Util.mainAccount = account;
                break;
            }
        }
    }

    public static String getPhoneImsi(Context context) {
        String imsi = null;
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imsi = telManager.getSubscriberId();
        // Both a null and an empty subscriber id become "0", so callers never get null.
        if (TextUtils.isEmpty(imsi)) {
            return "0";
        }
        return imsi;
    }

    public static String getPhoneImei(Context context) {
        String imei = null;
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = telManager.getDeviceId();
        // As with the IMSI, a null or empty device id becomes "0".
        if (TextUtils.isEmpty(imei)) {
            return "0";
        }
        return imei;
    }

    public static int changeCauseToCode(NearMeException e) {
        return e.changeCauseToCode();
    }

    /**
     * The text url-encoded as UTF-8.
     */
    public static String encode(String s) {
        try {
            // Spaces become "+" and reserved characters become percent-escaped bytes, so "a b&c"
            // gives "a+b%26c"; on an exception the input comes back unchanged.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static boolean isOnePlus() {
        return Build.MANUFACTURER.equalsIgnoreCase("ONEPLUS");
    }

    public static String getChannel(Context ctx) {
        return com.nearme.oauth.util.Util.getChannel(ctx);
    }

    /**
     * The product as AccountAgent's order and payment calls take it: the api ProductInfo itself.
     */
    public static ProductInfo convertProductInfo(ProductInfo productInfo) {
        return productInfo;
    }

    /**
     * The token of the vendor account that an older user centre left on the phone, or empty.
     */
    public static String getOldUcToken(Context ctx) {
        return AccountAgent.getTokenByProvider(ctx);
    }

    public static boolean inputValidUserName(String name) {
        return inputValidName(name);
    }

    public static boolean isAllNumber(String str) {
        // The whole string must be ASCII digits, with at least one of them, so "" and "12a" give
        // false.
        return str.matches("[0-9]+");
    }

    public static boolean isValidPhoneNumber(CharSequence phoneNumber) {
        return isPhoneNumber(phoneNumber.toString());
    }

    /**
     * Checks a user name; when it is not valid, a toast tells why.
     */
    public static boolean isValidUserName(String name, Context ctx) {
        String error = null;
        // The checks run in this order and only the first failure is shown: "13800000000" passes
        // the first two checks and is then rejected as all digits.
        if (TextUtils.isEmpty(name)) {
            error = "nmgc_register_name_not_null";
        } else if (!inputValidUserName(name)) {
            error = "nmgc_register_name_error";
        } else if (isAllNumber(name)) {
            error = "nmgc_register_username_not_all_number";
        }
        if (error != null) {
            makeToast(ctx.getString(GetResource.getStringResource(error)), ctx);
        }
        return error == null;
    }

    /**
     * Checks a password; when it is not valid, a toast tells why.
     */
    public static boolean isValidPwd(String pwd, Context ctx) {
        String error = null;
        // Empty is checked before the pattern, so the player sees the missing-password text and
        // not the format text; "abc" fails the 6 to 16 character pattern.
        if (TextUtils.isEmpty(pwd)) {
            error = "nmgc_register_pwd_not_null";
        } else if (!inputValidPassword(pwd)) {
            error = "nmgc_register_pwd_error";
        }
        if (error != null) {
            makeToast(ctx.getString(GetResource.getStringResource(error)), ctx);
        }
        return error == null;
    }

    public static boolean isInt(double d) {
        // The infinity check is needed because Math.floor returns an infinity unchanged; NaN fails
        // the equality by itself. 3.0 gives true and 3.5 gives false.
        return d == Math.floor(d) && !Double.isInfinite(d);
    }

    /**
     * Width of a saved account's delete area in the switch-account list: the screen width
     * divided by this.
     */
    public static int switchAccountItemDltBtnLenFactor() {
        return 4;
    }

    public static String getBitmapStrBase64(Bitmap bitmap) {
        return ViewUtil.getBitmapStrBase64(bitmap);
    }

    /**
     * A new picture file under the pictures folder, for the camera to write.
     */
    public static File getOutputMediaFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Only the path is built and the file itself is not created; two calls in the same
        // millisecond give the same name.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Lets the player crop the picture at uri to a square, written back to uri; the result
     * comes to the activity with requestCode.
     */
    public static void cropImageUri(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // The crop is 200 by 200 pixels, saved as JPEG to the uri rather than returned as data in
        // the result intent.
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The picture at uri, null when it cannot be read.
     */
    public static Bitmap decodeUriAsBitmap(Context ctx, Uri uri) {
        try {
            InputStream is = ctx.getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot decode, and that null is passed through
            // as is.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

}
