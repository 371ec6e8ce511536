/*
 * Keeps saved Profile records in one SQLite table and looks devices up by MAC address. The insert,
 * query, update and delete methods each open the writable database, run one statement and close it
 * again, so no connection stays open between calls. toContentValues maps a Profile onto the row
 * columns for insertDevice and updateDevice, and getAllDevices maps the rows back. The address
 * column is not unique, so several rows may share an address, and an update or delete then applies
 * to all of them.
 */
package com.torrorix.keydiyentry.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrorix.keydiyentry.model.Profile;

import java.util.ArrayList;

/**
 * 设备保存信息数据库
 *
 */
public class DeviceDatabase extends SQLiteOpenHelper {

    /**
     * Holds the handle only between OpenDataBaseW and CloseDataBase within one call; it is not
     * reset to null after closing.
     */
    private SQLiteDatabase mDb = null;
    // 数据库名称
    private static final String DATABASE_NAME = "torrorix_dada";
    // 数据库版本
    private static final int DATABASE_VERSION = 1;

    // 设备表
    private static final String TABLE_NAME = "keydiy_table_name";


    /** 构造方法 */
    public DeviceDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }
    // 打开数据库
    private void OpenDataBaseW() {
        // On first use getWritableDatabase creates the database file and calls onCreate to build
        // the table.
        this.mDb = this.getWritableDatabase();
    }

    // 关闭数据库
    private void CloseDataBase() {
        // The null check covers a close that comes before any open.
        if (this.mDb != null) {
            this.mDb.close();
        }
    }

    public DeviceDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        // With a custom name or version, onCreate still builds the same single table.
        super(context, name, factory, version);
    }

    // 创建数据库表
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Profile's name, address (MAC) and password fill the device columns; its type, version,
        // remark and extra fill the four skin columns, in that order.
        String sql = "CREATE TABLE " + TABLE_NAME + " ( "
                + "table_id INTEGER PRIMARY KEY," + "device_name TEXT,"
                + "device_mac_addr TEXT," + "device_password TEXT," +
                "skin_imageNameData TEXT,skin_allnormalimagenamedata TEXT,skin_allPressImageNameData TEXT,skin_imageInforData TEXT" + " )";
        // table_id is an INTEGER PRIMARY KEY, so SQLite assigns it itself, since toContentValues
        // never sets it.
        db.execSQL(sql);
    }

    // 当数据库升级时执行
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // 插入数据
    public void insertDevice(Profile device) {
        // Any exception from opening or inserting is caught and dropped, and the database is still
        // closed afterwards.
        try {
            this.OpenDataBaseW();
            this.mDb.insert(TABLE_NAME, null, toContentValues(device));
        } catch (Exception e) {
        }
        this.CloseDataBase();
    }

    public ContentValues toContentValues(Profile profile) {
        ContentValues values = new ContentValues();
        if (profile == null) {
            // A null profile gives null values rather than an empty set.
            return null;
        }
        values.put("device_name", profile.getName());
        values.put("device_mac_addr", profile.getAddress());
        values.put("device_password", profile.getPassword());
        // Changes the caller's profile too: a null type becomes "none" in the object as well as
        // in the row.
        if(profile.getType() == null){
            profile.setType("none");
        }
        values.put("skin_imageNameData",profile.getType());
        values.put("skin_allnormalimagenamedata",profile.getVersion());
        values.put("skin_allPressImageNameData", profile.getRemark());
        values.put("skin_imageInforData", profile.getExtra());
        return values;
    }

    // 查询数据库中全部设备，没有结果游标时返回null
    public ArrayList<Profile> getAllDevices() {
        ArrayList<Profile> devices = null;
        Cursor cursor = null;
        // Returns an empty list for an empty table, not null.
        devices = new ArrayList<Profile>();
        this.OpenDataBaseW();
        cursor = this.mDb.query(TABLE_NAME, new String[]{"table_id", "device_name", "device_mac_addr", "device_password", "skin_imageNameData", "skin_allnormalimagenamedata", "skin_allPressImageNameData", "skin_imageInforData"}, null, null, null,
                null,
                null);
        if (cursor != null) {
            // The loop stops when the position reaches the count; for example, with two rows it
            // reads positions 0 and 1, then moveToNext sets 2, which equals the count, and with no
            // rows moveToFirst leaves the position equal to the count of 0.
            for (cursor.moveToFirst(); cursor.getPosition() != cursor
                    .getCount(); cursor.moveToNext()) {
                Profile device = new Profile();
                device.setName(cursor.getString(cursor
                        .getColumnIndex("device_name")));
                device.setAddress(cursor.getString(cursor
                        .getColumnIndex("device_mac_addr")));
                device.setPassword(cursor.getString(cursor
                        .getColumnIndex("device_password")));

                device.setType(cursor.getString(cursor
                        .getColumnIndex("skin_imageNameData")));
                device.setVersion(cursor.getString(cursor
                        .getColumnIndex("skin_allnormalimagenamedata")));
                device.setRemark(cursor.getString(cursor
                        .getColumnIndex("skin_allPressImageNameData")));
                device.setExtra(cursor.getString(cursor
                        .getColumnIndex("skin_imageInforData")));

                devices.add(device);
            }
            // The cursor and the database are closed only inside the non-null cursor branch.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            this.CloseDataBase();
            return devices;
        }
        return null;
    }

    // 删除指定MAC地址的设备
    public void deleteDevice(String macAddr) {
        this.OpenDataBaseW();
        // Every row with that address is removed.
        this.mDb.delete(TABLE_NAME, "device_mac_addr =?", new String[]{macAddr});
        this.CloseDataBase();
    }

    public void updateDeviceName(String name, String deviceMac){
        this.OpenDataBaseW();
        // A null address still opens and closes the database but updates nothing.
        if (deviceMac != null) {
            ContentValues values = new ContentValues();
            values.put("device_name", name);
            this.mDb.update(TABLE_NAME, values, "device_mac_addr =?", new String[]{deviceMac});
        }
        this.CloseDataBase();
    }

    public void updateDevice(Profile profile,String deviceMac){
        this.OpenDataBaseW();
        if (deviceMac != null) {
            // Every mapped column is rewritten, address included, so a profile whose address
            // differs from deviceMac moves those rows to the new address.
            this.mDb.update(TABLE_NAME, toContentValues(profile), "device_mac_addr =?", new String[]{deviceMac});
        }
        this.CloseDataBase();
    }

    public String getDevicePassword(String macAddr){
        Cursor cursor = null;
        String password = null;
        this.OpenDataBaseW();
        cursor = this.mDb.query(TABLE_NAME, new String[]{"table_id", "device_name", "device_mac_addr", "device_password"}, "device_mac_addr =?", new String[]{macAddr}, null,null,
                null);
        if (cursor != null) {
            // Each matching row overwrites password, so the last row read wins, and null is
            // returned when no row matches.
            for (cursor.moveToFirst(); cursor.getPosition() != cursor.getCount(); cursor.moveToNext()) {
                password = cursor.getString(cursor
                        .getColumnIndex("device_password"));
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            this.CloseDataBase();
        }
        return password;
    }

    public String getDeviceName(String macAddr){
        String name = null;
        this.OpenDataBaseW();
        Cursor cursor = this.mDb.query(TABLE_NAME, new String[]{"device_name"}, "device_mac_addr =?", new String[]{macAddr}, null, null, null);
        // moveToLast picks the last matching row in cursor order, and returns false when there is
        // none, which leaves name null.
        if (cursor.moveToLast()) {
            name = cursor.getString(0);
        }
        cursor.close();
        this.CloseDataBase();
        return name;
    }

    public void updateDevicePassword(String newPassword,String deviceMac){
        this.OpenDataBaseW();
        if (deviceMac != null) {
            ContentValues values = new ContentValues();
            values.put("device_password", newPassword);
            this.mDb.update(TABLE_NAME, values, "device_mac_addr =?", new String[]{deviceMac});
        }
        this.CloseDataBase();
    }
}
