/*
 * Keeps records of a product id, signed data and signature in a local SQLite database named
 * accounting.db. It extends SQLiteOpenHelper, so the framework creates or upgrades the schema on
 * first open. Callers open the database themselves and pass the SQLiteDatabase into every table
 * method; the helper holds no connection of its own. Rows in accounting_m are found by
 * add_history_id, written through accountingTableWrite as an insert-or-update, get their response
 * flag changed separately, and come back as AccountingTableBean objects. cancel_m only has its
 * schema created here.
 */
package jp.co.zenbevio.plugin.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteデータベースヘルパー
 */
public class AccountingDBHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "accounting.db";
	/**
	 * Raising this number makes the framework call onUpgrade, which drops both tables and so
	 * erases every stored record.
	 */
	private static final int DB_VERSION = 1;	// データベースバージョン

	private static final String CANCEL_TABLE = "cancel_m";
	private static final String ACCOUNTING_TABLE = "accounting_m";
	private static final String CANCEL_HISTORY_ID = "cancel_history_id";
	private static final String ADD_HISTORY_ID = "add_history_id";
	private static final String PRODUCT_ID = "product_id";
	private static final String RES_FLG = "res_flg";
	private static final String SIGNED_DATA = "signed_data";
	private static final String SIGNETURE = "signeture";
	
	private static final String SQL_CREATE_TABLE = "create table if not exists ";
	private static final String SQL_DROP_TABLE = "drop table if exists ";

	private static final String SQL_CANCEL_TABLE_COLUMNS =
		"(" + CANCEL_HISTORY_ID + " text)";
	
	/**
	 * add_history_id carries no primary key or unique constraint, so several rows can share one
	 * value; res_flg starts as the text '0' on any insert that leaves it out.
	 */
	private static final String SQL_ACCOUNTING_TABLE_COLUMNS =
		"(" + ADD_HISTORY_ID + " text, " +
			PRODUCT_ID + " text," +
			RES_FLG + " text DEFAULT '0'," +
			SIGNED_DATA + " text, " +
			SIGNETURE + " text)";

	/**
	 * コンストラクタ
	 * @param context
	 */
	public AccountingDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
//		キャンセルテーブル作成
		db.execSQL(SQL_CREATE_TABLE + CANCEL_TABLE + SQL_CANCEL_TABLE_COLUMNS);
