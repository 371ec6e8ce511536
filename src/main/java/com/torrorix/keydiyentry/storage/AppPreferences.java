/*
 * Stores app settings in one private SharedPreferences file named by the caller: the device to
 * connect to, a first-launch flag, skin image strings, shake and sound options, the last location
 * and login details. Every setter puts one key through the shared editor and commits it at once,
 * so the value is written before the setter returns. Every getter reads straight from the
 * preferences and returns a fixed default when the key was never stored. Two instances built with
 * the same appName read and write the same file.
 */
package com.torrorix.keydiyentry.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings stored in SharedPreferences.
 * 
 */
public class AppPreferences {
	private SharedPreferences prefs;
	/**
	 * One editor is made in the constructor and reused by every setter; because each put is
	 * followed by commit, no edit is left pending between calls.
	 */
	private SharedPreferences.Editor editor;

	public AppPreferences(Context context, String appName) {
		// appName is the file name; a different name gives a separate, empty set of settings.
		this.prefs = context.getSharedPreferences(appName,
				Context.MODE_PRIVATE);
		this.editor = this.prefs.edit();
	}
	/**getKeydiyVersionCode*/
	public void setKdVersionCode(int kdVersionCode) {
		// Values already stored are read back only through these exact key strings, so renaming a
		// key makes older values read as the default.
		this.editor.putInt("kd_versioncode", kdVersionCode);
		this.editor.commit();
	}
	public int getKdVersionCode() {
		// Reads 1 when no version code has been stored yet.
		return this.prefs.getInt("kd_versioncode", 1);
	}
	/**getWantConnectMacAddr*/
	public void setWantConnectMacAddr(String wantConnectMacAddr) {
		this.editor.putString("keydiv_wantconnectmacaddr", wantConnectMacAddr);
		this.editor.commit();
	}
	public String getWantConnectMacAddr() {
		// Returns null until an address is stored, so callers must handle null.
		return this.prefs.getString("keydiv_wantconnectmacaddr", null);
	}
	/**getDeviceName*/
	public void setDeviceName(String deviceName) {
		this.editor.putString("keydiv_devicename", deviceName);
		this.editor.commit();
	}
	public String getDeviceName() {
		return this.prefs.getString("keydiv_devicename", null);
	}
	/** first launch flag */
	public void setFirst(boolean isFirst) {
		this.editor.putBoolean("isFirst", isFirst);
		this.editor.commit();
	}
	public boolean isFirst() {
		// Defaults to true, so this reads true until setFirst(false) has been stored.
		return this.prefs.getBoolean("isFirst", true);
	}
	public String getAppPwd() {
		// Defaults to an empty string here, while the login password getter defaults to null.
		return this.prefs.getString("app_pwd", "");
	}
	public void setAppPwd(String appPwd) {
		this.editor.putString("app_pwd", appPwd);
		this.editor.commit();
	}
	/** phone IMEI */
	public String getPhoneImei() {
		return this.prefs.getString("phone_imei", null);
	}
	public void setPhoneImei(String phoneImei) {
		this.editor.putString("phone_imei", phoneImei);
		this.editor.commit();
	}

	// per language's short name
	public String getCurrentShortName() {
		// Reads "CN" when no language has been chosen.
		return this.prefs.getString("currentShortName", "CN");
	}
	public void setCurrentShortName(String currentShortName) {
		this.editor.putString("currentShortName", currentShortName);
		this.editor.commit();
	}

	public String getImageUrls() {
		return this.prefs.getString("imageUrlsData", null);
	}
	public void setImageUrls(String imageUrls) {
		this.editor.putString("imageUrlsData", imageUrls);
		this.editor.commit();
	}

	public String getImageName() {
		// Defaults to "none", the same marker DeviceDatabase stores for a profile with no type
		// in its skin image name column.
		return this.prefs.getString("imageNameData", "none");
	}
	public void setImageName(String imageName) {
		this.editor.putString("imageNameData", imageName);
		this.editor.commit();
	}

	public String getImageInfor() {
		return this.prefs.getString("imageInforData", null);
	}
	public void setImageInfor(String imageInfor) {
		this.editor.putString("imageInforData", imageInfor);
		this.editor.commit();
	}

	public String getAllNormalImageName() {
		return this.prefs.getString("allnormalimagenamedata", null);
	}
	public void setAllNormalImageName(String imageNames) {
		this.editor.putString("allnormalimagenamedata", imageNames);
		this.editor.commit();
	}

	public String getAllPressImageName() {
		return this.prefs.getString("allPressImageNameData", null);
	}
	public void setAllPressImageName(String imageNames) {
		this.editor.putString("allPressImageNameData", imageNames);
		this.editor.commit();
	}

	public String getSupportCenter() {
		return this.prefs.getString("supportCenterData", null);
	}
	public void setSupportCenter(String supportCenter) {
		this.editor.putString("supportCenterData", supportCenter);
		this.editor.commit();
	}

	/** isShake */
	public boolean isShake() {
		// Shake is off and its mode is 0 until they are set.
		return this.prefs.getBoolean("isShake", false);
	}
	public void setShake(boolean isShake) {
		this.editor.putBoolean("isShake", isShake);
		this.editor.commit();
	}
	/**
	 * Shake mode
	 */	
	public int getShakeMode() {
		return this.prefs.getInt("Shake_mode", 0);
	}
	
