/*
 * Keeps one account's user ID and password in the row of the account table whose id is 0. Each
 * value is encrypted through Crypto before it is written and decrypted on read. One shared
 * instance, made from the first Context passed in, derives a per-device salt once at construction.
 * Each field adds its own fixed prefix to that salt, so the save and read methods must use the
 * same prefix for a given field. Each public method opens and closes the database itself, except
 * getAccessInfo, which closes the database its caller hands in.
 */
package kr.co.telnonor.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import java.util.UUID;

import kr.co.telnonor.crypto.Crypto;

public class AccountMng extends SQLiteOpenHelper {
	// Database Version
	public static final int DATABASE_VERSION = 1;
	 
	// Database Name
	public static final String DATABASE_NAME = "iWOX.db";
	 
	// Account table name
	public static final String TABLE_NAME = "account";
	 
	// Account table column names
	public static final String COLUMN_NAME_INDEX = "id";
	public static final String COLUMN_NAME_USERID = "userid";
	public static final String COLUMN_NAME_PASSWD = "passwd";
	
	private final Context context;
    private static AccountMng mInstance;
    
    /**
     * deviceSalt is the device UUID followed by "android"; it is the shared tail of both field
     * salts.
     */
    Crypto crypto; String deviceSalt;
	
    // Builds a device-specific UUID from the device ID, SIM serial and Android ID
    private String GetDevicesUUID(Context context){
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
        // The Android ID hash fills the most significant half of the UUID; the device ID hash is
        // shifted into the top 32 bits of the least significant half and the SIM serial hash is
        // OR'd in below it.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId;
    }
    
	private AccountMng(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.deviceSalt = GetDevicesUUID(context)+"android";
		this.crypto = Crypto.getInstance(this.context);
	}

	/**
	 * The first call's Context is kept for the life of the process; later calls return that
	 * instance and ignore their argument.
	 */
	public static AccountMng getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AccountMng(context);
		}
		return mInstance;
	}
	
	/**
	 * The table has no key or unique constraint; saveAccountInfo keeps row 0 single by checking
	 * for it before it writes.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Account table create statement
		String CREATE_POSTS_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
				COLUMN_NAME_INDEX + " integer," +
				COLUMN_NAME_USERID + " varchar(100)," +
				COLUMN_NAME_PASSWD + " varchar(100) );";
		 
		// create account table
		db.execSQL(CREATE_POSTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void saveAccountInfo(String userID, String userPW) {
		SQLiteDatabase db = null;
		String crypto_id, crypto_pw;
		Cursor c = null;
		String sql = "";
		
		try {
			//암호화
			String salt1 = "iwox_account_id_hybrid_" + this.deviceSalt;
			// The password prefix has no trailing underscore, unlike the ID prefix. getUserID,
			// getPasswd and getAccessInfo repeat these exact strings, so any change must be made
			// in every place or stored values will be decrypted with a different salt.
			String salt2 = "iwox_signcode_pwd_hybrid" + this.deviceSalt;
			
			crypto_id = crypto.doEncrypt(userID, salt1);
			crypto_pw = crypto.doEncrypt(userPW, salt2);
			db = this.getWritableDatabase();
			
			String query = "SELECT " + COLUMN_NAME_INDEX +" FROM "+ TABLE_NAME + " WHERE "+ COLUMN_NAME_INDEX + " = "+ 0 ;
			c = db.rawQuery(query, null);
			// If row 0 is already present it is updated in place; otherwise it is inserted, so
			// repeated saves still leave one row.
			if(c.getCount()>=1){
				// 기존에 id가 있으므로 update 
				sql = "UPDATE "+ TABLE_NAME +" SET "+ COLUMN_NAME_USERID +" = '" + crypto_id + "', " + 
						COLUMN_NAME_PASSWD + " = '" + crypto_pw + "' WHERE " + COLUMN_NAME_INDEX + " = '0'";
			}else {
				// 스마트폰 ID 저장을 한 적이 없는 경우(기존 계정 정보 없음)
                // 입력 받은 ID/PW를 저장 후 그 값으로 설정
				sql = "INSERT INTO "+ TABLE_NAME +"("+ COLUMN_NAME_INDEX +", "+ COLUMN_NAME_USERID +", "+ COLUMN_NAME_PASSWD +")"+
						" VALUES ('0', '"+ crypto_id +"', '"+ crypto_pw +"');";

            }
			// Any failure, in encryption or in SQL, is printed and swallowed; the caller gets no
			// sign that the save did not happen.
			db.execSQL(sql);
			
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
	}
	
	/*
	@param		void
	@return		String	userID
	*/
	public String getUserID() {
        // Returns "" when row 0 is absent or decryption throws.
        String userID = "";
		
		String selectQuery = "SELECT "+COLUMN_NAME_USERID+" FROM " + TABLE_NAME + " WHERE "+ COLUMN_NAME_INDEX + " = "+ 0 ;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		try {
			if ((cursor.getCount() >= 1) && (cursor.moveToFirst())) {
				String salt = "iwox_account_id_hybrid_" + this.deviceSalt;
	    		String crypto_id = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERID));
	    		userID = crypto.doDecrypt(crypto_id,salt);
	    	}			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			db.close();
		}
    	
		return userID;
    }

	/**
	 * Reads both fields from row 0 through the caller's database and closes that database in
	 * finally, so the caller must not use it afterwards. The result is {userID, password}; each
	 * stays "" when the row is missing, and if ID decryption throws, the password is left "" as
	 * well.
	 */
	public String[] getAccessInfo(SQLiteDatabase db){
		String[] res = {"",""};
		
		String selectQuery = "SELECT "+COLUMN_NAME_USERID+", "+COLUMN_NAME_PASSWD+" FROM " + TABLE_NAME + " WHERE "+ COLUMN_NAME_INDEX + " = "+ 0 ;
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		try {
			if ((cursor.getCount() >= 1) && (cursor.moveToFirst())) {				
				String crypto_id = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERID));
				String crypto_pw = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PASSWD));
				res[0] = crypto.doDecrypt(crypto_id,"iwox_account_id_hybrid_"+deviceSalt);
				res[1] = crypto.doDecrypt(crypto_pw,"iwox_signcode_pwd_hybrid"+deviceSalt);
					
			}
		} catch (Exception e) {
		  e.printStackTrace();
		} finally {
			cursor.close();
			db.close();
		}
		
		return res;
    }
	
	/**
	 * Return password
	 * 
	 * @return
	 */	
	public String getPasswd() {
        String passwd = "";
		
		String selectQuery = "SELECT "+COLUMN_NAME_PASSWD+" FROM " + TABLE_NAME + " WHERE "+ COLUMN_NAME_INDEX + " = "+ 0 ;
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		try {
			if ((cursor.getCount() >= 1) && (cursor.moveToFirst())) {
				String salt = "iwox_signcode_pwd_hybrid"+deviceSalt;
				String crypto_pw = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PASSWD));
	    		passwd = crypto.doDecrypt(crypto_pw,salt);
	    	}			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			db.close();
		}
    	
		return passwd;
    }

	/**
	 * Removes every row but keeps the table, so the next save takes the insert path.
	 */
	public void deleteTable(){
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.execSQL("DELETE FROM "+ TABLE_NAME);
			
		} catch (Exception e) {
		  e.printStackTrace();
		} finally {
			db.close();
		}
	}
}