//		アカウントテーブル作成
		db.execSQL(SQL_CREATE_TABLE + ACCOUNTING_TABLE + SQL_ACCOUNTING_TABLE_COLUMNS);
	}

	/**
	 * No migration is done: whatever oldVersion is, both tables are dropped and onCreate rebuilds
	 * them empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
//		キャンセルテーブル再作成
		db.execSQL(SQL_DROP_TABLE + CANCEL_TABLE);
//		アカウントテーブル再作成
		db.execSQL(SQL_DROP_TABLE + ACCOUNTING_TABLE);
		onCreate(db);
	}
	
//	アカウント情報を書き込む（既存なら更新）
	public void accountingTableWrite(SQLiteDatabase db, String add_history_id, String product_id, String signed_data, String signeture) {
		try {
			// Whether a row already exists decides update versus insert. An exception from the
			// read or the insert is caught below, printed and not passed on, so the caller cannot
			// tell a failed write from a successful one.
			AccountingTableBean accountingbean = accountingTableReadOne(db, add_history_id);
			if (accountingbean != null) {
				accountingTableUpdate(db, add_history_id, product_id, signed_data, signeture);
			}else{
				ContentValues values = new ContentValues();
				values.put(ADD_HISTORY_ID, add_history_id);
				values.put(PRODUCT_ID, product_id);
				values.put(SIGNED_DATA, signed_data);
				values.put(SIGNETURE, signeture);
				// res_flg is not put here, so a new row gets the column default '0'; the "" is the
				// nullColumnHack argument.
				db.insert(ACCOUNTING_TABLE,"", values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}	
//	アカウント情報を更新する
	public int accountingTableUpdate(SQLiteDatabase db, String add_history_id, String product_id, String signed_data, String signeture) {
		ContentValues data = new ContentValues();
		data.put(PRODUCT_ID, product_id);
		data.put(SIGNED_DATA, signed_data);
		data.put(SIGNETURE, signeture);
		// res_flg is left out of the update, so rewriting an existing record keeps its flag. The
		// returned count is the number of rows whose add_history_id matched, which can be more
		// than one.
		return db.update(ACCOUNTING_TABLE, data
				, ADD_HISTORY_ID+" = ?", new String[] { String.valueOf(add_history_id) });
	}
	
//	レスポンスフラグを変更
	public void accountingTableFlgUpdate(SQLiteDatabase db, String add_history_id, String res_flg) {
		ContentValues values = new ContentValues();
		values.put(RES_FLG, res_flg);
		// String.valueOf turns a null id into the text "null", so a null argument matches rows
		// holding that text, not rows whose id is SQL NULL.
		db.update(ACCOUNTING_TABLE, values, ADD_HISTORY_ID+" = ?", new String[] { String.valueOf(add_history_id) });
	}
	
//	商品IDに対応する履歴IDを変更
	public int accountingTableHistoryIdUpdate(SQLiteDatabase db, String add_history_id, String product_id) {
		ContentValues values = new ContentValues();
		values.put(ADD_HISTORY_ID, add_history_id);
		// Every row with the given product_id is moved to the new history id and the count of
		// changed rows is returned; zero means no row had that product.
		return db.update(ACCOUNTING_TABLE, values, PRODUCT_ID+" = ?", new String[] { String.valueOf(product_id) });
	}

//	アカウント情報を1件読み込む（該当なしはnull）
	public AccountingTableBean accountingTableReadOne(SQLiteDatabase db, String add_history_id) throws Exception {
		AccountingTableBean accountingTableBean = new AccountingTableBean();
		
		// Results are ordered by add_history_id and only the first row is read, so when an id
		// appears several times the other rows are ignored.
		Cursor c = db.query(ACCOUNTING_TABLE,
			new String[] { ADD_HISTORY_ID, PRODUCT_ID, RES_FLG, SIGNED_DATA,  SIGNETURE },
			ADD_HISTORY_ID+"=?", 
			new String[] { add_history_id }, null, null,
				ADD_HISTORY_ID);
				
		// An empty result gives null rather than an empty bean, so callers must test for null;
		// accountingTableWrite relies on this to choose insert.
		if (c.getCount() == 0) {
			c.close();
			accountingTableBean = null;
		}else{
			if (c.moveToNext()) {
				accountingTableBean = new AccountingTableBean();
				// Indexes 0 to 4 follow the order of the projection above, so reordering that
				// array means changing these too; a NULL column replaces the bean's "" default
				// with null.
				accountingTableBean.setAddHistoryId( c.getString(0) );
				accountingTableBean.setProductId( c.getString(1) );
				accountingTableBean.setResFlg( c.getString(2) );
				accountingTableBean.setSignedData( c.getString(3) );
				accountingTableBean.setSigneture( c.getString(4) );
			}
			c.close();
		}
		return accountingTableBean;
	}
//	アカウント情報を全件読み込む（0件はnull）
	public List<AccountingTableBean> accountingTableRead(SQLiteDatabase db) throws Exception {
		AccountingTableBean accountingTableBean = new AccountingTableBean();
		List<AccountingTableBean> accountingList = new ArrayList<AccountingTableBean>();
		
		Cursor c = db.query(ACCOUNTING_TABLE,
			new String[] { ADD_HISTORY_ID, PRODUCT_ID, RES_FLG, SIGNED_DATA,  SIGNETURE },
			null, null, null, null, ADD_HISTORY_ID);
				
		// Zero rows returns null, not an empty list, so callers must check for null before
		// iterating.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}else{
			while (c.moveToNext()) {
				// A fresh bean per row is needed because the list keeps references; reusing one
				// object would leave every element holding the last row.
				accountingTableBean = new AccountingTableBean();
				accountingTableBean.setAddHistoryId( c.getString(0) );
				accountingTableBean.setProductId( c.getString(1) );
				accountingTableBean.setResFlg( c.getString(2) );
				accountingTableBean.setSignedData( c.getString(3) );
				accountingTableBean.setSigneture( c.getString(4) );
				accountingList.add(accountingTableBean);
			}
			c.close();
			return accountingList;
		}
	}
	
//	アカウントテーブルからデータを削除
	public void accountingTableDelete(SQLiteDatabase db, String add_history_id) {
		// Removes every row with this history id, since the schema allows duplicates.
		db.delete(ACCOUNTING_TABLE,
			ADD_HISTORY_ID + " = ?", new String[] { String.valueOf(add_history_id) });
	}
	
	/**
	 * テーブル格納用クラス
	 * キャンセルテーブル
	 */
	public class CancelTableBean {
		/**
		 * Non-static inner class, so an instance can only be created through an AccountingDBHelper
		 * instance, as in helper.new CancelTableBean().
		 */
		private String cancelHistoryId = "";

		public String getCancelHistoryId() {
			return cancelHistoryId;
		}

		public void setCancelHistoryId(String cancelHistoryId) {
			this.cancelHistoryId = cancelHistoryId;
		}
	}

	/**
	 * テーブル格納用クラス
	 * アカウントテーブル
	 */
	public class AccountingTableBean {
		/**
		 * Fields start as "" so a bean built by hand returns no nulls, but beans filled from a
		 * cursor hold null for NULL columns.
		 */
		private String addHistoryId = "";
		private String productId = "";
		private String resFlg = "";
		private String signedData = "";
		private String signeture = "";
		
		public String getAddHistoryId() {
			return addHistoryId;
		}
		public void setAddHistoryId(String addHistoryId) {
			this.addHistoryId = addHistoryId;
		}
		public String getProductId() {
			return productId;
		}
		public void setProductId(String productId) {
			this.productId = productId;
		}
		public String getResFlg() {
			return resFlg;
		}
		public void setResFlg(String resFlg) {
			this.resFlg = resFlg;
		}
		public String getSignedData() {
			return signedData;
		}
		public void setSignedData(String signedData) {
			this.signedData = signedData;
		}
		public String getSigneture() {
			return signeture;
		}
		public void setSigneture(String signeture) {
			this.signeture = signeture;
		}

	}
}