	public void setShakeMode(int mode) {
		this.editor.putInt("Shake_mode", mode);
		this.editor.commit();
	}
	// last open door state
	public int getLastOpenDoorState(){
		// Reads 0 when no door state has been stored.
		return this.prefs.getInt("lastopendoorstate", 0);
	}
	public void setLastOpenDoorState(int lastopendoorstate){
		this.editor.putInt("lastopendoorstate", lastopendoorstate);
		this.editor.commit();
	}
	public boolean isOpenCloseSound() {
		// Open and close sounds are on by default, both sound types default to 1 and the sound
		// names default to the two bundled file names below.
		return this.prefs.getBoolean("open_close_soundstate", true);
	}
	public void setOpenCloseSound(boolean open_close_soundstate) {
		this.editor.putBoolean("open_close_soundstate", open_close_soundstate);
		this.editor.commit();
	}
	public int getMyUnlockSoundType(){
		return this.prefs.getInt("myunlocksoundtype", 1);
	}
	public void setMyUnlockSoundType(int myunlocksoundtype){
		this.editor.putInt("myunlocksoundtype", myunlocksoundtype);
		this.editor.commit();
	}
	public int getMyLockSoundType(){
		return this.prefs.getInt("mylocksoundtype", 1);
	}
	public void setMyLockSoundType(int mylocksoundtype){
		this.editor.putInt("mylocksoundtype", mylocksoundtype);
		this.editor.commit();
	}
	public String getMyUnlockSoundName(){
		return this.prefs.getString("myunlocksoundname", "keydiy_unlock.amr");
	}
	public void setMyUnlockSoundName(String myunlocksoundname){
		this.editor.putString("myunlocksoundname", myunlocksoundname);
		this.editor.commit();
	}
	public String getMyLockSoundName(){
		return this.prefs.getString("mylocksoundname", "keydiy_lock.amr");
	}
	public void setMyLockSoundName(String mylocksoundname){
		this.editor.putString("mylocksoundname", mylocksoundname);
		this.editor.commit();
	}
	public String getManufacturer(){
		return this.prefs.getString("manufacturer", "");
	}
	public void setManufacturer(String manufacturer){
		this.editor.putString("manufacturer", manufacturer);
		this.editor.commit();
	}
	public String getMainTitle(){
		return this.prefs.getString("keydiy_maintitle", "");
	}
	public void setMainTitle(String mainTitle){
		this.editor.putString("keydiy_maintitle", mainTitle);
		this.editor.commit();
	}
	// last known location
	public String getLastLat(){
		// Coordinates are kept as strings; a location never saved reads as "0.000000" for both
		// latitude and longitude.
		return this.prefs.getString("lastlat", "0.000000");
	}
	public void setLastLat(String lastlat){
		this.editor.putString("lastlat", lastlat);
		this.editor.commit();
	}
	public String getLastLng(){
		return this.prefs.getString("lastlng", "0.000000");
	}
	public void setLastLng(String lastlng){
		this.editor.putString("lastlng", lastlng);
		this.editor.commit();
	}

	//client login
	public String getLoginName(){
		return this.prefs.getString("LoginName",null);
	}
	public void setLoginName(String loginName){
		this.editor.putString("LoginName",loginName);
		this.editor.commit();
	}
    //client login user id
	public String getLoginUserId(){
		return this.prefs.getString("LoginUserID",null);
	}
	public void setLoginUserId(String LoginUserIDStr){
		this.editor.putString("LoginUserID",LoginUserIDStr);
		this.editor.commit();
	}
	//client login pwd
	public String getLoginPwd(){
		return this.prefs.getString("LoginPwd",null);
	}
	public void setLoginPwd(String loginPwd){
		this.editor.putString("LoginPwd",loginPwd);
		this.editor.commit();
	}
	//client login user IDserver tag
	public int getLoginUserIdServerTag(){
		// Reads -1 when nothing has been stored, so a stored -1 cannot be told apart from a
		// missing value; the user type getter works the same way.
		return this.prefs.getInt("LoginUserIDServerTAG", -1);
	}
	public void setLoginUserIdServerTag(int loginUserIdServerTag){
		this.editor.putInt("LoginUserIDServerTAG", loginUserIdServerTag);
		this.editor.commit();
	}
	//client login user type
	public int getLoginUserType(){
		return this.prefs.getInt("LoginUserType", -1);
	}
	public void setLoginUserType(int type){
		this.editor.putInt("LoginUserType", type);
		this.editor.commit();
	}
	//client login user icon
	public String getLoginUserIcon(){
		return this.prefs.getString("LoginUserIcon",null);
	}
	public void setLoginUserIcon(String icon){
		this.editor.putString("LoginUserIcon",icon);
		this.editor.commit();
	}
	//client login user gender
	public String getLoginUserGender(){
		// Gender reads "m" when none has been stored.
		return this.prefs.getString("LoginUserGender","m");
	}
	public void setLoginUserGender(String gender){
		this.editor.putString("LoginUserGender",gender);
		this.editor.commit();
	}


	/**
	 * Removes every key in this file, not only the ones named here; a CarPreferences built with
	 * the same appName shares the file and loses its keys too.
	 */
	public void clear() {
		this.editor.clear();
		this.editor.commit();

	}
}
