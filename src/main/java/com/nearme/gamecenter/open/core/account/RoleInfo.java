/*
 * Holds one player role in one game as five strings: game system id, login account id, game-centre
 * id, role id and role name. The string constants are the JSON keys that RoleInfoHelper uses to
 * save and load a role, plus the preference tag under which it keeps the last one.
 */
package com.nearme.gamecenter.open.core.account;

public class RoleInfo {
    private String gameSysID;    //产品id
    private String ssoid;    //用户登陆账号id
    private String gcuid;    //游戏中心id
    private String roleid;    //用户在游戏的id
    private String roleName;    //用户在游戏中的昵称
    
    /**
     * Keys of RoleInfoHelper's JSON form; renaming one makes roles saved earlier load as null.
     */
    public static final String GAME_SYS_ID = "gameSysID";
    public static final String GAME_SSOID = "ssoid";
    public static final String GAME_GCUID = "gcuid";
    public static final String GAME_ROLE_ID = "roleid";
    public static final String GAME_ROLE_NAME = "roleName";
    
    /**
     * Preference tag of the single saved-role slot.
     */
    public static final String GCSDK_TAG_LOCAL_ROLE_INFO = "gcsdk_tag_local_role_info";
    
    public RoleInfo() {
    	
    }
    
    public RoleInfo(String gameSysID, String ssoid, String gcuid, String roleid, String roleName) {
    	this.gameSysID = gameSysID;
    	this.ssoid = ssoid;
    	this.gcuid = gcuid;
    	this.roleid = roleid;
    	this.roleName = roleName;
    }

    public String getGameSysID() {
        return gameSysID;
    }

    public void setGameSysID(String gameSysID) {
        this.gameSysID = gameSysID;
    }

    public String getSsoid() {
        return ssoid;
    }

    public void setSsoid(String ssoid) {
        this.ssoid = ssoid;
    }

    public String getGcuid() {
        return gcuid;
    }

    public void setGcuid(String gcuid) {
        this.gcuid = gcuid;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
    
}
