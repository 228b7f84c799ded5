/*
 * Saves one role, the last chosen, as a JSON string in shared preferences through SPUtil and reads
 * it back; each save overwrites the previous one.
 */
package com.nearme.gamecenter.open.core.account;

import com.nearme.gamecenter.open.core.util.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RoleInfoHelper {
	public static void saveLastRoleInfo(RoleInfo roleInfo) {
		JSONObject json = new JSONObject();
		try {
			// org.json drops a key whose value is null, so a role with any null field is saved
			// without that key and later loads as null.
			json.put(RoleInfo.GAME_SYS_ID, roleInfo.getGameSysID());
			json.put(RoleInfo.GAME_SSOID, roleInfo.getSsoid());
			json.put(RoleInfo.GAME_GCUID, roleInfo.getGcuid());
			json.put(RoleInfo.GAME_ROLE_ID, roleInfo.getRoleid());
			json.put(RoleInfo.GAME_ROLE_NAME, roleInfo.getRoleName());
			SPUtil.getInstance().saveStringPreByTag(RoleInfo.GCSDK_TAG_LOCAL_ROLE_INFO, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static RoleInfo getLocalRoleInfo() {
		RoleInfo roleInfo = null;
		String localRoleInfoStr = SPUtil.getInstance().getStringPreByTag(RoleInfo.GCSDK_TAG_LOCAL_ROLE_INFO);
		if(localRoleInfoStr == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(localRoleInfoStr);
			// getString throws when a key is missing, so any absent field makes the load print the
			// error and return null.
			String sysId = json.getString(RoleInfo.GAME_SYS_ID);
			String ssoId = json.getString(RoleInfo.GAME_SSOID);
			String gcuId = json.getString(RoleInfo.GAME_GCUID);
			String roleId = json.getString(RoleInfo.GAME_ROLE_ID);
			String roleName = json.getString(RoleInfo.GAME_ROLE_NAME);
			roleInfo = new RoleInfo(sysId, ssoId, gcuId, roleId, roleName);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return roleInfo;
	}
}
