/*
 * Keeps one SQLite database for the app, holding users, anpham rows, their pages, the articles on
 * those pages and table-of-contents entries, and maps each table's rows to and from User,
 * AnPhamSapBao, Page, Articles and TOC objects. Callers get the single shared instance through
 * getInstance. Every public data method is synchronized on that instance, so calls from different
 * threads run one at a time. Most methods open the database through the helper, run one query or
 * change, copy any result into plain objects and close the database before returning, so no cursor
 * reaches the caller. Nearly every row carries a userid, and lookups pair it with maAnPham,
 * maTrang, maBaiViet or tocid. Email, password, hinhdaidien and the page URLs pass through
 * UtilsCrypt.toByteArray before storage and through UtilsCrypt.toString when read back.
 */
package fensatec.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fensatec.android.cryptography.UtilsCrypt;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Page;
import fensatec.android.objects.Section;
import fensatec.android.objects.TOC;
import fensatec.android.objects.User;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {
	// ----------------------------------------------------------
	// column names
    public static final String ALLOWFULL = "allowfull";
    /**
     * Column-name constants, several shared across tables: USERID is in all five data tables, ID
     * in users and toc, and MATRANG, SOTHUTU and MAANPHAM in page and articles, with MAANPHAM in
     * toc too. Changing one renames that column in every CREATE string that uses it. The anpham
     * table spells its maanpham column as a literal, so it would not follow a change to MAANPHAM.
     */
    public static final String ALLOWPREVIEW = "allowpreview";
    public static final String ANPHAM_ID = "anpham_id";
    private static final String ARTICLES_ID = "articles_id";
    public static final String EMAIL = "email";
    public static final String FULLDOWNLOADED = "fulldownloaded";
    public static final String FULLURL = "fullurl";
    public static final String HINHDAIDIEN = "hinhdaidien";
    public static final String ID = "id";
    public static final String INLIBRARY = "inlibrary";
    public static final String ISARTICLE = "isarticle";
    public static final String ISDOWNLOADED = "isdownloaded";
    public static final String ISENDLOGIN = "isEndLogin";
    public static final String ISLOGIN = "isLogin";
    public static final String ISREMOVE = "isremove";
    public static final String ITEMID = "itemid";
    private static final String LOAIANPHAM = "loaianpham";
    public static final String MAANPHAM = "maanpham";
    public static final String MABAIVIET = "mabaiviet";
    public static final String MALOAIANPHAM = "maloaianpham";
    public static final String MATRANG = "matrang";
    public static final String NEEDLOGIN = "needlogin";
    public static final String NGAYDOC = "ngaydoc";
    public static final String NGAYMUA = "ngaymua";
    public static final String NGAYPHATHANH = "ngayphathanh";
    public static final String NOIDUNG = "noidung";
    public static final String ORDINAL = "ordinal";
    public static final String PAGENUMBER = "pagenumber";
    public static final String PAGE_ID = "page_id";
    public static final String PASSWORD = "password";
    public static final String POSITION = "position";
    public static final String PREVIEWPAGECOUNT = "previewpagecount";
    private static final String PRICE = "price";
    public static final String PRICEONLINE = "priceonline";
    public static final String PRICEPRINT = "priceprint";
    public static final String PRICESMS = "pricesms";
    public static final String SALEONLINE = "saleonline";
    public static final String SALEPRINT = "saleprint";
    public static final String SALESMS = "salesms";
    public static final String SECTIONID = "sectionid";
    public static final String SECTIONNAME = "sectionname";
    public static final String SORTNUM = "sortnum";
    public static final String SOTHUTU = "sothutu";
    public static final String SOTRANG = "sotrang";
    public static final String TENANPHAM = "tenanpham";
    public static final String TENHINH = "tenhinh";
    public static final String TENHINHFULL = "tenhinhfull";
    public static final String TENHINHTHUMB = "tenhinhthumb";
    public static final String THUMBDOWNLOADED = "thumbdownloaded";
    public static final String THUMBURL = "thumburl";
    public static final String TIEUDE = "tieude";
    /**
     * The value is sapxep, so TOC titles are stored in a column named sapxep while the code refers
     * to it as TITLE.
     */
    public static final String TITLE = "sapxep";
    public static final String TOCID = "tocid";
    public static final String UNREAD = "unread";
    private static final String USERID = "userid";
    public static final String VERSION = "version";
	// ----------------------------------------------------------
	// Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "sapbao.sqlite";
   
    // ----------------------------------------------------------
    // create table users
    private static final String CREATE_USERS= "CREATE TABLE IF NOT EXISTS USERS("  + ID
			+ " \t\t\t integer primary key autoincrement,"
			+ USERID + "\t\t\t integer," + EMAIL + "\t\t "
			+ " text ," + PASSWORD + "\t\t\t text ," 
			+ ISLOGIN + "\t\t\t integer,"
			+ ISENDLOGIN + "\t\t\t integer"
			+ ");";
    /**
     * These table names are lower case while the CREATE and DROP statements use upper case; SQLite
     * compares identifiers without regard to case, so both name the same table. The email and
     * password columns are declared text but receive byte arrays from the user methods, and SQLite
     * keeps a blob in a text column unchanged, which is why readers call getBlob on them.
     */
    private static final String TABLE_USERS = "users";
    // ----------------------------------------------------------
    
    // table anpham
    private static final String ANDROID_METADATA = "CREATE TABLE IF NOT EXISTS android_metadata("
    		+"_id"
			+ " \t\t integer primary key autoincrement,"
			+ "locale"
			+ "\t\t text default 'en_US');";
    /**
     * Column order here must match anpham_sapbao_columns, because several readers use SELECT * and
     * read cells by position, from 1 for maanpham to 25 for ngaydoc; adding a column before
     * ngaydoc would shift every index. version defaults to '1' because the insert and full-update
     * methods never write it, and position has no default.
     */
    private static final String CREATE_ANPHAM= "CREATE TABLE IF NOT EXISTS ANPHAM("+ANPHAM_ID
    		+ " \t\t integer primary key autoincrement,"
			+ "maanpham" + "\t\t\t integer," + TENANPHAM + "   \t\t text,"
			+ NGAYPHATHANH + "   \t text," + SOTRANG + " \t\t\t integer,"
			+ MALOAIANPHAM + "  \t  integer," + LOAIANPHAM
			+ "\t\t\t text," + HINHDAIDIEN
			+ "\t\t text," + ISDOWNLOADED + "   \t integer,"
			+ TENHINH + "        \t text," + ALLOWFULL
			+ "\t\t\t integer," + NEEDLOGIN + "\t\t\t integer,"
			+ ALLOWPREVIEW + "\t\t integer," + PREVIEWPAGECOUNT
			+ " \t integer," + SALEONLINE + "\t\t\t integer,"
			+ PRICEONLINE + "\t\t integer," + SALEPRINT
			+ "\t\t\t integer," + PRICEPRINT + "\t\t\t integer,"
			+ SALESMS + "\t\t\t integer," + PRICESMS
			+ "\t\t\t integer," + INLIBRARY + "\t\t\t integer,"
			+ USERID + "\t\t\t\t integer,"
			+ ISREMOVE + "\t\t\t integer," + UNREAD + "\t\t\t\t integer,"
			+ NGAYMUA + "\t\t\t text," + NGAYDOC + "\t\t\t text,"
			+ POSITION + "   integer,"+VERSION+"   text default '1'"
			+ ");";
    private static final String TABLE_ANPHAM = "anpham";
 // ----------------------------------------------------------
    
  //table page
    private static final String CREATE_PAGE= "CREATE TABLE IF NOT EXISTS PAGE("+PAGE_ID
			+ " \t\t integer primary key autoincrement,"
			+ MATRANG + "\t\t integer,"
			+ SOTHUTU + " \t\t integer ,"
			+ FULLURL + " \t\t blob ,"
			+ THUMBURL
			+ "\t  blob ,"
			+ FULLDOWNLOADED + " integer ,"
			+ THUMBDOWNLOADED + " integer,"
			+ MAANPHAM + " \t\t integer ," 
			+ TENHINHFULL + " \t text,"
			+ TENHINHTHUMB + "\t text,"
			+ USERID + "\t\t\t integer"
			+ ");";
    /**
     * Page rows are matched by matrang plus userid in every lookup and update, and maanpham links
     * them to their anpham row. fullurl and thumburl are blobs because insertPage and updatePage
     * store them as byte arrays.
     */
    private static final String TABLE_PAGE = "page";
 // ----------------------------------------------------------

    // table articles
    private static final String CREATE_ARTICLES= "CREATE TABLE IF NOT EXISTS ARTICLES("+ARTICLES_ID
			+ " \t\t integer primary key autoincrement,"
			+ MABAIVIET + "\t\t\t integer,"
			+ MATRANG + "\t  integer ,"
			+ TIEUDE + " \t\t text ,"
			+ NOIDUNG + "\t\t text ,"
			+ SOTHUTU + "\t\t\t integer,"
			+ USERID + "\t\t\t\t integer,"
			+ MAANPHAM + "\t\t\t integer"
			+ ");";
    /**
     * Articles are found by mabaiviet for duplicate checks and by matrang when attached to a page;
     * maanpham is used as a filter only in getArrayArticle and deleteAllArticle.
     */
    private static final String TABLE_ARTICLES = "articles";
 // ----------------------------------------------------------
    
  //table TOC
    private static final String CREATE_TOC= "CREATE TABLE IF NOT EXISTS TOC("+ ID
			+ " \t\t\t integer primary key autoincrement,"
			+ TOCID + "\t\t\t integer," + MAANPHAM
			+ "\t  integer ," + ISARTICLE
			+ " \t\t integer ," + ITEMID
			+ "\t\t integer ," + TITLE
			+ "\t\t\t text    ,"
			 + PAGENUMBER + "\t\t integer ," + SORTNUM + "\t\t integer ,"           
			+ SECTIONID + "\t\t integer ," + SECTIONNAME
			+ "\t text    ," + ORDINAL
			+ "\t\t integer,"+USERID+"\t\t\t integer"
			+ ");";
    /**
     * TOC rows carry the section id and name themselves, so getListSection derives the sections
     * with a DISTINCT query and needs no separate table.
     */
    private static final String TABLE_TOC = "toc";
    //-----------------------------------------------------------
    // column tables
	private String[] user_columns={ID,USERID,EMAIL,PASSWORD,ISLOGIN,ISENDLOGIN};

	/**
	 * The projection order fixes the cursor indexes the article readers use: 1 mabaiviet, 2
	 * matrang, 3 tieude, 4 noidung, 5 sothutu, 6 userid, 7 maanpham. Index 0, the row id, is never
	 * read.
	 */
	private String[] articles_columns={ ARTICLES_ID, MABAIVIET, MATRANG,
			TIEUDE, NOIDUNG, SOTHUTU,USERID,MAANPHAM};
	
	/**
	 * Same order as the anpham CREATE statement, so a query with this projection and a SELECT *
	 * give the same indexes. Readers copy indexes 1 to 25 into AnPhamSapBao; position (26) and
	 * version (27) are not copied and are fetched on their own by getPosition and
	 * getVersionOfAnPham.
	 */
	private String[] anpham_sapbao_columns={ ANPHAM_ID, MAANPHAM, TENANPHAM, NGAYPHATHANH,
			SOTRANG, MALOAIANPHAM, LOAIANPHAM, HINHDAIDIEN,
			ISDOWNLOADED, TENHINH, ALLOWFULL, NEEDLOGIN,
			ALLOWPREVIEW, PREVIEWPAGECOUNT, SALEONLINE,
			PRICEONLINE, SALEPRINT, PRICEPRINT, SALESMS,
			PRICESMS, INLIBRARY,USERID,ISREMOVE,UNREAD,
			NGAYMUA,NGAYDOC,POSITION,VERSION };
	
	/**
	 * Matches the page table's column order; getPage and getAllPage read indexes up to 9 and leave
	 * userid (10) unread.
	 */
	private String[] page_columns={ PAGE_ID,MATRANG, SOTHUTU, FULLURL, THUMBURL,FULLDOWNLOADED,
			THUMBDOWNLOADED, MAANPHAM,TENHINHFULL,TENHINHTHUMB,USERID};
	
	/**
	 * Matches the toc column order, so TOC readers using either this projection or SELECT * find
	 * tocid at 1 through userid at 11.
	 */
	private String[] toc_columns={ ID,TOCID, MAANPHAM, ISARTICLE, ITEMID, TITLE,
			PAGENUMBER, SORTNUM, SECTIONID, SECTIONNAME, ORDINAL,USERID};
    //-----------------------------------------------------------
	private static Database mInstance = null;
	/**
	 * Reused by getListSection as its loop variable; after a call it refers to the last Section
	 * built, or keeps its earlier value when the query found nothing.
	 */
	private Section section;
    /**
     * Private so instances come only from getInstance; the helper opens or creates sapbao.sqlite
     * at version 1 with the default cursor factory.
     */
    private Database(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }
    /**
     * Runs when the database file is first created, and again from onUpgrade. Every statement uses
     * CREATE TABLE IF NOT EXISTS, so a repeat run leaves existing tables alone. The statements
     * share one try block, so an SQLException is printed and the statements after the failing one
     * are skipped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	try {
			db.execSQL(ANDROID_METADATA);
			db.execSQL(CREATE_ANPHAM);
			db.execSQL(CREATE_PAGE);
			db.execSQL(CREATE_ARTICLES);
			db.execSQL(CREATE_TOC);
			db.execSQL(CREATE_USERS);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
 	/**
 	 * Runs when DATABASE_VERSION is raised above the version stored in the file. It drops the five
 	 * data tables and recreates them empty, so every saved user, anpham row, page, article and TOC
 	 * entry is lost; android_metadata is not dropped and survives through IF NOT EXISTS.
 	 */
 	@Override
 	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 		db.execSQL("DROP TABLE IF EXISTS ANPHAM");
 		db.execSQL("DROP TABLE IF EXISTS PAGE");
 		db.execSQL("DROP TABLE IF EXISTS ARTICLES");
 		db.execSQL("DROP TABLE IF EXISTS TOC");
 		db.execSQL("DROP TABLE IF EXISTS USERS");
 		onCreate(db);
 	}
    /**
     * Constructor should be private to prevent direct instantiation. make call
     * to static method "getInstance()" instead.
     */
    public static Database getInstance(Context ctx) {
        // Builds the instance lazily on the first call and returns the same one afterwards. It
        // keeps the application context rather than ctx, so the helper holds no reference to a
        // short-lived component such as an activity.
        if (mInstance == null) {
            mInstance = new Database(ctx.getApplicationContext());
        }
        return mInstance;
    }
    //=======================================================================
    //=====================syntax with the table users=======================
	//=======================================================================
	public synchronized void insertUser(User user){
		// Adds a new row without looking for an existing userid, so calling it twice for one user
		// leaves two rows, and readers that take the first matching row return only one of them.
		// Email and password are stored as the byte arrays from UtilsCrypt.toByteArray.
		ContentValues values=new ContentValues();
		values.put(USERID, user.getUserID());
		values.put(EMAIL, UtilsCrypt.toByteArray(user.getEmail()));
		values.put(PASSWORD, UtilsCrypt.toByteArray(user.getPassword()));
		values.put(ISLOGIN, user.getIsLogin());
		values.put(ISENDLOGIN, user.getIsEndLogin());
		SQLiteDatabase db=this.getWritableDatabase();
		db.insert(TABLE_USERS, null, values);
		db.close();
	}
	public synchronized void updateUserIdEqualZero(User user){
		// Overwrites every users row whose userid is 0 with all fields of user, including its
		// userid; with two such rows both get the same values. Rows with any other userid are
		// untouched, and nothing is inserted when no row has userid 0.
		ContentValues values=new ContentValues();
		values.put(USERID, user.getUserID());
		values.put(EMAIL, UtilsCrypt.toByteArray(user.getEmail()));
		values.put(PASSWORD, UtilsCrypt.toByteArray(user.getPassword()));
		values.put(ISLOGIN, user.getIsLogin());
		values.put(ISENDLOGIN, user.getIsEndLogin());
		SQLiteDatabase db=this.getWritableDatabase();
		db.update(TABLE_USERS, values, USERID+"=0", null);
		db.close();
	}
	
	/**
	 * Changes isLogin only in the rows with this userid; both ints are concatenated into the
	 * statement.
	 */
	public synchronized void setUserIsLogin(int userID,int isLogin){
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL("update users set "+ISLOGIN+"="+isLogin+
				" where "+USERID+"="+userID);
		db.close();
	}
	/**
	 * No WHERE clause, so every users row gets the same isEndLogin value. Following it with
	 * setUserIsEndLogin, for example 0 for all and then 1 for one userid, leaves only that user's
	 * rows marked 1.
	 */
	public synchronized void setAllUserIsEndLogin(int isEndLogin){
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL("update users set "+ISENDLOGIN+"="+isEndLogin);
		db.close();
	}
	/**
	 * Same change as setAllUserIsEndLogin, limited to the rows with this userid.
	 */
	public synchronized void setUserIsEndLogin(int userID,int isEndLogin){
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL("update users set "+ISENDLOGIN+"="+isEndLogin+
				" where "+USERID+"="+userID);
		db.close();
	}
	/**
	 * Rewrites all five user fields, not only the password, in the rows whose userid equals
	 * user.getUserID(); the userid written is the one matched, so the key stays the same.
	 */
	public synchronized void updatePasswordUser(User user){
		ContentValues values=new ContentValues();
		values.put(USERID, user.getUserID());
		values.put(EMAIL, UtilsCrypt.toByteArray(user.getEmail()));
		values.put(PASSWORD, UtilsCrypt.toByteArray(user.getPassword()));
		values.put(ISLOGIN, user.getIsLogin());
		values.put(ISENDLOGIN, user.getIsEndLogin());
		SQLiteDatabase db=this.getWritableDatabase();
		db.update(TABLE_USERS, values, USERID+"="+user.getUserID(), null);
		db.close();
	}
	/**
	 * Returns null when no row matches. The userid comes from the argument rather than the cursor;
	 * email and password are decoded from their blobs, and indexes follow user_columns with 0, the
	 * row id, left unread.
	 */
	public synchronized User getUser(int userID){
		User user=null;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_USERS, user_columns, USERID+"="+userID, null, null, null, null);
		if(c.moveToFirst()){
			user=new User();
			user.setUserID(userID);
			user.setEmail(UtilsCrypt.toString(c.getBlob(2)));
			user.setPassword(UtilsCrypt.toString(c.getBlob(3)));
			user.setIsLogin(c.getInt(4));
			user.setIsEndLogin(c.getInt(5));
		}
		c.close();
		db.close();
		return user;
	}
	/**
	 * Uses SELECT * but still reads cells 1 to 5 by position, which works because the users table
	 * and user_columns share one column order. Only the first row with the given isLogin value is
	 * returned; null when there is none.
	 */
	public synchronized User getUserLogined(int isLogin){
		User user=null;
		SQLiteDatabase db= this.getReadableDatabase();
		String sql = "SELECT * FROM users "+
		"WHERE "+ISLOGIN+"=" + isLogin;
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			user=new User();
			user.setUserID(c.getInt(1));
			user.setEmail(UtilsCrypt.toString(c.getBlob(2)));
			user.setPassword(UtilsCrypt.toString(c.getBlob(3)));
			user.setIsLogin(c.getInt(4));
			user.setIsEndLogin(c.getInt(5));
		}
		c.close();
		db.close();
		return user;
	}
	/**
	 * Returns the first row whose isEndLogin equals the argument, or null; when only one row holds
	 * that value, that row is the one returned.
	 */
	public synchronized User getUserEndLogin(int isEndLogin){
		User user=null;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_USERS, user_columns, ISENDLOGIN+"="+isEndLogin, null, null, null, null);
		if(c.moveToFirst()){
			user=new User();
			user.setUserID(c.getInt(1));
			user.setEmail(UtilsCrypt.toString(c.getBlob(2)));
			user.setPassword(UtilsCrypt.toString(c.getBlob(3)));
			user.setIsLogin(c.getInt(4));
			user.setIsEndLogin(c.getInt(5));
		}
		c.close();
		db.close();
		return user;
	}
	/**
	 * Email and password are stored as encoded blobs, so the match happens in Java: each row is
	 * decoded with UtilsCrypt.toString and compared with equals. The first row matching both gives
	 * its userid from index 1; no match or an empty table gives 0. A null email throws once a row
	 * is compared, since equals is called on it.
	 */
	public synchronized int getUserId(String email, String password) {
		int userID=0;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_USERS, user_columns, null, null, null, null, null);
		if(c.moveToFirst()){
			do{
				String em=UtilsCrypt.toString(c.getBlob(2));
				String pass=UtilsCrypt.toString(c.getBlob(3));
				if(email.equals(em) && password.equals(pass)){
					userID=c.getInt(1);
					break;
				}
			}while(c.moveToNext());
		}
		c.close();
		db.close();
		return userID;
	}
	/**
	 * Same decoded scan of the whole table as getUserId, reporting only whether some row matched;
	 * an empty table gives false.
	 */
	public synchronized boolean userIsExists(String email, String password){
		boolean b=false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_USERS, user_columns, null, null, null, null, null);
		if(c.moveToFirst()){
			do{
				String em=UtilsCrypt.toString(c.getBlob(2));
				String pass=UtilsCrypt.toString(c.getBlob(3));
				if(email.equals(em) && password.equals(pass)){
					b=true;
					break;
				}
			}while(c.moveToNext());
		}
		
		c.close();
		db.close();
		return b;
	}
	/**
	 * True when at least one row carries this userid; the row contents are not read.
	 */
	public synchronized boolean userIsExists(int userID){
		boolean b=false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_USERS, user_columns, USERID+"="+userID, null, null, null, null);
		if(c.moveToFirst()){
			b=true;
		}
		c.close();
		db.close();
		return b;
	}
 /*---------------------------------------------------------------------------*/

	// ----------------insert ----------------
	public synchronized void insertAnPhamSapBao_Save(AnPhamSapBao ap) {
		// Inserts without looking for an existing row with the same maAnPham and userid;
		// isExistAnPhamSapbao_Save is the method that answers that. position is not written and
		// version is left at its schema default '1'. hinhdaidien is stored as the byte array from
		// UtilsCrypt.toByteArray.
		ContentValues values = new ContentValues();
		values.put(MAANPHAM, ap.getMaAnPham());
		values.put(TENANPHAM, ap.getTenAnPham());
		values.put(NGAYPHATHANH, ap.getNgayPhatHanh());
		values.put(SOTRANG, ap.getSoTrang());
		values.put(MALOAIANPHAM, ap.getMaLoaiAnPham());
		values.put(LOAIANPHAM, ap.getTenLoaiAnPham());
		values.put(HINHDAIDIEN, UtilsCrypt.toByteArray(ap.getHinhDaiDien()));
		values.put(ISDOWNLOADED, ap.getIsDownloaded());
		values.put(TENHINH, ap.getTenHinh());
		values.put(ALLOWFULL, ap.getAllowFull());
		values.put(NEEDLOGIN, ap.getNeedLogin());
		values.put(ALLOWPREVIEW, ap.getAllowPreview());
		values.put(PREVIEWPAGECOUNT, ap.getPreviewPageCount());
		values.put(SALEONLINE, ap.getSaleOnline());
		values.put(PRICEONLINE, ap.getPriceOnline());
		values.put(SALEPRINT, ap.getSalePrint());
		values.put(PRICEPRINT, ap.getPricePrint());
		values.put(SALESMS, ap.getSaleSMS());
		values.put(PRICESMS, ap.getPriceSMS());
		values.put(INLIBRARY, ap.getInLibrary());
		values.put(ISREMOVE, ap.getIsRemove());
		values.put(UNREAD, ap.getUnRead());
		values.put(USERID, ap.getUserID());
		values.put(NGAYMUA, ap.getNgayMua());
		values.put(NGAYDOC, ap.getNgayDoc());
		SQLiteDatabase db=this.getWritableDatabase();
		db.insert(TABLE_ANPHAM, null, values);
		db.close();
	}
	
	// ----------------delete----------------
	public synchronized void deleteAnPhamSapBao_Save(int maAnPham, int userID) {
		// Removes only the anpham row; its pages, articles and TOC entries stay until
		// deleteAllPage, deleteAllArticle and deleteAllTOC run for the same maAnPham and userid.
		// delete_AnPham removes the same rows using bound arguments.
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete(TABLE_ANPHAM,MAANPHAM+"="+maAnPham+" AND "+USERID+" = "+userID, null);
		db.close();
	}
	
	// ----------------update------------------
	public synchronized void updateNgayDoc_Anpham_Save(int maAnPham, int userID) {
		// strftime with 'now' writes SQLite's current date, which is UTC, as year-month-day text
		// into ngaydoc for the rows with this maAnPham and userid.
		String sql="update anpham set "+NGAYDOC+"= strftime('%Y-%m-%d','now') "
				+" where "+MAANPHAM+"="+maAnPham+" and "+USERID+"="+userID;
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
	/**
	 * position has its own column that neither the full-row insert nor updateAnPham_Sapbao_Save
	 * writes, so a stored value survives those calls.
	 */
	public synchronized void updatePosition(int position,int maAnPham, int userID){
		String sql="update anpham set "+
				POSITION+"= "+position
				+" where "+MAANPHAM+"="+maAnPham
				+" and "+USERID+"="+userID;
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
	public synchronized int getPosition(int maAnPham, int userID){
		// -1 is returned when no row matches or the query throws; the exception is only printed.
		int position=-1;
		try{
			SQLiteDatabase db=this.getWritableDatabase();
			Cursor c = db.query(TABLE_ANPHAM, new String[]{ POSITION },
					MAANPHAM + "=" + maAnPham + " and " + USERID + "=" + userID,
					null, null, null, null);
			if (c.moveToFirst()) {
				position=c.getInt(0);
			}
			c.close();
			db.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return position;
	}
	public synchronized void updateAnPham_Sapbao_Save(AnPhamSapBao ap) {
		// Writes every column that insertAnPhamSapBao_Save writes to the rows matched by the
		// object's own maAnPham and userid, so position and version keep their stored values.
		// Because the keys come from ap, the row keeps the same maAnPham and userid.
		ContentValues values = new ContentValues();
		values.put(MAANPHAM, ap.getMaAnPham());
		values.put(TENANPHAM, ap.getTenAnPham());
		values.put(NGAYPHATHANH, ap.getNgayPhatHanh());
		values.put(SOTRANG, ap.getSoTrang());
		values.put(MALOAIANPHAM, ap.getMaLoaiAnPham());
		values.put(LOAIANPHAM, ap.getTenLoaiAnPham());
		values.put(HINHDAIDIEN, UtilsCrypt.toByteArray(ap.getHinhDaiDien()));
		values.put(ISDOWNLOADED, ap.getIsDownloaded());
		values.put(TENHINH, ap.getTenHinh());
		values.put(ALLOWFULL, ap.getAllowFull());
		values.put(NEEDLOGIN, ap.getNeedLogin());
		values.put(ALLOWPREVIEW, ap.getAllowPreview());
		values.put(PREVIEWPAGECOUNT, ap.getPreviewPageCount());
		values.put(SALEONLINE, ap.getSaleOnline());
		values.put(PRICEONLINE, ap.getPriceOnline());
		values.put(SALEPRINT, ap.getSalePrint());
		values.put(PRICEPRINT, ap.getPricePrint());
		values.put(SALESMS, ap.getSaleSMS());
		values.put(PRICESMS, ap.getPriceSMS());
		values.put(INLIBRARY, ap.getInLibrary());
		values.put(ISREMOVE, ap.getIsRemove());
		values.put(UNREAD, ap.getUnRead());
		values.put(USERID, ap.getUserID());
		values.put(NGAYMUA, ap.getNgayMua());
		values.put(NGAYDOC, ap.getNgayDoc());
		SQLiteDatabase db=this.getWritableDatabase();
		db.update(TABLE_ANPHAM, values, MAANPHAM +"="+ap.getMaAnPham()+" AND "+USERID+" = "+ap.getUserID(), null);
		db.close();
	}
	
	public synchronized void updateAnPham_Sapbao_Downloaded(AnPhamSapBao ap) {
		// Changes only isdownloaded; every other column of the row keeps its stored value.
		ContentValues values = new ContentValues();
		values.put(ISDOWNLOADED, ap.getIsDownloaded());
		SQLiteDatabase db=this.getWritableDatabase();
		db.update(TABLE_ANPHAM, values, MAANPHAM +"="+ap.getMaAnPham()+" AND "+USERID+" = "+ap.getUserID(), null);
		db.close();
	}
	
	public synchronized void updateNgayPhatHanh(AnPhamSapBao ap) {
		// Changes only ngayphathanh. The date queries read it through DATETIME and julianday, and
		// text those functions cannot parse becomes NULL there and matches none of their
		// conditions.
		ContentValues values = new ContentValues();
		values.put(NGAYPHATHANH, ap.getNgayPhatHanh());
		SQLiteDatabase db=this.getWritableDatabase();
		db.update(TABLE_ANPHAM, values, MAANPHAM +"="+ap.getMaAnPham()+" AND "+USERID+" = "+ap.getUserID(), null);
		db.close();
	}

	// ----------------- checks ------------------
	public synchronized boolean isAnPhamSapBaoSaveDownloaded(int maAnPham, int userID) {
		// Only an isdownloaded value of exactly 1 counts; 0, 2 or a missing row all give false.
		boolean b = false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ANPHAM, new String[] { ISDOWNLOADED },
				MAANPHAM + "=" + maAnPham + " AND "+USERID+"="+userID,
				null, null, null, null);
		if (c.moveToFirst()) {
			int downloaded = c.getInt(0);
			if (downloaded == 1) {
				b = true;
			}
		}

		c.close();
		db.close();
		return b;
	}

	// ---------------------- get-----------------
	public synchronized AnPhamSapBao getAnPham_Sapbao_Save(int maAnPham, int userID) {
		// Returns null when no row matches; otherwise fills the object from indexes 2 to 25 and
		// sets maAnPham from the argument. position and version are not copied.
		AnPhamSapBao ap = null;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ANPHAM, anpham_sapbao_columns, MAANPHAM
				+ "=" + maAnPham+" AND "+USERID+" = "+userID, null, null, null, null);
		if (c.moveToFirst()) {
			ap = new AnPhamSapBao();
			ap.setMaAnPham(maAnPham);
			ap.setTenAnPham(c.getString(2));
			ap.setNgayPhatHanh(c.getString(3));
			ap.setSoTrang(c.getInt(4));
			ap.setMaLoaiAnPham(c.getInt(5));
			ap.setTenLoaiAnPham(c.getString(6));
			ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
			ap.setIsDownloaded(c.getInt(8));
			ap.setTenHinh(c.getString(9));
			ap.setAllowFull(c.getInt(10));
			ap.setNeedLogin(c.getInt(11));
			ap.setAllowPreview(c.getInt(12));
			ap.setPreviewPageCount(c.getInt(13));
			ap.setSaleOnline(c.getInt(14));
			ap.setPriceOnline(c.getInt(15));
			ap.setSalePrint(c.getInt(16));
			ap.setPricePrint(c.getInt(17));
			ap.setSaleSMS(c.getInt(18));
			ap.setPriceSMS(c.getInt(19));
			ap.setInLibrary(c.getInt(20));
			ap.setUserID(c.getInt(21));
			ap.setIsRemove(c.getInt(22));
			ap.setUnRead(c.getInt(23));
			ap.setNgayMua(c.getString(24));
			ap.setNgayDoc(c.getString(25));
		}

		c.close();
		db.close();
		return ap;
	}

	// ---------------delete------------
	public synchronized void delete_AnPham(int maAnPham, int userID){
		// Same rows as deleteAnPhamSapBao_Save, with the keys passed as bound ? arguments
		// converted to strings.
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete(TABLE_ANPHAM, MAANPHAM+"=? AND "+USERID+"=?",
				new String[]{String.valueOf(maAnPham),String.valueOf(userID)});
		db.close();
	}
	
	// ---------------- getAll-----------------
	public synchronized ArrayList<AnPhamSapBao> getAll_AnPham_Sapbao_Save(int userID) {
		// Lists the user's rows with isremove 0, most recently inserted first by ordering on the
		// autoincrement anpham_id. The getCount check guards the do-while, which would otherwise
		// read from an empty cursor.
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ANPHAM, anpham_sapbao_columns,USERID+" = "+userID+" and "+
				ISREMOVE+"=0", null, null, null, ANPHAM_ID+" DESC");
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());

		}
		c.close();
		db.close();
		return arr;
	}
	/**
	 * Counterpart of getAll_AnPham_Sapbao_Save for rows with isremove 1, newest insert first;
	 * updateAnPhamSapbaoSaveIsRemove moves a row between the two lists.
	 */
	public synchronized ArrayList<AnPhamSapBao> getAll_AnPham_Sapbao_RecycleBin(int userID){
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ANPHAM, anpham_sapbao_columns,USERID+" = "+userID+" and "+
				ISREMOVE+"=1", null, null, null, ANPHAM_ID+" DESC");
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());

		}
		c.close();
		db.close();
		return arr;
	}
	
	public synchronized ArrayList<AnPhamSapBao> getAllAnPhamSapBao_Save_Date(int userID) {
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		// The correlated subquery keeps the user's rows whose ngayphathanh equals the latest
		// ngayphathanh of the same maloaianpham, and GROUP BY then leaves one row per
		// maloaianpham, newest first. If type 3 has rows at times t1 < t2 and type 7 one at t3 >
		// t2, the result is the type 7 row followed by type 3's t2 row. isremove is not filtered,
		// and when two rows of one type share the latest time SQLite returns one of them without a
		// defined choice.
		String sql = "Select * "
				+ "From ANPHAM AS A "
				+ "Where "+USERID+" = "+userID
				+" and DATETIME(" +NGAYPHATHANH + ") in ("
				+ "Select MAX(DATETIME(" + NGAYPHATHANH	+ "))AS NGAY "
				+ "From ANPHAM AS B "
				+ "Where B." + MALOAIANPHAM + " = A." + MALOAIANPHAM	+ " and "+USERID+"="+userID+")  "
				+ "Group by " + MALOAIANPHAM	+ " " + " Order by DATETIME("
				+ NGAYPHATHANH + ") desc";
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.rawQuery(sql, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return arr;
	}

	public synchronized ArrayList<AnPhamSapBao> getAllAnPhamSapbao(int userID) {
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ANPHAM, anpham_sapbao_columns,
				USERID+" = "+userID+" and "+ISREMOVE+"=0", null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return arr;
	}
	public synchronized ArrayList<AnPhamSapBao> getAllAnPhamSapbaoFollowIsDownloaded(int userID,int isdownloaded) {
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		// The subquery yields a single value, the latest ngayphathanh among this user's rows with
		// the given isdownloaded. The outer query returns every row of the user released at that
		// same time, whatever its own isdownloaded. If no row has that isdownloaded, max is NULL
		// and the list is empty. The outer userid is a bound ? argument; the inner one is
		// concatenated.
		String sql="SELECT * FROM anpham "+
				"WHERE "+USERID+"=? and datetime("+NGAYPHATHANH+") in ("+
				"SELECT max(datetime("+NGAYPHATHANH+"))"+
				" FROM anpham "+
				"WHERE "+ISDOWNLOADED+"="+isdownloaded+
				" and "+USERID+"="+userID+")";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(userID) });
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				// Writes maloaianpham and maanpham joined by an underscore to the error log for
				// each row returned.
				Log.e("tag", ap.getMaLoaiAnPham()+"_"+ap.getMaAnPham());
				arr.add(ap);
			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return arr;
	}

	public synchronized ArrayList<AnPhamSapBao> getAllAnPhamSapbao_Save_Title(int userID) {
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		// Same per-maloaianpham selection of the latest row as getAllAnPhamSapBao_Save_Date,
		// ordered by tenanpham instead of release time.
		String sql = "Select * "
				+ "From ANPHAM A "
				+ "Where "+USERID+" = "+userID+" and DATETIME(" + NGAYPHATHANH + ") in "
				+ "(select max(DATETIME("+ NGAYPHATHANH+ ")) "
				+ "  From  ANPHAM B "
				+ "Where B."+MALOAIANPHAM
				+ " = A."+MALOAIANPHAM+" and "+USERID+"="+userID+")  "
				+ "Group by "
				+MALOAIANPHAM
				+ " Order by "
				+ TENANPHAM
				+ ";";
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.rawQuery(sql, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return arr;
	}

	public synchronized ArrayList<AnPhamSapBao> getAllAnPhamSapbao_NgayPhatHanhTruoc_30_Ngay(int userID) {
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		SQLiteDatabase db=this.getWritableDatabase();
		// The julianday difference divided by 30 being above 1 means released more than 30 days
		// ago: 45 days gives 1.5 and is included, exactly 30 days gives 1.0 and is not. Only rows
		// with isremove 0 qualify; the first argument true requests DISTINCT, and since the
		// projection includes the primary key each row is already distinct.
		Cursor c = db.query(true, TABLE_ANPHAM, anpham_sapbao_columns, "userid = "+userID+" and "+ISREMOVE+"=0 and "+
				"(julianday('now') - julianday("+NGAYPHATHANH+"))/30>1",
				null, null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return arr;
	}
	public synchronized ArrayList<AnPhamSapBao> getAllAnPhamSapbao_NgayPhatHanhTrong_30_Ngay(int userID,int isdownloaded) {
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		// Like getAllAnPhamSapbaoFollowIsDownloaded, except the latest time is taken only over
		// rows released within the last 30 days; difference/30 at most 1 means exactly 30 days
		// still counts. The outer query is limited neither to 30 days nor to the isdownloaded
		// value and returns every user row released at that time.
		String sql="SELECT * FROM anpham "+
				"WHERE "+USERID+"=? and datetime("+NGAYPHATHANH+") in ("+
				"SELECT max(datetime("+NGAYPHATHANH+"))"+
				" FROM anpham "+
				"WHERE "+ISDOWNLOADED+"="+isdownloaded+
				" and "+USERID+"="+userID+
				" and (julianday('now') - julianday("+NGAYPHATHANH+"))/30<=1)";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(userID) });
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return arr;
	}
	/**
	 * Runs the caller's SQL unchanged. It must return the anpham columns in table order, as SELECT
	 * * FROM anpham does, because cells 1 to 25 are read by position; any other column list puts
	 * values in the wrong fields or throws.
	 */
	public synchronized ArrayList<AnPhamSapBao> getAllAnPham_Follow(String sqlStr) {
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.rawQuery(sqlStr, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return arr;
	}
	/**
	 * Same filter as getAll_AnPham_Sapbao_RecycleBin (isremove 1), sorted by tenanpham instead of
	 * newest insert first.
	 */
	public synchronized ArrayList<AnPhamSapBao> getAllAnPhamSapbao_Removed(int userID) {
		ArrayList<AnPhamSapBao> arr = new ArrayList<AnPhamSapBao>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ANPHAM, anpham_sapbao_columns,
				USERID+" = "+userID+" and "+ISREMOVE+"=1", null, null, null, TENANPHAM);
		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				AnPhamSapBao ap = new AnPhamSapBao();
				ap.setMaAnPham(c.getInt(1));
				ap.setTenAnPham(c.getString(2));
				ap.setNgayPhatHanh(c.getString(3));
				ap.setSoTrang(c.getInt(4));
				ap.setMaLoaiAnPham(c.getInt(5));
				ap.setTenLoaiAnPham(c.getString(6));
				ap.setHinhDaiDien(UtilsCrypt.toString(c.getBlob(7)));
				ap.setIsDownloaded(c.getInt(8));
				ap.setTenHinh(c.getString(9));
				ap.setAllowFull(c.getInt(10));
				ap.setNeedLogin(c.getInt(11));
				ap.setAllowPreview(c.getInt(12));
				ap.setPreviewPageCount(c.getInt(13));
				ap.setSaleOnline(c.getInt(14));
				ap.setPriceOnline(c.getInt(15));
				ap.setSalePrint(c.getInt(16));
				ap.setPricePrint(c.getInt(17));
				ap.setSaleSMS(c.getInt(18));
				ap.setPriceSMS(c.getInt(19));
				ap.setInLibrary(c.getInt(20));
				ap.setUserID(c.getInt(21));
				ap.setIsRemove(c.getInt(22));
				ap.setUnRead(c.getInt(23));
				ap.setNgayMua(c.getString(24));
				ap.setNgayDoc(c.getString(25));
				arr.add(ap);
			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return arr;
	}

	public synchronized boolean isExistAnPhamSapbao_Save(int maAnPham, int userID) {
		// True when a row with this maAnPham and userid exists.
		boolean exists = false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ANPHAM, anpham_sapbao_columns, MAANPHAM + "="
				+ maAnPham+ " AND "+USERID+"="+userID, null, null, null, null);
		if (c.moveToFirst()) {
			exists = true;
			c.close();
		} else {
			c.close();
			db.close();
		}
		return exists;
	}
	/**
	 * Sets isdownloaded with a raw statement from plain ints; updateAnPham_Sapbao_Downloaded
	 * writes the same column from an object.
	 */
	public synchronized void updateAnPhamSapbaoSaveDownloaded(int maAnPham,int userID,int dowloaded){
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL("update anpham set "+ISDOWNLOADED+"="+dowloaded+
				" where "+MAANPHAM+"="+maAnPham+" and "+USERID+"="+userID);
		db.close();
	}
	/**
	 * isremove 1 moves the row out of the lists filtered on isremove 0 and out of laySoLuongSach's
	 * count, into getAll_AnPham_Sapbao_RecycleBin and getAllAnPhamSapbao_Removed; 0 moves it back.
	 * The row and its pages are kept either way.
	 */
	public synchronized void updateAnPhamSapbaoSaveIsRemove(int maAnPham,int userID,int isRemove){
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL("update anpham set "+ISREMOVE+"="+isRemove+
				" where "+MAANPHAM+"="+maAnPham+" and "+USERID+"="+userID);
		db.close();
	}
	// --------------------------------------------------------------------------------------
	// --------------------------------image and Page----------------------------------------

	public synchronized boolean isDownloadImageFinish(int maAnPham, int userID) {
		// Completion is decided from three cursors: c holds the page rows stored for the anpham,
		// c2 its sotrang, and c3 the page rows with fulldownloaded 1. The result is true only if
		// all three have a row, sotrang is nonzero and the three numbers are equal. With sotrang
		// 12, 12 pages stored and 12 downloaded it is true; with 11 downloaded, or only 11 pages
		// stored, it is false.
		boolean b = false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_PAGE, new String[] { MAANPHAM }, MAANPHAM
				+ "=" + maAnPham+" AND "+USERID+" = "+userID, null, null, null, null);
		Cursor c2 = db.query(TABLE_ANPHAM, new String[] { SOTRANG },
				MAANPHAM + "=" + maAnPham + " AND "+USERID+" = "+userID, null, null,
				null, null);
		Cursor c3 = db.query(TABLE_PAGE, new String[] { FULLDOWNLOADED },
				MAANPHAM + "=" + maAnPham + " and " + FULLDOWNLOADED + "=1"+
				" AND "+USERID+" = "+userID,
				null, null, null, null);
		if (c.moveToFirst() && c2.moveToFirst()&&c3.moveToFirst()) {
			int count=c.getCount();
			int sotrang=0;
			try{
				// sotrang is read as text and parsed; a value that does not parse leaves 0, which
				// makes the result false.
				sotrang=Integer.parseInt(c2.getString(0));
			}catch(Exception e){
			}
			if(count!=0 && sotrang!=0)
			if (sotrang==count && count == c3.getCount())
				b = true;	
		}
		
		c.close();
		c2.close();
		c3.close();
		db.close();
		return b;
	}
	
	public synchronized void insertPage(Page p,int userID){
		// A null page does nothing. The page row is added only when no row with its maTrang exists
		// for userID, but its articles go to insertArrArticle either way, so new articles arriving
		// with a page already stored are still saved. The existence checks use the userID argument
		// while the stored userid comes from p.getUserID().
		if(p!=null){
			
				// isExistsPage is synchronized on this same instance; Java monitors are reentrant,
				// so the nested call does not block.
				if(!isExistsPage(p.getMaTrang(),userID)){
					ContentValues values=new ContentValues();
					values.put(MATRANG,p.getMaTrang());
					values.put(SOTHUTU,p.getSoThuTu());
					values.put(FULLURL,UtilsCrypt.toByteArray(p.getFullUrl()));
					values.put(THUMBURL,UtilsCrypt.toByteArray(p.getThumbUrl()));
					values.put(FULLDOWNLOADED,p.getFullDownloaded());
					values.put(THUMBDOWNLOADED,p.getThumbDownloaded());
					values.put(MAANPHAM,p.getMaAnPham());
					values.put(TENHINHFULL,p.getTenHinhFull());
					values.put(TENHINHTHUMB,p.getTenHinhThumb());
					values.put(USERID, p.getUserID());
					SQLiteDatabase db=this.getWritableDatabase();
					db.insert(TABLE_PAGE, null, values);
					db.close();
				}
				insertArrArticle(p.getBaiVietLienQuan(),userID);
		}
	}
	public synchronized void deletePage(int userID,int maTrang){
		// Deletes the page's articles before the page row, both matched by maTrang and userid.
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete(TABLE_ARTICLES, MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null);
		db.delete(TABLE_PAGE, MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null);
		db.close();
	}
	public synchronized void deleteAllPage(int userID,int maAnPham){
		// Removes every page of the anpham for the user but leaves their article rows;
		// deleteAllArticle removes those.
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete(TABLE_PAGE, MAANPHAM+"="+maAnPham+" and "+USERID+"="+userID, null);
		db.close();
	}
	public synchronized void updatePage(Page p){
		// Replaces all page columns in the rows with the page's maTrang and userid; update adds
		// nothing when no row matches, so the page has to be inserted first.
		ContentValues values=new ContentValues();
		values.put(MATRANG,p.getMaTrang());
		values.put(SOTHUTU,p.getSoThuTu());
		values.put(FULLURL,UtilsCrypt.toByteArray(p.getFullUrl()));
		values.put(THUMBURL,UtilsCrypt.toByteArray(p.getThumbUrl()));
		values.put(FULLDOWNLOADED,p.getFullDownloaded());
		values.put(THUMBDOWNLOADED,p.getThumbDownloaded());
		values.put(MAANPHAM,p.getMaAnPham());
		values.put(TENHINHFULL,p.getTenHinhFull());
		values.put(TENHINHTHUMB,p.getTenHinhThumb());
		values.put(USERID, p.getUserID());
		SQLiteDatabase db=this.getWritableDatabase();
		db.update(TABLE_PAGE, values,MATRANG+"="+p.getMaTrang() +" AND "+USERID+" = "+p.getUserID(), null);
		db.close();
	}
	public synchronized boolean isExistsPage(int maTrang,int userID){
		boolean b=false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_PAGE, new String[]{MATRANG}, MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null, null, null, null);
		if(c.moveToFirst()){
			b=true;
			c.close();
		}else{
			c.close();
			db.close();
		}
		return b;
	}
	
	/**
	 * Returns null when the page is missing. A second query on the still open database loads the
	 * page's articles by maTrang and userid into an array sized from the cursor count; with no
	 * articles, setBaiVietLienQuan is not called.
	 */
	public synchronized Page getPage(int maTrang,int userID){
		Page p=null;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_PAGE, page_columns, MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null, null, null, null);
		if(c.moveToFirst()){
			p=new Page();
			p.setMaTrang(maTrang);
			p.setSoThuTu(c.getInt(2));
			p.setFullUrl(UtilsCrypt.toString(c.getBlob(3)));
			p.setThumbUrl(UtilsCrypt.toString(c.getBlob(4)));
			p.setFullDownloaded(c.getInt(5));
			p.setThumbDownloaded(c.getInt(6));
			p.setMaAnPham(c.getInt(7));
			p.setTenHinhFull(c.getString(8));
			p.setTenHinhThumb(c.getString(9));
			Cursor c1=db.query(TABLE_ARTICLES, articles_columns, MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null, null, null, null);
			if(c1.getCount()>0){
				Articles[] arr=new Articles[c1.getCount()];
				c1.moveToFirst();
				int i=0;
				do{
					Articles a=new Articles();
					a.setMaBaiViet(c1.getInt(1));
					a.setMaTrang(c1.getInt(2));
					a.setTieuDe(c1.getString(3));
					a.setNoiDung(c1.getString(4));
					a.setSoThuTu(c1.getInt(5));
					a.setUserID(c1.getInt(6));
					a.setMaAnPham(c1.getInt(7));
					arr[i++]=a;
				}while(c1.moveToNext());
				p.setBaiVietLienQuan(arr);
			}
			c1.close();
		}
		c.close();
		db.close();
		return p;
	}
	
	/**
	 * Returns the number of stored page rows for the anpham and user, 0 when there are none;
	 * getNumberPage counts the same rows with a one-column projection.
	 */
	public synchronized int checkPage(int maAnPham, int userID) {
		int kq=0;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_PAGE, page_columns, MAANPHAM + "="
				+ maAnPham +" AND "+USERID+" = "+userID, null, null, null, null);
		if (c.getCount() > 0) {
			kq=c.getCount();
		}
		c.close();
		db.close();
		return kq;
	}
	
	/**
	 * Counts the anpham's pages with fulldownloaded 1; an exception before counting is printed and
	 * leaves 0.
	 */
	public synchronized int getNumberPageDownloaded(int maAnPham, int userID) {
		int x = 0;
		try {
			SQLiteDatabase db=this.getWritableDatabase();
			Cursor c = db.query(TABLE_PAGE, new String[] { FULLDOWNLOADED },
					MAANPHAM + "=" + maAnPham+" AND "+USERID+" = "+userID+" AND "+FULLDOWNLOADED+"=1",
					null, null, null, null);
			x=c.getCount();
			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return x;
	}
	public synchronized int getNumberPage(int maAnPham, int userID) {
		int x = 0;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_PAGE, new String[] { MATRANG }, MAANPHAM + "="
				+ maAnPham+" AND "+USERID+" = "+userID, null, null, null, null);
		if (c.getCount() > 0) {
			x = c.getCount();
		}
		c.close();
		db.close();
		return x;
	}
	/**
	 * Builds one Page per stored row in cursor order and runs a nested articles query by maTrang
	 * and userid for each, so n pages cost n + 1 queries. Pages with no articles skip
	 * setBaiVietLienQuan.
	 */
	public synchronized ArrayList<Page> getAllPage(int maAnPham, int userID) {
		ArrayList<Page> arrPage = new ArrayList<Page>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_PAGE, page_columns, MAANPHAM+"="+maAnPham+" AND "+USERID+" = "+userID, null, null, null, null);
		if(c.getCount()>0){
			c.moveToFirst();
			do{
				Page p=new Page();
				int maTrang=c.getInt(1);
				p.setMaTrang(maTrang);
				p.setSoThuTu(c.getInt(2));
				p.setFullUrl(UtilsCrypt.toString(c.getBlob(3)));
				p.setThumbUrl(UtilsCrypt.toString(c.getBlob(4)));
				p.setFullDownloaded(c.getInt(5));
				p.setThumbDownloaded(c.getInt(6));
				p.setMaAnPham(c.getInt(7));
				p.setTenHinhFull(c.getString(8));
				p.setTenHinhThumb(c.getString(9));
				Cursor c1=db.query(TABLE_ARTICLES, articles_columns, MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null, null, null, null);
				if(c1.getCount()>0){
					Articles[] arr=new Articles[c1.getCount()];
					c1.moveToFirst();
					int i=0;
					do{
						Articles a=new Articles();
						a.setMaBaiViet(c1.getInt(1));
						a.setMaTrang(c1.getInt(2));
						a.setTieuDe(c1.getString(3));
						a.setNoiDung(c1.getString(4));
						a.setSoThuTu(c1.getInt(5));
						a.setUserID(c1.getInt(6));
						a.setMaAnPham(c1.getInt(7));
						arr[i++]=a;
					}while(c1.moveToNext());
					p.setBaiVietLienQuan(arr);
				}
				arrPage.add(p);
				c1.close();
			}while(c.moveToNext());
		}
		c.close();
		db.close();
		return arrPage;
	}
	/**
	 * True only when the first matching row has fulldownloaded 1; a missing page counts as not
	 * downloaded.
	 */
	public synchronized boolean isFullDownloaded(int maTrang,int userID){
		boolean b=false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_PAGE, new String[]{FULLDOWNLOADED}, MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null, null, null, null);
		if(c.moveToFirst() && c.getInt(0)==1){
			b=true;
			c.close();
		}else{
			c.close();
			db.close();
		}
		return b;
	}
	/**
	 * Thumbnail counterpart of isFullDownloaded, reading thumbdownloaded.
	 */
	public synchronized boolean isThumbDownloaded(int maTrang,int userID){
		boolean b=false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_PAGE, new String[]{THUMBDOWNLOADED},MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null, null, null, null);
		if(c.moveToFirst() && c.getInt(0)==1){
			b=true;
			c.close();
		}else{
			c.close();
			db.close();
		}
		return b;
	}
	
	public synchronized void setFullDownloaded(int userID,int downloaded,int maTrang){
		// Sets one page's fulldownloaded value; an SQLException is printed and swallowed, so the
		// caller gets no signal that the update failed.
		try{
			String sql="update page set "+FULLDOWNLOADED+"="+downloaded+" where "+MATRANG+"="+maTrang+" AND "+USERID+" = "+userID;
			SQLiteDatabase db=this.getWritableDatabase();
			db.execSQL(sql);
			db.close();
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets fulldownloaded for every page of the anpham at once; writing 0 makes
	 * isDownloadImageFinish return false again, since c3 then finds no rows.
	 */
	public synchronized void setFullDownloadedAllPage(int userID,int downloaded,int maAnPham){
		String sql="update page set "+FULLDOWNLOADED+"="+downloaded+" where "+MAANPHAM+"="+maAnPham+" AND "+USERID+" = "+userID;
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * Thumbnail counterpart of setFullDownloaded, without the exception handling.
	 */
	public synchronized void setThumbDownloaded(int userID,int downloaded,int maTrang){
		String sql="update page set "+THUMBDOWNLOADED+"="+downloaded+" where "+MATRANG+"="+maTrang+" AND "+USERID+" = "+userID;
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
	
	
	public synchronized void insertArticle(Articles art,int userID){
			// Skips the insert when an article with the same maBaiViet already exists for userID;
			// the stored userid still comes from art.getUserID(). A null art throws at the first
			// getter.
			if(!isExistArticle(art.getMaBaiViet(),userID)){
				ContentValues values=new ContentValues();
				values.put(MABAIVIET,art.getMaBaiViet());
				values.put(MATRANG, art.getMaTrang());
				values.put(TIEUDE,art.getTieuDe());
				values.put(NOIDUNG,art.getNoiDung());
				values.put(SOTHUTU, art.getSoThuTu());
				values.put(USERID, art.getUserID());
				values.put(MAANPHAM, art.getMaAnPham());
				SQLiteDatabase db=this.getWritableDatabase();
				db.insert(TABLE_ARTICLES, null, values);
				db.close();
			}
		
	}
	/**
	 * Applies insertArticle's per-article duplicate check to each element; a null array does
	 * nothing, and each insert opens and closes the database on its own.
	 */
	public synchronized void insertArrArticle(Articles[] arr, int userID){
		if(arr!=null){
			for(Articles art:arr){
				if(!isExistArticle(art.getMaBaiViet(),userID)){
					ContentValues values=new ContentValues();
					values.put(MABAIVIET,art.getMaBaiViet());
					values.put(MATRANG, art.getMaTrang());
					values.put(TIEUDE,art.getTieuDe());
					values.put(NOIDUNG,art.getNoiDung());
					values.put(SOTHUTU, art.getSoThuTu());
					values.put(USERID, art.getUserID());
					values.put(MAANPHAM, art.getMaAnPham());
					SQLiteDatabase db=this.getWritableDatabase();
					db.insert(TABLE_ARTICLES, null, values);
					db.close();
				}
			}
		}
		
	}
	/**
	 * Private and not synchronized; its callers here, insertArticle and insertArrArticle, already
	 * hold the instance lock. True when any row has this maBaiViet for userID.
	 */
	private boolean isExistArticle(int maBaiViet, int userID) {
		boolean  b = false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ARTICLES, articles_columns, MABAIVIET + "="
				+ maBaiViet+" AND "+USERID+"="+userID, null, null, null, null);
		if (c.getCount() > 0) {
			b= true;
		}
		c.close();
		db.close();
		return b;
	}
	/**
	 * Returns the first article with this maBaiViet for the user, or null.
	 */
	public synchronized Articles getArticleFollowMaBaiViet(int maBaiViet, int userID) {
		Articles art = null;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ARTICLES, articles_columns, MABAIVIET + "="
				+ maBaiViet + " AND "+USERID+" = "+userID, null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			art = new Articles();
			art.setMaBaiViet(c.getInt(1));
			art.setMaTrang(c.getInt(2));
			art.setTieuDe(c.getString(3));
			art.setNoiDung(c.getString(4));
			art.setSoThuTu(c.getInt(5));
			art.setUserID(c.getInt(6));
			art.setMaAnPham(c.getInt(7));
		}
		c.close();
		db.close();
		return art;
	}
	/**
	 * A page may have several articles; this returns only the first row the query yields for
	 * maTrang, or null.
	 */
	public synchronized Articles getArticleFollowMaTrang(int maTrang, int userID) {
	Articles art = null; 
	SQLiteDatabase db=this.getWritableDatabase();
	Cursor c = db.query(TABLE_ARTICLES, articles_columns, MATRANG + "="
			+ maTrang + " AND "+USERID+" = "+userID, null, null, null, null);
	if (c.getCount() > 0) {
		c.moveToFirst();
		art = new Articles();
		art.setMaBaiViet(c.getInt(1));
		art.setMaTrang(c.getInt(2));
		art.setTieuDe(c.getString(3));
		art.setNoiDung(c.getString(4));
		art.setSoThuTu(c.getInt(5));
		art.setUserID(c.getInt(6));
		art.setMaAnPham(c.getInt(7));
	}
	c.close();
	db.close();
	return art;
	}
	/**
	 * Unlike the article loading in getPage, this also filters on maAnPham. Returns null, not an
	 * empty array, when nothing matches.
	 */
	public synchronized Articles[] getArrayArticle(int maTrang, int maAnPham, int userID) {
		Articles[] arr = null;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ARTICLES, articles_columns, MATRANG + "="
				+ maTrang + " AND "+MAANPHAM+"="+maAnPham+" AND "+USERID+" = "+userID, null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			arr = new Articles[c.getCount()];
			int i = 0;
			do {
				Articles art = new Articles();
				art.setMaBaiViet(c.getInt(1));
				art.setMaTrang(c.getInt(2));
				art.setTieuDe(c.getString(3));
				art.setNoiDung(c.getString(4));
				art.setSoThuTu(c.getInt(5));
				art.setUserID(c.getInt(6));
				art.setMaAnPham(c.getInt(7));
				arr[i++] = art;
			} while (c.moveToNext());
			
		}
		c.close();
		db.close();
		return arr;
	}
	
	/**
	 * Removes every article of one page for the user and leaves the page row.
	 */
	public synchronized void deleteArticles(int maTrang,int userID){
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete(TABLE_ARTICLES, MATRANG+"="+maTrang+" AND "+USERID+" = "+userID, null);
		db.close();
	}
		
	//--------------------------------------------------------------------------------------
	//--------------------------------Table TOC---------------------------------------------
	private synchronized boolean tocIsExist(TOC toc, int userID){
		// Duplicate check for insertTOC, keyed only by tocid and userid.
		boolean b=false;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_TOC, toc_columns, TOCID+"="+toc.getTocID()+" AND "+USERID+" = "+userID, null, null, null, null);
		if(c.getCount()>0){
			b=true;
		}
		
		c.close();
		db.close();
		return b;
	}
	public synchronized void insertTOC(TOC toc,int userID){
		// Adds the entry only when tocIsExist finds no row with its tocid for userID; an entry
		// whose tocid is already stored is neither inserted nor updated, so changed titles or page
		// numbers are not saved.
		if(!tocIsExist(toc,userID)){
			ContentValues values=new ContentValues();
			values.put(TOCID,toc.getTocID());
			values.put(MAANPHAM,toc.getMaAnPham());
			values.put(ISARTICLE,toc.getIsArticle());
			values.put(ITEMID,toc.getItemID());
			values.put(TITLE,toc.getTitle());
			values.put(PAGENUMBER,toc.getPageNumber());
			values.put(SORTNUM,toc.getSortNum());
			values.put(SECTIONID,toc.getSectionID());
			values.put(SECTIONNAME, toc.getSectionName());
			values.put(ORDINAL, toc.getOrdinal());
			values.put(USERID, toc.getUserID());
			SQLiteDatabase db=this.getWritableDatabase();
			db.insert(TABLE_TOC, null, values);
			db.close();
		}
	}
	/**
	 * SELECT DISTINCT on sectionid and sectionname gives one Section per distinct pair for the
	 * anpham; a section id stored with two different names yields two entries. With no ORDER BY,
	 * the order is whatever SQLite returns.
	 */
	public synchronized ArrayList<Section> getListSection(int maAnPham, int userID){
		ArrayList<Section> listSection=new ArrayList<Section>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.rawQuery("select distinct "+SECTIONID+","+SECTIONNAME+" from "+TABLE_TOC
				+" where "+MAANPHAM+"="+maAnPham+" AND "+USERID+" = "+userID, null);
		if(c.getCount()>0){
			c.moveToFirst();
			do{
				section=new Section();
				section.setSectionId(c.getInt(0));
				section.setSectionName(c.getString(1));
				listSection.add(section);
			}while(c.moveToNext());
		}
		c.close();
		db.close();
		return listSection;
	}
	
	/**
	 * Walks every matching row and keeps reassigning toc, so with several rows for one tocid the
	 * last one read is returned; null when none match.
	 */
	public synchronized TOC getTOC(int tocID, int userID){
		TOC toc=null;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.query(TABLE_TOC, toc_columns, TOCID+"="+tocID+" AND "+USERID+" = "+userID, null, null, null, null);
		if(c.getCount()>0){
			c.moveToFirst();
			do{
				toc=new TOC();
				toc.setTocID(c.getInt(1));
				toc.setMaAnPham(c.getInt(2));
				toc.setIsArticle(c.getInt(3));
				toc.setItemID(c.getInt(4));
				toc.setTitle(c.getString(5));
				toc.setPageNumber(c.getInt(6));
				toc.setSortNum(c.getInt(7));
				toc.setSectionID(c.getInt(8));
				toc.setSectionName(c.getString(9));
				toc.setOrdinal(c.getInt(10));
				toc.setUserID(c.getInt(11));
			}while(c.moveToNext());
		}
		c.close();
		db.close();
		return toc;
	}
	
	/**
	 * Matches only sectionid and userid, so entries from every anpham that share the section id
	 * are returned; the overload below narrows them by maAnPham.
	 */
	public synchronized ArrayList<TOC> getListTOC(int sectionID, int userID){
		ArrayList<TOC> listTOC = new ArrayList<TOC>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.rawQuery("select * from "+TABLE_TOC+" where "+SECTIONID+"="+sectionID+" AND "+USERID+" = "+userID, null);
		if(c.getCount()>0){
			c.moveToFirst();
			do{
				TOC toc=new TOC();
				toc.setTocID(c.getInt(1));
				toc.setMaAnPham(c.getInt(2));
				toc.setIsArticle(c.getInt(3));
				toc.setItemID(c.getInt(4));
				toc.setTitle(c.getString(5));
				toc.setPageNumber(c.getInt(6));
				toc.setSortNum(c.getInt(7));
				toc.setSectionID(c.getInt(8));
				toc.setSectionName(c.getString(9));
				toc.setOrdinal(c.getInt(10));
				toc.setUserID(c.getInt(11));
				listTOC.add(toc);
			}while(c.moveToNext());
		}
		c.close();
		db.close();
		return listTOC;
	}
	
	/** The entries of one section of one issue: another issue may use the same section id. */
	public synchronized ArrayList<TOC> getListTOC(int sectionID, int maAnPham, int userID){
		// Reuses the two-argument query and filters in Java, keeping that query's row order.
		ArrayList<TOC> listTOC = new ArrayList<TOC>();
		for (TOC toc : getListTOC(sectionID, userID))
			if (toc.getMaAnPham() == maAnPham) listTOC.add(toc);
		return listTOC;
	}

	/**
	 * Every TOC row stored for the user, across all anpham.
	 */
	public synchronized ArrayList<TOC> getListTOC(int userID){
		ArrayList<TOC> listTOC = new ArrayList<TOC>();
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c=db.rawQuery("select * from "+TABLE_TOC
				+" where "
				+USERID+"="+userID, null);
		if(c.getCount()>0){
			c.moveToFirst();
			do{
				TOC toc=new TOC();
				toc.setTocID(c.getInt(1));
				toc.setMaAnPham(c.getInt(2));
				toc.setIsArticle(c.getInt(3));
				toc.setItemID(c.getInt(4));
				toc.setTitle(c.getString(5));
				toc.setPageNumber(c.getInt(6));
				toc.setSortNum(c.getInt(7));
				toc.setSectionID(c.getInt(8));
				toc.setSectionName(c.getString(9));
				toc.setOrdinal(c.getInt(10));
				toc.setUserID(c.getInt(11));
				listTOC.add(toc);
			}while(c.moveToNext());
		}
		c.close();
		db.close();
		return listTOC;
	}
	
	/**
	 * Same row mapping as getListTOC, for one anpham; an exception is printed and the entries
	 * collected before it are returned.
	 */
	public synchronized ArrayList<TOC> getListTOC_MaAnPham(int maAnPham, int userID){
		ArrayList<TOC> listTOC = new ArrayList<TOC>();
		try{
			SQLiteDatabase db=this.getWritableDatabase();
			Cursor c=db.rawQuery("select * from "+TABLE_TOC
					+" where "+MAANPHAM+"="+maAnPham+" AND "+USERID+" = "+userID, null);
			if(c.getCount()>0){
				c.moveToFirst();
				do{
					TOC toc=new TOC();
					toc.setTocID(c.getInt(1));
					toc.setMaAnPham(c.getInt(2));
					toc.setIsArticle(c.getInt(3));
					toc.setItemID(c.getInt(4));
					toc.setTitle(c.getString(5));
					toc.setPageNumber(c.getInt(6));
					toc.setSortNum(c.getInt(7));
					toc.setSectionID(c.getInt(8));
					toc.setSectionName(c.getString(9));
					toc.setOrdinal(c.getInt(10));
					toc.setUserID(c.getInt(11));
					listTOC.add(toc);
				}while(c.moveToNext());
			}
			c.close();
			db.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return listTOC;
	}
	/**
	 * Removes the anpham's TOC entries for the user; its pages, articles and anpham row need their
	 * own deletes.
	 */
	public synchronized void deleteAllTOC(int  maAnPham,int userID){
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete(TABLE_TOC, MAANPHAM+"="+maAnPham+" AND "+USERID+" = "+userID, null);
		db.close();
	}
	public synchronized void deleteAllArticle(int maAnPham, int userID){
		SQLiteDatabase db=this.getWritableDatabase();
		db.delete(TABLE_ARTICLES, MAANPHAM+"="+maAnPham+" AND "+USERID+" = "+userID, null);
		db.close();
	}
	/**
	 * Counts the rows getAllAnPhamSapbao would return, with the same userid and isremove 0 filter,
	 * without building objects.
	 */
	public synchronized int laySoLuongSach(int userID){
		int soluong=0;
		SQLiteDatabase db=this.getWritableDatabase();
		Cursor c = db.query(TABLE_ANPHAM, anpham_sapbao_columns, USERID+" = "+userID+" and "+ISREMOVE+"=0", null, null, null, null);
		if(c.getCount()>0){
			soluong=c.getCount();
		}
		c.close();
		db.close();
		return soluong;
	}
	
	/**
	 * Returns the stored version text, which is the schema default '1' for rows that were never
	 * given one, or null when no row matches or the query throws.
	 */
	public synchronized String getVersionOfAnPham(int maAnPham, int userID){
		String version=null;
		try{
			SQLiteDatabase db=this.getWritableDatabase();
			Cursor c=db.query(TABLE_ANPHAM, new String[]{VERSION},
					MAANPHAM + "=" + maAnPham+" and "+USERID+"="+userID, null, null, null, null);
			if(c.moveToFirst()){
				version=c.getString(0);
			}
			c.close();
			db.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return version;
	}
	/**
	 * Changes only the version column; no other method in this class writes it, so any version
	 * other than the default comes from here.
	 */
	public synchronized void updateVersionAnPham(int maAnPham, int userID,String version){
		ContentValues values=new ContentValues();
		values.put(VERSION, version);
		SQLiteDatabase db=this.getWritableDatabase();
		db.update(TABLE_ANPHAM, values, MAANPHAM +"="+maAnPham+" AND "+USERID+" = "+userID, null);
		db.close();
	}
	
}
