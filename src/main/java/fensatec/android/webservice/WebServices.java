/*
 * Wraps a SOAP web service and a JSON advertising service behind blocking methods that return the
 * app's model objects. Most SOAP methods first check connectivity, then build a ksoap2 request in
 * one namespace, nearly always with the system ID and password fields, send it as a SOAP 1.1
 * envelope in .NET style over HTTP with a fixed timeout, and read the reply in a second try block.
 * Most errors from either step are printed and swallowed, so callers see only a default such as an
 * empty list, null, 0, -1, an empty string or false. Several methods also write what they parse
 * into the local Database and the shared Cache, and the library sync removes the pages, TOC
 * entries and articles that other methods here stored for an issue. The two advertising methods go
 * through RestClient, filterJsonString and parse instead.
 */
package fensatec.android.webservice;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import fensatec.android.ads.AdsProviderModel;
import fensatec.android.ads.ReturnResult;
import fensatec.android.cache.Cache;
import fensatec.android.database.Database;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Banner;
import fensatec.android.objects.Coupon;
import fensatec.android.objects.Page;
import fensatec.android.objects.SB_ArticleINFO;
import fensatec.android.objects.TOC;
import fensatec.android.objects.ThongTinThietBi;
import fensatec.android.utils.MyUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance is tied to one Context and its Database. Its network methods run the HTTP exchange
 * synchronously, so on Android they have to be called off the main thread. The instance fields
 * para and soluong are overwritten by several methods, so concurrent calls on one instance share
 * and overwrite them.
 */
public class WebServices {
	/**
	 * Fixed PageSize sent with each search request; only getArrayAnPhamSearch uses it, together
	 * with the caller's PageIndex.
	 */
	private static final int PAGESIZE = 100;
	/**
	 * Placement selectors accepted by GetAdsProvideList, where each one is mapped to a pair of
	 * AdmobUnitType and PlacementId query values.
	 */
	public static  final int TYPE_BANNER = 0;
	public static  final int TYPE_FULLSCREEN = 1;
	public static  final int TYPE_BANNER_AND_FULLSCREEN =2;
	// namespace
	private AnPhamSapBao anpham;
	/**
	 * Namespace of every SOAP request; each SOAP action constant below is this namespace followed
	 * by the method name, so the two constants of an operation have to be kept in step when one is
	 * changed.
	 */
	private static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Static and written by getAnPhamSapBao whenever a reply carries a Description, so it holds
	 * the last description parsed by any instance rather than one per issue.
	 */
	private static String description;
	/**
	 * Endpoint for the SOAP calls, taken from Cache; layThongTinAnPham reads Cache.URL directly
	 * instead of this field.
	 */
	private static final String URL = Cache.URL;
	public static final int PORT = 444;
	/**
	 * Sent as SystemID and SPassword with every SOAP request except convertVND2USD.
	 */
	public static final int systemID = Cache.systemID;
	public static final String sPassword=Cache.sPassword;

	/**
	 * Passed to every HttpTransportSE as its timeout, which ksoap2 takes in milliseconds, so a
	 * stalled server can block the caller for up to 40 seconds per call.
	 */
	public static final int TIMEOUT = 40000;
	/**
	 * Written by dongBo_myLibrary, getArrayAnPhamSearch, getArrayAnPhamToNotify,
	 * insertArticlesArray1, both page builders, layTatCaCacKy and layKyMoiNhat; getListTOC,
	 * getAnPhamToNotifyString, getBanner, getArticleList and getCacKyKhac use a local variable of
	 * the same name instead.
	 */
	private int soluong; // so luong ban ghi khi thuc hien call service
	private Database db;
	private Context context;
	// TOC
	private static final String METHOD_NAME = "getTOC";
	private static final String SOAP_ACTION = "http://tempuri.org/getTOC";
	/**
	 * Scratch PropertyInfo reused by getListTOC, dongBo_myLibrary, layThongTinAnPham and
	 * createSMSOrder; each of them assigns a fresh instance before every parameter it adds, and
	 * the page builders use a local one.
	 */
	private PropertyInfo para;
	// Save
	private static final String METHOD_NAME_SAPBAO = "getUserLibrary";
	private static final String SOAP_ACTION_SAPBAO = "http://tempuri.org/getUserLibrary";
	// Search
	private static final String METHOD_NAME_SEARCH = "getSearchResult";
	private static final String SOAP_ACTION_SEARCH = "http://tempuri.org/getSearchResult";
	// account balance
	private static final String METHOD_NAME_getAccountBalance = "getAccountBalance";
	private static final String SOAP_ACTION_getAccountBalance = "http://tempuri.org/getAccountBalance";
	private static final String METHOD_NAME_updateAccountBalance = "updateAccountBalance";
	private static final String SOAP_ACTION_updateAccountBalance = "http://tempuri.org/updateAccountBalance";
	// userDeposit
	private static final String METHOD_NAME_userDeposit = "userDeposit";
	private static final String SOAP_ACTION_userDeposit = "http://tempuri.org/userDeposit";
	// get userID
	private static final String METHOD_NAME_getUserID = "getUserID";
	private static final String SOAP_ACTION_getUserID = "http://tempuri.org/getUserID";
	// get NewsVersion
	private static final String METHOD_NAME_getNewsVersion = "getNewsVersion";
	private static final String SOAP_ACTION_getNewsVersion = "http://tempuri.org/getNewsVersion";
	// convertVND2USD
	private static final String METHOD_NAME_convertVND2USD = "convertVND2USD";
	private static final String SOAP_ACTION_convertVND2USD = "http://tempuri.org/convertVND2USD";
	// xml_link
	private static final String METHOD_NAME_GET_XML_LINK = "getXMLLink";
	private static final String SOAP_ACTION_GET_XML_LINK = "http://tempuri.org/getXMLLink";
	// addToLibrary
	private static final String METHOD_NAME_addToLibrary = "addToLibrary";
	private static final String SOAP_ACTION_addToLibrary = "http://tempuri.org/addToLibrary";
	// Device
	private static final String METHOD_NAME_DEVICE = "updateDeviceLogin";
	private static final String SOAP_ACTION_DEVICE = "http://tempuri.org/updateDeviceLogin";
	// DanhSachBaiVietTheoTrang
	private static final String METHOD_NAME_ARTICLES_FOLLOW_PAGE = "LayDanhSachBaiVietTheoTrang";
	private static final String SOAP_ACTION_GET_ARTICLES_FOLLOW_PAGE = "http://tempuri.org/LayDanhSachBaiVietTheoTrang";
	// getArticleList
	private static final String METHOD_NAME_GETARTICLELIST = "getArticleList_A";
	private static final String SOAP_ACTION_GETARTICLELIST = "http://tempuri.org/getArticleList_A";
	// getBannerList
	private static final String METHOD_NAME_GET_BANNER = "getBannerList";
	private static final String SOAP_ACTION_GET_BANNER = "http://tempuri.org/getBannerList";
	/**
	 * Fixed filter values sent by getBanner: TopN 1 and -1 for each of the four flags.
	 */
	private int topN = 1;
	private int isHot = -1;
	private int isBestSeller = -1;
	private int isNew = -1;
	private int isFree = -1;
	private static final String SOAP_GET_SINGLE_ISSUE_LIST = "http://tempuri.org/getSingleIssueList";
	private static final String METHOD_NAME_GET_SINGLE_ISSUE_LIST = "getSingleIssueList";
	// getUserNewestList
	private static final String METHOD_NAME_GET_USER_NEWSEST_LIST = "getUserNewestList";
	private static final String SOAP_ACTION_GET_USER_NEWSEST_LIST = "http://tempuri.org/getUserNewestList";
	// getUserNewestListString
	private static final String METHOD_NAME_GET_USER_NEWSEST_LIST_STRING = "getUserNewestListString";
	private static final String SOAP_ACTION_GET_USER_NEWSEST_LIST_STRING = "http://tempuri.org/getUserNewestListString";
	
	// Thong tin phien ban vsb
	private static final String METHOD_NAME_GET_INFO = "getInfo";
	private static final String SOAP_ACTION_GET_INFO = "http://tempuri.org/getInfo";
	private static final String METHOD_NAME_CAC_KY_KHAC = "getSingleIssueList_A";
	private static final String SOAP_ACTION_CAC_KY_KHAC = "http://tempuri.org/getSingleIssueList_A";
	
	//PHIEU_GIAM_GIA
	private static final String METHOD_NAME_PHIEU_GIAM_GIA = "getCouponInfo";
	private static final String SOAP_ACTION_PHIEU_GIAM_GIA = "http://tempuri.org/getCouponInfo";
	// get loại ứng dụng
	private static final String METHOD_NAME_GET_LOAI_AN_PHAM = "checkEditionIsFree";
	private static final String SOAP_ACTION_GET_LOAI_AN_PHAM = "http://tempuri.org/checkEditionIsFree";
	// getAppVersion
	private static final String METHOD_NAME_GET_APP_VERSION= "GetAppVersion";
	private static final String SOAP_ACTION_GET_APP_VERSION = "http://tempuri.org/GetAppVersion";
	// order và payment
	private static final String METHOD_NAME_CREATE_ORDER_SINGLE_ISSUE = "CreateOrderSingleIssue_A";
	private static final String SOAP_ACTION_CREATE_ORDER_SINGLE_ISSUE = "http://tempuri.org/CreateOrderSingleIssue_A";
	private static final String METHOD_NAME_CREATE_ORDER_SINGLE_ISSUE_VSB = "CreateOrderSingleIssue_UpdateVSB";
	private static final String SOAP_ACTION_CREATE_ORDER_SINGLE_ISSUE_VSB = "http://tempuri.org/CreateOrderSingleIssue_UpdateVSB";
	
	private static final String METHOD_NAME_CREATE_ORDER_MULTI_ISSUE = "CreateOrderBooking_A";
	private static final String SOAP_ACTION_CREATE_ORDER_MULTI_ISSUE = "http://tempuri.org/CreateOrderBooking_A";
	private static final String METHOD_NAME_CREATE_ORDER_MULTI_ISSUE_VSB = "CreateOrderBooking_UpdateVSB";
	private static final String SOAP_ACTION_CREATE_ORDER_MULTI_ISSUE_VSB = "http://tempuri.org/CreateOrderBooking_UpdateVSB";
	
	private static final String METHOD_NAME_GET_PAYPAL_URL = "GetPaypalCheckoutUrl";
	private static final String SOAP_ACTION_GET_PAYPAL_URL = "http://tempuri.org/GetPaypalCheckoutUrl";
	private static final String METHOD_NAME_ORDER_PAY_SUCCESS = "updateOrderPaySuccess";
	private static final String SOAP_ACTION_ORDER_PAY_SUCCESS = "http://tempuri.org/updateOrderPaySuccess";
	private static final String METHOD_NAME_GET_ORDER_PAY_STATUS = "getOrderPayStatus";
	private static final String SOAP_ACTION_GET_ORDER_PAY_STATUS = "http://tempuri.org/getOrderPayStatus";
	
	// create order SMS
	private static final String METHOD_NAME_CreateSMSOrder = "CreateSMSOrder";
	private static final String SOAP_ACTION_CreateSMSOrder = "http://tempuri.org/CreateSMSOrder";
	// Tìm kiếm trang bởi Ma Anpham
	private static final String METHOD_NAME_DANHSACH_TRANG_THEO_ANPHAM = "LayDanhSachTrangTheoAnPham";
	private static final String SOAP_ACTION_DANHSACH_TRANG_THEO_ANPHAM = "http://tempuri.org/LayDanhSachTrangTheoAnPham";

	/**
	 * Sent as the AppId and Count query parameters of the advertising requests; Count goes only to
	 * GetAdsProvideList.
	 */
	private int AppId=7;
	private int Count=5;

	/**
	 * Base of the advertising JSON service; the method name is appended directly, so the value has
	 * to end with a slash.
	 */
	private String serviceString="http://api.solomoads.com/DataService.svc/json/";

	/**
	 * Keeps the context for connectivity checks and file paths and takes the shared Database
	 * instance for it; nothing is sent until a method is called.
	 */
	public WebServices(Context context) {
		this.context = context;
		db = Database.getInstance(context);
	}

	/**
	 * Gate used by most methods; when it returns false they skip the request entirely and return
	 * their default without touching the Database.
	 */
	private boolean checkInternetConnection() {
		return MyUtils.checkInternetConnection(this.context);
	}

	/**
	 * Fetches the table of contents for one issue, stores each entry in the Database under userID
	 * and returns the same entries. An empty list means no connection, a failed call or an empty
	 * reply. If one entry fails to parse, the entries before it are already stored and returned
	 * and the rest are dropped.
	 */
	public ArrayList<TOC> getListTOC(int maAnPham, int userID) {
		ArrayList<TOC> listTOC = new ArrayList<TOC>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			para = new PropertyInfo();
			para.setName("NewsID");
			para.setValue(maAnPham);
			para.setType(int.class);
			request.addProperty(para);
			para = new PropertyInfo();
			para.setName("SystemID");
			para.setValue(systemID);
			para.setType(int.class);
			request.addProperty(para);
			para = new PropertyInfo();
			para.setName("SPassword");
			para.setValue(sPassword);
			para.setType(String.class);
			request.addProperty(para);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			// dotNet makes ksoap2 write the request in the form .NET services expect; every
			// request in this class sets it before the output object.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			// Call failures are only printed; the envelope then holds no usable body, so the parse
			// block below fails or finds nothing and the method keeps its default.
			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// getResponse gives the result element, whose children are one SoapObject per TOC
				// entry; each child is read by field name.
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					int soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						TOC toc = new TOC();
						SoapObject obj = (SoapObject) respone.getProperty(i);

						String tocID = obj.getProperty("TOCID").toString();
						String newsID = obj.getProperty("NewsID").toString();
						String isArticle = obj.getProperty("IsArticle")
								.toString();
						String itemID = obj.getProperty("ItemID").toString();
						String title = obj.getProperty("Title").toString();
						String pageNumber = obj.getProperty("PageNumber")
								.toString();
						String sortNum = obj.getProperty("SortNum").toString();
						String sectionID = obj.getProperty("SectionID")
								.toString();
						String sectionName = obj.getProperty("SectionName")
								.toString();
						String ordinal = obj.getProperty("Ordinal").toString();

						// A field whose text is the marker anyType{} is treated as absent and its
						// setter is skipped, leaving the model's default. Any other text for a
						// numeric field has to parse as an int, or the loop stops here with the
						// entries handled so far.
						if (!tocID.equals("anyType{}")) {
							toc.setTocID(Integer.parseInt(tocID));
						}
						if (!newsID.equals("anyType{}")) {
							toc.setMaAnPham(Integer.parseInt(newsID));
						}
						if (!isArticle.equals("anyType{}")) {
							toc.setIsArticle(Integer.parseInt(isArticle));
						}
						if (!itemID.equals("anyType{}")) {
							toc.setItemID(Integer.parseInt(itemID));
						}
						if (!title.equals("anyType{}")) {
							toc.setTitle(title);
						}
						if (!pageNumber.equals("anyType{}")) {
							toc.setPageNumber(Integer.parseInt(pageNumber));
						}
						if (!sortNum.equals("anyType{}")) {
							toc.setSortNum(Integer.parseInt(sortNum));
						}
						if (!sectionID.equals("anyType{}")) {
							toc.setSectionID(Integer.parseInt(sectionID));
						}
						if (!sectionName.equals("anyType{}")) {
							toc.setSectionName(sectionName);
						}
						if (!ordinal.equals("anyType{}")) {
							toc.setOrdinal(Integer.parseInt(ordinal));
						}
						toc.setUserID(userID);
						// Each entry is written to the Database before it is added to the list, so
						// the stored rows and the returned list match even when a later entry
						// fails.
						db.insertTOC(toc, userID);
						listTOC.add(toc);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listTOC;

	}

	/**
	 * Synchronises the user's local library with the server for the entries whose MaLoaiAnPham is
	 * 102. New server entries are inserted as not downloaded and existing ones are passed to
	 * updateNgayPhatHanh. Local entries of that type that are missing from the server reply lose
	 * their pages, TOC, articles, image folders and library row. Nothing happens without a
	 * connection or when userID is not positive.
	 */
	public void dongBo_myLibrary(int TopN, int userID) {

		if (checkInternetConnection() && userID > 0) {
			ArrayList<AnPhamSapBao> arrayLibrary = new ArrayList<AnPhamSapBao>();
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_SAPBAO);
			para = new PropertyInfo();
			para.setName("TopN");
			para.setValue(TopN);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("UserID");
			para.setValue(userID);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("SystemID");
			para.setValue(systemID);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("SPassword");
			para.setValue(sPassword);
			para.setType(String.class);
			request.addProperty(para);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_SAPBAO, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						// MaLoaiAnPham is parsed before any marker test, so an absent or
						// non-numeric value throws; the catch at the end then skips the storage
						// and deletion passes as well. Entries with other type values are ignored.
						SoapObject obj = (SoapObject) respone.getProperty(i);	
						int maLoaiAnPham = Integer.parseInt(obj.getProperty("MaLoaiAnPham").toString());
						if (maLoaiAnPham == 102) {
							AnPhamSapBao ap = getAnPhamSapBao(obj, userID);						
							if (ap != null) {
							    arrayLibrary.add(ap);
							}
						}
				
					}
				}
				// Cache is replaced only by a non-empty list, so a reply with no matching entry
				// keeps the previously cached library.
				if (arrayLibrary.size() > 0) {
					Cache.setArrayLibrary(arrayLibrary);
				}
				// isExistAnPhamSapbao_Save decides per issue and user whether to insert or update.
				// A newly inserted entry starts with IsDownloaded 0, while an existing row is
				// handed to updateNgayPhatHanh instead of being inserted again.
				for (int i = 0; i < arrayLibrary.size(); i++) {

					AnPhamSapBao ap = arrayLibrary.get(i);
					if (!db.isExistAnPhamSapbao_Save(ap.getMaAnPham(), userID)) {
						ap.setIsDownloaded(0);
						db.insertAnPhamSapBao_Save(ap);
					} else {
						db.updateNgayPhatHanh(ap);
					}
				}

			// Reads the user's local entries of the same type that are not marked removed, newest
			// release first; both values joined into the SQL are ints, so the query text contains
			// only numbers there.
			String sql = "select distinct *  from anpham  where isremove=0  and userid="
					+ userID + " and maloaianpham="+102+" order by ngayphathanh desc";
			ArrayList<AnPhamSapBao> arrayAnPham = db.getAllAnPham_Follow(sql);

			// kiem tra neu anpham khong co trong arrayLibrary thi xoa
			for (int i = 0; i < arrayAnPham.size(); i++) {
				// checkExist matches on issue ID and user ID against the server list; an empty
				// server list leaves every local row unmatched, so all of them are removed.
				if (!checkExist(arrayAnPham.get(i), arrayLibrary)) {
					int maAnPham = arrayAnPham.get(i).getMaAnPham();
					db.deleteAllPage(userID, maAnPham);
					db.deleteAllTOC(maAnPham, userID);
					db.deleteAllArticle(maAnPham, userID);
					// Deletion walks from the user's folder under the app's external Pictures
					// directory to the issue folder and its thumb subfolder, creating each level
					// if it is missing. Files inside thumb are deleted first and thumb itself is
					// removed, then the remaining files of the issue folder and the folder.
					// File.delete does not remove a non-empty directory, which is why thumb has to
					// go before its parent.
					File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), userID + "");
					if (!folder.exists())
						folder.mkdirs();
					File folder1 = new File(folder, Integer.toString(maAnPham));
					if (!folder1.exists())
						folder1.mkdirs();
					File folder_thumb = new File(folder1, "thumb");
					if (!folder_thumb.exists())
						folder_thumb.mkdirs();

					
					if (folder_thumb.exists()) {
					       String[] children = folder_thumb.list();
					       for (int a = 0; a < children.length; a++) {
							    new File(folder_thumb, children[a]).delete();
							}
					       folder_thumb.delete();
				       }
					
					if (folder1.exists()) {
					       String[] children = folder1.list();
					       for (int a = 0; a < children.length; a++) {
							    new File(folder1, children[a]).delete();
							}
					       folder1.delete();
				       }
					// The library row goes last, after its pages, TOC entries, articles and files.
					db.deleteAnPhamSapBao_Save(maAnPham, userID);
				}
			}

		} catch (java.lang.NullPointerException e){
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		}

	}

	// kiem tra anham co trong mang
	private boolean checkExist(AnPhamSapBao ap, ArrayList<AnPhamSapBao> arr) {
		// Linear scan that stops at the first element with the same MaAnPham and user ID; an empty
		// list gives false. In dongBo_myLibrary the cost grows with the local count times the
		// server count.
		boolean result = false;
		for (int i = 0; i < arr.size(); i++) {
			if (arr.get(i).getMaAnPham() == ap.getMaAnPham()
					&& arr.get(i).getUserID() == ap.getUserID()) {
				result = true;
				break;
			}
		}
		return result;
	}

	// tìm kiếm
	public ArrayList<AnPhamSapBao> getArrayAnPhamSearch(String keyword,
			int categoryID, int pageIndex, int userID) {
		// Searches the server by keyword and category, one page of PAGESIZE results at pageIndex.
		// It runs without the connectivity check. Entries that getAnPhamSapBao cannot build are
		// dropped, so a page may hold fewer than 100 items even when more results exist.
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_SEARCH);

		request.addProperty("UserID", userID);
		request.addProperty("PageIndex", pageIndex);
		request.addProperty("PageSize", PAGESIZE);
		request.addProperty("Keyword", keyword);
		request.addProperty("CategoryID", categoryID);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_SEARCH, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {

					SoapObject obj = (SoapObject) respone.getProperty(i);
					AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
					if (ap!=null) {
						arrayAnPham.add(ap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayAnPham;
	}

	// get ensdung anpham to notify
	public ArrayList<String> getAnPhamToNotifyString(int userID) {
		// Returns the user's newest-item notification lines as plain strings. It runs without the
		// connectivity check and reads bodyIn directly, so each child is a primitive string value;
		// lines that are blank after trimming are left out.
		ArrayList<String> listString = new ArrayList<String>();
	
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_USER_NEWSEST_LIST_STRING);
	
		request.addProperty("UserID", userID);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
	
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
	
		androidHttpTransport.debug = true;
		
	
		try {
			androidHttpTransport.call(SOAP_ACTION_GET_USER_NEWSEST_LIST_STRING,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SoapObject respone = (SoapObject) envelope.bodyIn;
			if (respone != null) {
				int soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
	
					// A child that is not a SoapPrimitive makes the cast throw, which ends the
					// loop and returns the strings gathered so far.
					SoapPrimitive row = (SoapPrimitive) respone.getProperty(i);
					String notifyString=row.toString().trim();
					if (!notifyString.equals("")) {
						listString.add(notifyString);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return listString;
	
		 
	
	}
	// get ensdung anpham to notify
	public ArrayList<AnPhamSapBao> getArrayAnPhamToNotify(int userID) {
		// Object form of the notification list: each entry yields an AnPhamSapBao with only its
		// ID, name and type name set, without going through getAnPhamSapBao, so its sale, preview
		// and date fields stay at the model's defaults. No connectivity check is made.
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();

		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_USER_NEWSEST_LIST);

		request.addProperty("UserID", userID);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);

		androidHttpTransport.debug = true;
		
		

		try {
			androidHttpTransport.call(SOAP_ACTION_GET_USER_NEWSEST_LIST,
					envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {

					SoapObject obj = (SoapObject) respone.getProperty(i);
					AnPhamSapBao ap = new AnPhamSapBao();
					if (!obj.getProperty("MaAnPham").toString()
							.equals("anyType{}"))
						ap.setMaAnPham(Integer.parseInt(obj
								.getProperty("MaAnPham").toString()));
					if (!obj.getProperty("TenAnPham").toString()
							.equals("anyType{}")) {
						ap.setTenAnPham(obj.getProperty("TenAnPham")
								.toString());
					}
					if (!obj.getProperty("LoaiAnPham").toString()
							.equals("anyType{}")) {
						ap.setTenLoaiAnPham(obj.getProperty("LoaiAnPham")
								.toString());
					}
					
					arrayAnPham.add(ap);
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayAnPham;

	}

	// get banner
	public ArrayList<Banner> getBanner(int categoryID) {

		// Fetches banners for one category using the fixed filter fields. There is no connectivity
		// check, and parse errors are dropped without being printed, so the banners built before a
		// failure are returned.
		ArrayList<Banner> arrayBanner = new ArrayList<Banner>();
	
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_BANNER);
	
		request.addProperty("TopN", topN);
		request.addProperty("CategoryID", categoryID);
		request.addProperty("IsHot", isHot);
		request.addProperty("IsBestSeller", isBestSeller);
		request.addProperty("IsNew", isNew);
		request.addProperty("IsFree", isFree);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
	
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);
	
		androidHttpTransport.debug = true;
	
		try {
			androidHttpTransport.call(SOAP_ACTION_GET_BANNER, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Every banner field is optional: the anyType{} marker skips its setter, while a
			// numeric field with other non-numeric text ends the loop.
			SoapObject respone = (SoapObject) envelope.getResponse();
			if (respone != null) {
				int soluong = respone.getPropertyCount();
				for (int i = 0; i < soluong; i++) {
	
					SoapObject obj = (SoapObject) respone.getProperty(i);
					Banner banner = new Banner();
					if (!obj.getProperty("BannerID").toString().equals("anyType{}")) {
						banner.setBannerID(Integer.parseInt(obj
								.getProperty("BannerID").toString()));
					}
					if (!obj.getProperty("Title").toString().equals("anyType{}")) {
						banner.setTitle(obj
								.getProperty("Title").toString());
					}
					if (!obj.getProperty("ImageUrl").toString()
							.equals("anyType{}")) {
						banner.setImageUrl(obj.getProperty("ImageUrl")
								.toString());
					}
					if (!obj.getProperty("NavigateUrl").toString()
							.equals("anyType{}")) {
						banner.setNavigateUrl(obj
								.getProperty("NavigateUrl").toString());
					}
					if (!obj.getProperty("Ordinal").toString()
							.equals("anyType{}")) {
						banner.setOrdinal(Integer.parseInt(obj
								.getProperty("Ordinal").toString()));
					}
					if (!obj.getProperty("CategoryID").toString()
							.equals("anyType{}")) {
						banner.setCategoryID(Integer.parseInt(obj
								.getProperty("CategoryID").toString()));
					}
					if (!obj.getProperty("CategoryName").toString()
							.equals("anyType{}")) {
						banner.setCategoryName(obj.getProperty("CategoryName")
								.toString());
					}
					arrayBanner.add(banner);
				}
			}
		} catch (Exception e) {
		}
	
		return arrayBanner;
	}

	// gui thong tin device
	public void sendInformationDevice(ThongTinThietBi info) {

		// Reports the device model, maker, firmware and IP for the user. The reply is not read and
		// there is no connectivity check, so the caller gets no signal of success.
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_DEVICE);
		request.addProperty("UserID", info.getUserId());
		request.addProperty("Model", info.getModel());
		request.addProperty("Manufacturer", info.getManufacture());
		request.addProperty("FirmwareVersion", info.getFirmwareVersion());
		request.addProperty("LastLoginIP", info.getIpAdress());
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);

		androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_DEVICE, envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public int getAppVersion() {
		// Asks the server for the current app version number, sending the constant OS and app IDs
		// 3 and 102. Returns 0 when offline, on any failure or when the field is the anyType{}
		// marker.
		int appVersion = 0;
		
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_APP_VERSION);
			request.addProperty("OSID", 3);
			request.addProperty("AppID", 102);	
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);

			androidHttpTransport.debug = true;
		try {
			androidHttpTransport.call(SOAP_ACTION_GET_APP_VERSION, envelope);
		} catch (IOException e) {
			appVersion = 0;
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			appVersion = 0;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			SoapObject respone = (SoapObject) envelope.bodyIn;
			if (respone != null) {
				// The version sits one level down: the first child of the body is an object that
				// holds AppVersion.
				SoapObject versionObj= (SoapObject) respone.getProperty(0);
				if (!versionObj.getProperty("AppVersion").toString()
						.equals("anyType{}")) {
					appVersion = Integer.parseInt(versionObj.getProperty("AppVersion").toString());
				}
							
			}
		} catch (Exception e) {
			e.printStackTrace();
			appVersion = 0;
		}
			}
		return appVersion;
	}

	/**
	 * Downloads the articles of one page by MaTrang and writes each one to the Database for the
	 * user. Nothing is returned, so callers read the results back from the Database. Requires a
	 * connection and a positive userID.
	 */
	public void insertArticlesArray1(int maTrang, int userID) {
		if (checkInternetConnection() && userID > 0) {
			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_NAME_ARTICLES_FOLLOW_PAGE);

			request.addProperty("MaTrang", maTrang);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_ARTICLES_FOLLOW_PAGE,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {

					soluong = respone.getPropertyCount();

					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone.getProperty(i);

						Articles a = new Articles();
						if (!obj.getProperty("MaBaiViet").toString()
								.equals("anyType{}")) {
							a.setMaBaiViet(Integer.parseInt(obj.getProperty(
									"MaBaiViet").toString()));
						}
						if (!obj.getProperty("MaTrang").toString()
								.equals("anyType{}")) {
							a.setMaTrang(Integer.parseInt(obj.getProperty(
									"MaTrang").toString()));
						}
						if (!obj.getProperty("TieuDe").toString()
								.equals("anyType{}")) {
							a.setTieuDe(obj.getProperty("TieuDe").toString());
						}
						if (!obj.getProperty("NoiDung").toString()
								.equals("anyType{}")) {
							a.setNoiDung(obj.getProperty("NoiDung").toString());
						}
						if (!obj.getProperty("ThuTu").toString()
								.equals("anyType{}")) {
							a.setSoThuTu(Integer.parseInt(obj.getProperty(
									"ThuTu").toString()));
						}

						a.setUserID(userID);

						db.insertArticle(a, userID);

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public int getOrderSingleIssue(int maAnPham, int hinhThucThanhToan,
			int userID,String couponCode) {
		// Creates a single-issue order and returns the order ID from the first property of the
		// reply body. Any failure, no connection or a non-positive userID yields 0, so 0 has to be
		// treated as no order.
		int orderID = 0;

		if (checkInternetConnection() && userID > 0) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_CREATE_ORDER_SINGLE_ISSUE);

			request.addProperty("UserID", userID);
			request.addProperty("PaymentMethodID", hinhThucThanhToan);
			request.addProperty("NewsID", maAnPham);
			request.addProperty("CouponCode", couponCode);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(
						SOAP_ACTION_CREATE_ORDER_SINGLE_ISSUE, envelope);
			} catch (IOException e) {
				orderID = 0;
				e.printStackTrace();

			} catch (XmlPullParserException e) {
				orderID = 0;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {
					
						// The first property has to be a decimal integer; anything else, including
						// the anyType{} marker, throws and resets orderID to 0.
						orderID=Integer.parseInt(respone.getPropertyAsString(0));
					

				}
			} catch (Exception e) {
				e.printStackTrace();
				orderID = 0;
			}
		}
		return orderID;

	}
	public int getOrderSingleIssueVSB(int maAnPham,
			int userID,String couponCode) {
		// Variant of getOrderSingleIssue for the UpdateVSB operation: it sends the constant OS
		// value 3 in place of a payment method and follows the same return rules.
		int orderID = 0;

		if (checkInternetConnection() && userID > 0) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_CREATE_ORDER_SINGLE_ISSUE_VSB);
            request.addProperty("OS", 3);
			request.addProperty("UserID", userID);
			request.addProperty("NewsID", maAnPham);
			request.addProperty("CouponCode", couponCode);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(
						SOAP_ACTION_CREATE_ORDER_SINGLE_ISSUE_VSB, envelope);
			} catch (IOException e) {
				orderID = 0;
				e.printStackTrace();

			} catch (XmlPullParserException e) {
				orderID = 0;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {
					
						orderID=Integer.parseInt(respone.getPropertyAsString(0));
					

				}
			} catch (Exception e) {
				e.printStackTrace();
				orderID = 0;
			}
		}
		return orderID;

	}
	public int getOrderMultiIssue(int maLoaiAnPham,
			int soKy,int giamGia,int hinhThucThanhToan,
			int userID,String couponCode) {
		// Creates a multi-issue order for an edition: soKy issues with giamGia as Discount, plus
		// the payment method and coupon. Returns the server's order ID, or 0 when offline, when
		// userID is not positive or on any failure.
		int orderID = 0;

		if (checkInternetConnection() && userID > 0) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_CREATE_ORDER_MULTI_ISSUE);

			request.addProperty("UserID", userID);
			request.addProperty("PaymentMethodID", hinhThucThanhToan);
			request.addProperty("EditionID", maLoaiAnPham);
			request.addProperty("NumOfPub", soKy);
			request.addProperty("Discount", giamGia);
			request.addProperty("CouponCode", couponCode);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(
						SOAP_ACTION_CREATE_ORDER_MULTI_ISSUE, envelope);
			} catch (IOException e) {
				orderID = 0;
				e.printStackTrace();

			} catch (XmlPullParserException e) {
				orderID = 0;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {
					
						orderID=Integer.parseInt(respone.getPropertyAsString(0));
					

				}
			} catch (Exception e) {
				e.printStackTrace();
				orderID = 0;
			}
		}
		return orderID;

	}
	public int getOrderMultiIssueVSB(int maLoaiAnPham,
			int soKy,int giamGia,
			int userID,String couponCode) {
		// UpdateVSB variant of getOrderMultiIssue: it sends OS 3 in place of the payment method,
		// with the other request fields and the return rules unchanged.
		int orderID = 0;

		if (checkInternetConnection() && userID > 0) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_CREATE_ORDER_MULTI_ISSUE_VSB);
			request.addProperty("OS", 3);
			request.addProperty("UserID", userID);
			request.addProperty("EditionID", maLoaiAnPham);
			request.addProperty("NumOfPub", soKy);
			request.addProperty("Discount", giamGia);
			request.addProperty("CouponCode", couponCode);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(
						SOAP_ACTION_CREATE_ORDER_MULTI_ISSUE_VSB, envelope);
			} catch (IOException e) {
				orderID = 0;
				e.printStackTrace();

			} catch (XmlPullParserException e) {
				orderID = 0;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {
					
						orderID=Integer.parseInt(respone.getPropertyAsString(0));
					

				}
			} catch (Exception e) {
				e.printStackTrace();
				orderID = 0;
			}
		}
		return orderID;

	}

	
	
	public String getPayPalUrl(int orderID) {
		// Returns the checkout URL for an order from the first property of the reply; the
		// anyType{} marker, a failure or no connection all give an empty string.
		String url = "";

		if (checkInternetConnection() ) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_PAYPAL_URL);

			request.addProperty("OrderID", orderID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_PAYPAL_URL, envelope);
			} catch (IOException e) {
				e.printStackTrace();

			} catch (XmlPullParserException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {
					url = respone.getPropertyAsString(0);
					if (url.equals("anyType{}")) {
						url = "";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return url;

	}
	public boolean updateOrderPaySuccess(int orderID) {
		// Marks an order as paid on the server and returns true only when the first reply property
		// is exactly the text true; the raw reply is logged.
		boolean isSuccess = false;

		if (checkInternetConnection() ) {
			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_NAME_ORDER_PAY_SUCCESS);

			request.addProperty("OrderID", orderID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			// Only IOException and XmlPullParserException from the call are caught here, so any
			// other exception raised by the transport leaves this method and reaches the caller.
			try {
				androidHttpTransport.call(SOAP_ACTION_ORDER_PAY_SUCCESS,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();

			} catch (XmlPullParserException e) {

				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;

				if (respone != null) {
					String s = respone.getPropertyAsString(0);
					Log.d(getClass().getSimpleName(), s);
					// String.equals is case-sensitive, so a reply such as True counts as failure.
					if (s.equals("true")) {
						isSuccess = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	public boolean getOrderPayStatus(int orderID) {
		// Queries the payment status of an order with the same rules as updateOrderPaySuccess:
		// true only for the exact text true, false otherwise or when offline, and only the same
		// two exception types are caught around the call.
		boolean isSuccess = false;

		if (checkInternetConnection() ) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_GET_ORDER_PAY_STATUS);

			request.addProperty("OrderID", orderID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_ORDER_PAY_STATUS,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();

			} catch (XmlPullParserException e) {

				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;

				if (respone != null) {
					String s = respone.getPropertyAsString(0);
					Log.d(getClass().getSimpleName(), s);
					if (s.equals("true")) {
						isSuccess = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	public ArrayList<Page> khoiTaoArrayPage(int maAnPham, int userID) {
		// Builds the page list of one issue, stores each page in the Database and the whole list
		// in Cache, and returns it. Each page gets image file names derived from its URLs,
		// download flags reset to 0 and its related articles attached. Requires a connection and a
		// positive userID. On a parse failure the pages built so far are returned, but Cache is
		// then not updated.
		ArrayList<Page> arrayPage = new ArrayList<Page>();
		if (checkInternetConnection() && userID > 0) {
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_DANHSACH_TRANG_THEO_ANPHAM);
			PropertyInfo para = new PropertyInfo();
			para.setName("MaAnPham");
			para.setValue(maAnPham);
			para.setType(int.class);
			request.addProperty(para);
			
			
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_DANHSACH_TRANG_THEO_ANPHAM,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {

					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone.getProperty(i);
						// Entries without a MaTrang are skipped entirely, so they are neither
						// stored nor returned.
						if (!obj.getProperty("MaTrang").toString()
								.equals("anyType{}")) {
							Page page = new Page();
							int matrang=Integer.parseInt(obj.getProperty("MaTrang").toString());
							page.setMaTrang(matrang);
							

							if (!obj.getProperty("FullUrl").toString()
									.equals("anyType{}")) {
								// Every occurrence of IMG in the full-size URL becomes ENC before
								// storage; the preview builder below leaves it as sent, so the two
								// methods yield different FullUrl values for the same page.
								page.setFullUrl(obj.getProperty("FullUrl")
										.toString().replace("IMG", "ENC"));
							}
							if (!obj.getProperty("ThumbUrl").toString()
									.equals("anyType{}")) {
								page.setThumbUrl(obj.getProperty("ThumbUrl")
										.toString());
							}
							if (!obj.getProperty("MaAnPham").toString()
									.equals("anyType{}")) {
								page.setMaAnPham(Integer.parseInt(obj
										.getProperty("MaAnPham").toString()));
							}
							if (!obj.getProperty("SoThuTu").toString()
									.equals("anyType{}")) {
								page.setSoThuTu(Integer.parseInt(obj
										.getProperty("SoThuTu").toString()));
							}

							// Backslashes become forward slashes, then the full image name is the
							// text after the last slash and the thumb name puts tn_ in front of
							// it. For FullUrl a\IMG\p3.jpg this gives a/ENC/p3.jpg, the name
							// p3.jpg and the thumb name tn_p3.jpg.
							page.setFullUrl(page.getFullUrl().replace("\\","/")); 
							page.setThumbUrl(page.getThumbUrl().replace("\\","/"));
							String fullName=page.getFullUrl().substring(page.getFullUrl().lastIndexOf("/") + 1);
							page.setTenHinhFull(fullName);
							page.setTenHinhThumb("tn_"+fullName);
							page.setFullDownloaded(0);
							page.setThumbDownloaded(0);
							page.setUserID(userID);
							

							try {

								// The text anyType{Articles=null; } marks a page with no related
								// articles; any other value is read as an object whose children
								// are the articles.
								if (!obj.getProperty("BaiVietLienQuan")
										.toString()
										.equals("anyType{Articles=null; }")) {

									SoapObject ob = (SoapObject) obj
											.getProperty("BaiVietLienQuan");
									int number = ob.getPropertyCount();
									// The array has one slot per child. Slots whose MaBaiViet is
									// the marker stay null, and an article that fails to parse is
									// stored as null, so readers of the related articles have to
									// allow null elements.
									Articles[] arr = new Articles[number];

									for (int j = 0; j < number; j++) {

										SoapObject o = (SoapObject) ob
												.getProperty(j);

										Articles a = new Articles();
										if (!o.getProperty("MaBaiViet")
												.toString()
												.equals("anyType{}")) {
											try {
												int maBaiViet=Integer.parseInt(o
														.getProperty("MaBaiViet")
														.toString());
												a.setMaBaiViet(maBaiViet);

												if (!o.getProperty("MaTrang")
														.toString()
														.equals("anyType{}")) {
													a.setMaTrang(Integer
															.parseInt(o.getProperty(
																	"MaTrang")
																	.toString()));
												}
												if (!o.getProperty("TieuDe")
														.toString()
														.equals("anyType{}")) {
													a.setTieuDe(o
															.getProperty(
																	"TieuDe")
															.toString());
												}
												if (!o.getProperty("NoiDung")
														.toString()
														.equals("anyType{}")) {
													a.setNoiDung(o
															.getProperty(
																	"NoiDung")
															.toString());
												}
												if (!o.getProperty("ThuTu")
														.toString()
														.equals("anyType{}")) {
													a.setSoThuTu(Integer
															.parseInt(o.getProperty(
																	"ThuTu")
																	.toString()));
												}

												a.setUserID(userID);
												a.setMaAnPham(maAnPham);
											} catch (Exception e) {
												e.printStackTrace();
												a = null;
											}

											arr[j] = a;
										}
									}
									// An empty related-article object gives a zero-length array,
									// which is not set, so the page's related-article field stays
									// as it was.
									if (arr.length > 0)
										page.setBaiVietLienQuan(arr);
								}
							} catch (Exception e) {						
								page.setBaiVietLienQuan(null);
								e.printStackTrace();
							}
							
							
							// Each page is stored before it is added to the returned list, so a
							// later failure still leaves the earlier pages in the Database.
							db.insertPage(page, userID);
							arrayPage.add(page);
						}
					}
					
					// Cache is replaced only by a non-empty page list, so an empty reply keeps the
					// previously cached pages.
					if (arrayPage.size()>0) {
						Cache.setArrayPage(arrayPage);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("MyListAdapter","Webservices không trả thông tin!");
			}
			

		}
		return arrayPage;
	}

	public ArrayList<Page> khoiTaoArrayPagePreView(int maAnPham, int numberPagePreview ,int userID) {
		// Builds the same page list for a preview without writing to the Database or Cache and
		// without requiring a positive userID. The reply is cut to numberPagePreview entries when
		// that value lies between 1 and the page count.
		ArrayList<Page> arrayPage = new ArrayList<Page>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_NAME_DANHSACH_TRANG_THEO_ANPHAM);
			PropertyInfo para = new PropertyInfo();
			para.setName("MaAnPham");
			para.setValue(maAnPham);
			para.setType(int.class);
			request.addProperty(para);

			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_DANHSACH_TRANG_THEO_ANPHAM,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (envelope!=null) {
				try {
					SoapObject respone = (SoapObject) envelope.getResponse();
					if (respone != null) {

						soluong = respone.getPropertyCount();
			
						// For a reply of 12 pages: numberPagePreview 3 reads entries 0 to 2, 20
						// exceeds the count and reads all 12, and 0 or a negative value also reads
						// all 12.
						if (numberPagePreview > 0 && numberPagePreview <= soluong) {
							soluong = numberPagePreview;
						}
						for (int i = 0; i < soluong; i++) {
							
							SoapObject obj = (SoapObject) respone.getProperty(i);
							
							if (!obj.getProperty("MaTrang").toString()
									.equals("anyType{}")) {
								Page page = new Page();
								int matrang=Integer.parseInt(obj.getProperty("MaTrang").toString());
								page.setMaTrang(matrang);
							

								if (!obj.getProperty("FullUrl").toString()
										.equals("anyType{}")) {
									// Kept as sent apart from the slash conversion below; no IMG
									// to ENC replacement happens here.
									page.setFullUrl(obj.getProperty("FullUrl")
											.toString());
								}
								if (!obj.getProperty("ThumbUrl").toString()
										.equals("anyType{}")) {
									page.setThumbUrl(obj.getProperty("ThumbUrl")
											.toString());
								}
								if (!obj.getProperty("MaAnPham").toString()
										.equals("anyType{}")) {
									page.setMaAnPham(Integer.parseInt(obj
											.getProperty("MaAnPham").toString()));
								}
								if (!obj.getProperty("SoThuTu").toString()
										.equals("anyType{}")) {
									page.setSoThuTu(Integer.parseInt(obj
											.getProperty("SoThuTu").toString()));
								}

								page.setFullUrl(page.getFullUrl().replace("\\","/")); 
								page.setThumbUrl(page.getThumbUrl().replace("\\","/"));
								String fullName=page.getFullUrl().substring(page.getFullUrl().lastIndexOf("/") + 1);
								page.setTenHinhFull(fullName);
								page.setTenHinhThumb("tn_"+fullName);
								page.setFullDownloaded(0);
								page.setThumbDownloaded(0);
								page.setUserID(userID);
								

								try {

									if (!obj.getProperty("BaiVietLienQuan").toString()
												.equals("anyType{Articles=null; }")) {

										SoapObject ob = (SoapObject) obj
												.getProperty("BaiVietLienQuan");
										int number = ob.getPropertyCount();
										Articles[] arr = new Articles[number];

										for (int j = 0; j < number; j++) {

											SoapObject o = (SoapObject) ob
													.getProperty(j);

											Articles a = new Articles();
											if (!o.getProperty("MaBaiViet")
													.toString()
													.equals("anyType{}")) {
												try {
													int maBaiViet=Integer.parseInt(o
															.getProperty("MaBaiViet")
															.toString());
													a.setMaBaiViet(maBaiViet);

													if (!o.getProperty("MaTrang")
															.toString()
															.equals("anyType{}")) {
														a.setMaTrang(Integer
																.parseInt(o.getProperty(
																		"MaTrang")
																		.toString()));
													}
													if (!o.getProperty("TieuDe")
															.toString().equals(
																	"anyType{}")) {
														a.setTieuDe(o.getProperty(
																		"TieuDe")
																.toString());
													}
													if (!o.getProperty("NoiDung")
															.toString().equals(
																	"anyType{}")) {
														a.setNoiDung(o.getProperty(
																		"NoiDung")
																.toString());
													}
													if (!o.getProperty("ThuTu")
															.toString()
															.equals("anyType{}")) {
														a.setSoThuTu(Integer
																.parseInt(o.getProperty(
																		"ThuTu")
																		.toString()));
													}

													a.setUserID(userID);
													a.setMaAnPham(maAnPham);
												} catch (Exception e) {
													e.printStackTrace();
													a = null;
												}

												arr[j] = a;
											}
										}
										if (arr.length > 0)
											page.setBaiVietLienQuan(arr);
									}
								} catch (NullPointerException e) {
									e.printStackTrace();
								} catch (Exception e) {						
									page.setBaiVietLienQuan(null);
									e.printStackTrace();
								}
								
								
								
								
								// Pages are only collected here; nothing is written to the
								// Database.
								arrayPage.add(page);
							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("GetWebservice", "Webservices không trả thông tin!");
				}
			}
			
		}
		return arrayPage;
	}

	// get xml link
	public String getXmlLink(int maAnPham) {
		// Returns the XML link of an issue from the first reply property. Unlike getPayPalUrl, the
		// anyType{} marker is not mapped to an empty string, so callers may receive that marker
		// text.
		String url = "";

		if (checkInternetConnection()) {
			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_NAME_GET_XML_LINK);
			request.addProperty("NewsID", maAnPham);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_XML_LINK, envelope);
			} catch (IOException e) {
				e.printStackTrace();

			} catch (XmlPullParserException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}
			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {
					url = respone.getPropertyAsString(0);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return url;

	}

	// get_list_articles
	public ArrayList<SB_ArticleINFO> getArticleList(int topN, int categoryID,
			int isMark) {
		// Fetches up to topN article summaries for a category, filtered by isMark, and returns
		// them without storing them. Every field is read as text first; a numeric field past the
		// marker check that is not an int stops the loop with the articles built so far.
		ArrayList<SB_ArticleINFO> articlesList = new ArrayList<SB_ArticleINFO>();
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_NAME_GETARTICLELIST);
			request.addProperty("TopN", topN);
			request.addProperty("CategoryID", categoryID);
			request.addProperty("IsMark", isMark);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GETARTICLELIST, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					int soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone.getProperty(i);

						SB_ArticleINFO art = new SB_ArticleINFO();

						String articleID = obj.getProperty("ArticleID")
								.toString();
						String pageID = obj.getProperty("PageID").toString();
						String pageNumber = obj.getProperty("PageNumber")
								.toString();
						String newsID = obj.getProperty("NewsID").toString();
						String editionID = obj.getProperty("EditionID")
								.toString();
						String articleTitle = obj.getProperty("ArticleTitle")
								.toString();
						String imageUrl = obj.getProperty("ImageUrl")
								.toString();
						String thumbUrl = obj.getProperty("ThumbUrl")
								.toString();
						String contents = obj.getProperty("Contents")
								.toString();
						String publishNumber = obj.getProperty("PublishNumber")
								.toString();
						String editionName = obj.getProperty("EditionName")
								.toString();
						String categoryName = obj.getProperty("CategoryName")
								.toString();
						String doublePage = obj.getProperty("DoublePage")
								.toString();
						String pageUrl1 = obj.getProperty("PageUrl1")
								.toString();
						String pageUrl2 = obj.getProperty("PageUrl2")
								.toString();

						if (!articleID.equals("anyType{}")) {
							art.setArticleID(Integer.parseInt(articleID));
						}
						if (!pageID.equals("anyType{}")) {
							art.setPageID(Integer.parseInt(pageID));
						}
						if (!pageNumber.equals("anyType{}")) {
							art.setPageNumber(Integer.parseInt(pageNumber));
						}
						if (!newsID.equals("anyType{}")) {
							art.setNewsID(Integer.parseInt(newsID));
						}
						if (!editionID.equals("anyType{}")) {
							art.setEditionID(Integer.parseInt(editionID));
						}
						if (!articleTitle.equals("anyType{}")) {
							art.setArticleTitle(articleTitle);
						}
						if (!imageUrl.equals("anyType{}")) {
							art.setImageUrl(imageUrl);
						}
						if (!thumbUrl.equals("anyType{}")) {
							art.setThumbUrl(thumbUrl);
						}
						if (!contents.equals("anyType{}")) {
							art.setContents(contents);
						}
						if (!publishNumber.equals("anyType{}")) {
							art.setPublishNumber(publishNumber);
						}
						if (!editionName.equals("anyType{}")) {
							art.setEditionName(editionName);
						}
						if (!categoryName.equals("anyType{}")) {
							art.setCategoryName(categoryName);
						}
						if (!doublePage.equals("anyType{}")) {
							// Boolean.parseBoolean gives true only for true in any letter case;
							// any other text sets DoublePage to false.
							art.setDoublePage(Boolean.parseBoolean(doublePage));
						}
						if (!pageUrl1.equals("anyType{}")) {
							art.setPageUrl1(pageUrl1);
						}
						if (!pageUrl2.equals("anyType{}")) {
							art.setPageUrl2(pageUrl2);
						}

						articlesList.add(art);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return articlesList;

	}

	
	

	public AnPhamSapBao layThongTinAnPham(int MaAnPham, int userID) {
		// Fetches the full details of one issue for the user and builds it with getAnPhamSapBao;
		// the reply element itself carries the fields rather than a child of it. Returns null when
		// offline, on failure or when a required field is missing or invalid.
		AnPhamSapBao anpham = null;
		if (checkInternetConnection()) {
			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_NAME_GET_INFO);
			para = new PropertyInfo();
			para.setName("MaAnPham");
			para.setValue(MaAnPham);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("UserID");
			para.setValue(userID);
			para.setType(int.class);
			request.addProperty(para);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(Cache.URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_GET_INFO, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					anpham = getAnPhamSapBao(respone, userID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return anpham;

	}
	/**
	 * Turns one reply object into an AnPhamSapBao for the given user, starting with IsDownloaded
	 * 0. Optional fields are checked against the anyType{} marker before use. Callers that build
	 * lists drop the null result, and being static it needs no instance.
	 */
	public static AnPhamSapBao getAnPhamSapBao(SoapObject obj, int userID) {
		AnPhamSapBao ap = null;
		try {
			ap = new AnPhamSapBao();

			// userID comes from the caller rather than the reply, so the same server object can be
			// built for different local users.
			ap.setUserID(userID);
			ap.setIsDownloaded(0);

			if (!obj.getProperty("MaAnPham").toString().equals("anyType{}"))
				ap.setMaAnPham(Integer.parseInt(obj
						.getProperty("MaAnPham").toString()));

			if (!obj.getProperty("TenAnPham").toString()
					.equals("anyType{}")) {
				ap.setTenAnPham(obj.getProperty("TenAnPham").toString());
			}

			// Dates arrive as day/month/year and are stored as year-month-day text, which sorts
			// chronologically as a string; a date in another pattern throws ParseException and the
			// whole entry becomes null.
			if (!obj.getProperty("NgayPhatHanh").toString()
					.equals("anyType{}")) {
				String date = obj.getProperty("NgayPhatHanh").toString();
				SimpleDateFormat oldFormat = new SimpleDateFormat(
						"dd/MM/yyyy");
				SimpleDateFormat newFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				ap.setNgayPhatHanh(newFormat.format(oldFormat.parse(date)));
			}
			if (!obj.getProperty("SoTrang").toString()
					.equals("anyType{}")) {
				ap.setSoTrang(Integer.parseInt(obj
						.getProperty("SoTrang").toString()));
			}
			if (!obj.getProperty("Description").toString()
					.equals("anyType{}")) {
				description = obj.getProperty("Description").toString();
			}
			if (!obj.getProperty("MaLoaiAnPham").toString()
					.equals("anyType{}")) {
				ap.setMaLoaiAnPham(Integer.parseInt(obj
						.getProperty("MaLoaiAnPham").toString()));
			}
			if (!obj.getProperty("LoaiAnPham").toString()
					.equals("anyType{}")) {
				ap.setTenLoaiAnPham(obj.getProperty("LoaiAnPham")
						.toString());
			}

			if (!obj.getProperty("HinhBiaSizeLon").toString()
					.equals("anyType{}")) {
				// The cover URL gets forward slashes, and its file name is prefixed with ap, the
				// issue ID and an underscore to form the local image name: for MaAnPham 57 and a
				// URL ending in covers\big.jpg this gives ap57_big.jpg. MaAnPham is parsed again
				// here, so a cover on an entry without a valid ID makes the entry null.
				String url = obj.getProperty("HinhBiaSizeLon").toString()
						.replace('\\', '/');
				ap.setHinhDaiDien(url);
				ap.setHinhDaiDien(url);
				String name = url
						.substring(url.lastIndexOf("/") + 1);
				ap.setTenHinh("ap"
						+ Integer.parseInt(obj
								.getProperty("MaAnPham").toString())
						+ "_" + name);
				Log.i("TAG","image large:"+url);
			}

			// No marker check from here on: if any of these flags, prices or counts is the
			// anyType{} marker or other non-numeric text, parseInt throws and the method returns
			// null instead of a partly filled object.
			ap.setAllowFull(Integer.parseInt(obj.getProperty(
					"AllowFull").toString()));
			ap.setNeedLogin(Integer.parseInt(obj.getProperty(
					"NeedLogin").toString()));
			ap.setAllowPreview(Integer.parseInt(obj.getProperty(
					"AllowPreview").toString()));
			ap.setPreviewPageCount(Integer.parseInt(obj.getProperty(
					"PreviewPageCount").toString()));

			ap.setSaleOnline(Integer.parseInt(obj.getProperty(
					"SaleOnline").toString()));
			ap.setPriceOnline(Integer.parseInt(obj.getProperty(
					"PriceOnline").toString()));
			ap.setSalePrint(Integer.parseInt(obj.getProperty(
					"SalePrint").toString()));
			ap.setPricePrint(Integer.parseInt(obj.getProperty(
					"PricePrint").toString()));
			ap.setSaleSMS(Integer.parseInt(obj.getProperty(
					"SaleSMS").toString()));
			ap.setPriceSMS(Integer.parseInt(obj.getProperty(
					"PriceSMS").toString()));
			ap.setInLibrary(Integer.parseInt(obj.getProperty(
					"InLibrary").toString()));
			ap.setIsRemove(Integer.parseInt(obj.getProperty(
					"IsRemove").toString()));
			ap.setUnRead(Integer.parseInt(obj.getProperty(
					"UnRead").toString()));
			ap.setSoKy(Integer.parseInt(obj.getProperty(
					"SoKy").toString()));
			ap.setGiamGia(Integer.parseInt(obj.getProperty(
					"GiamGia").toString()));
			
		} catch (NumberFormatException e) {
			ap = null;
			e.printStackTrace();
		} catch (ParseException e) {
			ap = null;
			e.printStackTrace();
		} catch (Exception e) {
			ap = null;
			e.printStackTrace();
		}

		return ap;

	}

	/**
	 * Records a view of an issue on the server with the caller's OS, type and IP; it sends without
	 * a connectivity check and does not read the reply.
	 */
	public boolean updateUserView(int userID, int newsID, int OS, int type,
			String ip) {
		boolean isSuccess = false;

		SoapObject request = new SoapObject(NAMESPACE,"updateUserView");
		request.addProperty("UserID", userID);
		request.addProperty("NewsID", newsID);
		request.addProperty("OS", OS);
		request.addProperty("Type", type);
		request.addProperty("IP", ip);
		request.addProperty("SystemID", systemID);
		request.addProperty("SPassword", sPassword);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, TIMEOUT);

		androidHttpTransport.debug = true;
		try {
			androidHttpTransport
					.call("http://tempuri.org/updateUserView", envelope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isSuccess;

	}

	public ArrayList<AnPhamSapBao> getCacKyKhac(int maAnPham,
			int maLoaiAnPham, int userID) {
		// Lists the other issues related to one issue and edition for the user, each built with
		// getAnPhamSapBao; entries that cannot be built are skipped. Returns an empty list when
		// offline or on failure.
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();

		if (checkInternetConnection()){
			arrayAnPham.clear();
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_CAC_KY_KHAC);
			request.addProperty("MaAnPham", maAnPham);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_CAC_KY_KHAC,
						envelope);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					int soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap!=null) {
						    arrayAnPham.add(ap);
						}
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return arrayAnPham;
	}

	public Coupon getCoupon(String couponCode) {
		// Looks up a coupon by code. Returns null when offline or on failure; once any reply
		// arrives a Coupon is created and only the fields that are not the anyType{} marker are
		// set, so a non-null Coupon does not by itself mean all three fields were sent.
		Coupon coupon = null;

		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_PHIEU_GIAM_GIA);
			request.addProperty("CouponCode", couponCode);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_PHIEU_GIAM_GIA,
						envelope);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					
								// Status, IsPercent and Discount are read from the result element
								// itself, not from a child entry.
								coupon = new Coupon();
						
						if (!respone.getProperty("Status").toString().equals("anyType{}")) {
							coupon.setStatus(Integer.parseInt(respone.getProperty("Status").toString()));
						}
						if (!respone.getProperty("IsPercent").toString().equals("anyType{}")) {
							coupon.setIsPercent(Integer.parseInt(respone.getProperty("IsPercent").toString()));
						}
						if (!respone.getProperty("Discount").toString().equals("anyType{}")) {
							coupon.setDiscount(Integer.parseInt(respone.getProperty("Discount").toString()));
						}
							
						
					}
						
						
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return coupon;
	}

	public ArrayList<AnPhamSapBao> layTatCaCacKy(int maLoaiAnPham, int userID) {
		// Lists every issue of an edition for the user by sending MaAnPham -1 and TopN -1 with the
		// edition ID; entries that getAnPhamSapBao cannot build are skipped, and an empty list
		// comes back when offline or on failure.
		ArrayList<AnPhamSapBao> arrayAnPham = new ArrayList<AnPhamSapBao>();
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_GET_SINGLE_ISSUE_LIST);
			request.addProperty("MaAnPham", -1);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("TopN", -1);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				// Only IOException, which includes SocketTimeoutException, and
				// XmlPullParserException are caught around the call; other exceptions from the
				// transport reach the caller.
				androidHttpTransport.call(SOAP_GET_SINGLE_ISSUE_LIST, envelope);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				SoapObject respone = (SoapObject) envelope.getResponse();
				if (respone != null) {
					soluong = respone.getPropertyCount();
					for (int i = 0; i < soluong; i++) {
						SoapObject obj = (SoapObject) respone.getProperty(i);
						AnPhamSapBao ap = getAnPhamSapBao(obj, userID);
						if (ap!=null) {
						  arrayAnPham.add(ap);
						}
					}
				}

			} catch (NullPointerException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}

		}
		return arrayAnPham;
	}

	public AnPhamSapBao layKyMoiNhat(int maLoaiAnPham, int userID) {
		// Same request as layTatCaCacKy but with TopN 1. Returns the first entry built by
		// getAnPhamSapBao, or null when offline, on failure, when that entry cannot be built or
		// when reading the first entry fails.
		AnPhamSapBao anPhamSapBao = null;

		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_GET_SINGLE_ISSUE_LIST);
			request.addProperty("MaAnPham", -1);
			request.addProperty("MaLoaiAnPham", maLoaiAnPham);
			request.addProperty("TopN", 1);
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_GET_SINGLE_ISSUE_LIST, envelope);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			if (envelope != null) {
				try {
					SoapObject respone = (SoapObject) envelope.getResponse();
					if (respone != null) {
						soluong = respone.getPropertyCount();
						// only the first (newest) issue is read
						for (int i = 0; i < 1; i++) {
							SoapObject obj = (SoapObject) respone
									.getProperty(i);

							anPhamSapBao = getAnPhamSapBao(obj, userID);
						}
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return anPhamSapBao;
	}

	public double convertVND2USD(int vnd) {
		// Converts a VND amount to USD through the service and returns the parsed double. It sends
		// only val, without the system credentials, and returns 0 when offline or on any failure,
		// so a result of 0 does not distinguish failure from a zero conversion.
		double usd = 0;
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_convertVND2USD);
			request.addProperty("val", vnd);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_convertVND2USD,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					try {
						// Double.parseDouble accepts reply text such as 12.5 or 1E2; any other
						// text leaves usd at 0.
						usd = Double.parseDouble(respone.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return usd;
	}

	public boolean addToLibrary(int userID, int maAnPham) {
		// Adds an issue to the user's server library and returns true only when the reply text is
		// exactly true; offline, failure or any other reply returns false. isSuccess is never
		// changed and only supplies the true value that is returned.
		boolean isSuccess = true;
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_addToLibrary);
			request.addProperty("UserID", userID);
			request.addProperty("NewsID", maAnPham);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;

			try {
				androidHttpTransport.call(SOAP_ACTION_addToLibrary,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {

				Object respone = envelope.getResponse();
				if (respone != null) {
					if (respone.toString().equals("true")) {
						return isSuccess;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
		return false;
	}

	public String[] createSMSOrder(int UserID, int MaAnPham) {
		// Creates an SMS order and returns the reply split on the pipe character, also keeping the
		// raw reply in Cache.smsOrderResponse. Returns null when offline, on failure or when there
		// is no reply. Only IOException and XmlPullParserException are caught around the call.
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,
					METHOD_NAME_CreateSMSOrder);

			para = new PropertyInfo();
			para.setName("UserID");
			para.setValue(UserID);
			para.setType(int.class);
			request.addProperty(para);

			para = new PropertyInfo();
			para.setName("NewsID");
			para.setValue(MaAnPham);
			para.setType(int.class);
			request.addProperty(para);

			request.addProperty("SystemID", systemID);

			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;

			try {
				androidHttpTransport.call(SOAP_ACTION_CreateSMSOrder,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					// The pipe is escaped because split takes a regular expression: a reply A|B|C
					// gives three elements, and split drops trailing empty parts.
					String ss[] = respone.toString().split("\\|");
					Log.e("SMS", "sms=" + respone.toString());
					Cache.smsOrderResponse = respone.toString();
					return ss;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;

	}

	public int getAccountBalance(int userID) {

		// -1 marks an unknown balance (offline, failure, or a missing or non-numeric reply) and
		// keeps it apart from a real balance of 0.
		int money = -1;
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_getAccountBalance);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			request.addProperty("UserID", userID);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getAccountBalance,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Object respone = (Object) envelope.getResponse();
				if (respone != null) {
					try {
						String kq = respone.toString();
						money = Integer.parseInt(kq);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return money;
	}

	public boolean updateAccountBalance(int userID, int payAmount) {
		// Sends payAmount as PayAmount for the user to the updateAccountBalance operation and
		// returns true only for the exact reply true; false when offline or on failure.
		Log.e("tag.......", "updateAccountBalance");
		boolean kq = false;
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_updateAccountBalance);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			request.addProperty("UserID", userID);
			request.addProperty("PayAmount", payAmount);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_updateAccountBalance,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Object respone = (Object) envelope.getResponse();
				if (respone != null) {
					if (respone.toString().equals("true")) {
						kq = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return kq;
	}

	public boolean userDeposit(byte[] value) {
		// Sends a byte array as parameter t to the userDeposit operation and returns true only for
		// the exact reply true.
		boolean kq = false;
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_userDeposit);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			// Registering MarshalBase64 on the envelope lets ksoap2 serialise the byte[] parameter
			// as base64; it has to happen before the call, or the byte array cannot be written
			// into the request.
			new MarshalBase64().register(envelope);

			request.addProperty("t", value);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_userDeposit, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Object respone = (Object) envelope.getResponse();
				if (respone != null) {
					if (respone.toString().equals("true")) {
						kq = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return kq;
	}

	public int getUserID(String openID, String email, String fullName,
			String source) {
		// Exchanges the login identity (open ID, email, full name and source) for a numeric user
		// ID, sending the constant OS 3 and an empty IP. Returns 0 when offline or on any failure;
		// several methods here skip their request when userID is not positive.
		int userID = 0;
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME_getUserID);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;

			request.addProperty("openID", openID);
			request.addProperty("Email", email);
			request.addProperty("FullName", fullName);
			request.addProperty("Source", source);
			request.addProperty("OS", 3);
			request.addProperty("IP", "");
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getUserID, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Object respone = envelope.getResponse();
				if (respone != null) {
					String s = respone.toString();
					userID = Integer.parseInt(s);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userID;
	}

	public String getNewsVersion(int maAnPham) {

		// Returns the version text of an issue from the first reply property unchanged, or an
		// empty string when offline or on failure.
		String version = "";
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_getNewsVersion);
			request.addProperty("MaAnPham", maAnPham);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			 envelope.dotNet = true;
			 envelope.setOutputSoapObject(request);
			 HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);

			androidHttpTransport.debug = true;
			try {
				androidHttpTransport.call(SOAP_ACTION_getNewsVersion,
						envelope);
			} catch (IOException e) {
				e.printStackTrace();

			} catch (XmlPullParserException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();

			}

			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {

					version = respone.getPropertyAsString(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return version;

	}
	/**
	 * Fetches the ads list for AppId from the JSON service with fixed header credentials, then
	 * filters and parses the body into a ReturnResult whose Data is an AdsProviderModel. A failed
	 * request is only printed; whatever getResponse then yields goes through the filter, and a
	 * null or empty result gives null.
	 */
	public ReturnResult GetAdsList() {
		ReturnResult result = null;
		RestClient client = new RestClient(serviceString + "GetAdsList");
		client.AddHeader("UserName", "Android");
		client.AddHeader("Password", "YOUR_ADS_API_PASSWORD");
		client.AddParam("AppId", String.valueOf(AppId));

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonString = client.getResponse();

		jsonString = filterJsonString(jsonString);
		if (jsonString != null && jsonString.length() > 0) {
			result = parse(jsonString, AdsProviderModel.class);
		}
		return result;

	}
	public ReturnResult GetAdsProvideList(int type) {
		// Maps type to query values: TYPE_BANNER gives AdmobUnitType 1 and PlacementId 1,
		// TYPE_FULLSCREEN gives 0 and 3, TYPE_BANNER_AND_FULLSCREEN gives -1 and -1; any other
		// type keeps the initial 1 and 1, the same as TYPE_BANNER.
		int AdmobUnitType=1;
		int PlacementId=1;
		if (type==TYPE_BANNER) {
			// lấy admob và banner
			AdmobUnitType=1;
			PlacementId=1;
		}else if (type==TYPE_FULLSCREEN) {
			// lấy admod và fullscreen
			AdmobUnitType=0;
			PlacementId=3;
		}else if (type==TYPE_BANNER_AND_FULLSCREEN) {
			// lấy tất cả admob
			AdmobUnitType=-1;
			PlacementId=-1;
		}

		ReturnResult result = null;
		RestClient client = new RestClient(serviceString + "GetAdsProvideList");
		client.AddHeader("UserName", "Android");
		client.AddHeader("Password", "YOUR_ADS_API_PASSWORD");
		client.AddParam("AppId", String.valueOf(AppId));
		client.AddParam("Count", String.valueOf(Count));
		client.AddParam("AdmobUnitType", String.valueOf(AdmobUnitType));
		client.AddParam("PlacementId", String.valueOf(PlacementId));

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String jsonString = client.getResponse();

		jsonString = filterJsonString(jsonString);
		if (jsonString != null && jsonString.length() > 0) {
			result = parse(jsonString, AdsProviderModel.class);
		}
		return result;

	}

	/**
	 * Calls checkEditionIsFree for app ID 102 and returns the first reply property through
	 * Boolean.parseBoolean, so only true in any letter case gives true; offline or failure gives
	 * false.
	 */
	public boolean getAppEdition() {
		boolean isCheck = false;
		if (checkInternetConnection()){
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME_GET_LOAI_AN_PHAM);
			request.addProperty("AppID", 102);
			request.addProperty("SystemID", systemID);
			request.addProperty("SPassword", sPassword);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);

			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,
					TIMEOUT);
			androidHttpTransport.debug = true;

			try {
				androidHttpTransport.call(SOAP_ACTION_GET_LOAI_AN_PHAM, envelope);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				SoapObject respone = (SoapObject) envelope.bodyIn;
				if (respone != null) {

					isCheck = Boolean.parseBoolean(respone.getPropertyAsString(0));

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isCheck;

	}




	// Parses the service JSON; if it is malformed, retries with the outer characters stripped
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ReturnResult parse(String jsonString, final Object cls) {
		// ErrorCode and ErrorMessage are copied when present, and Data is converted with Gson only
		// when cls is AdsProviderModel.class; for any other cls the result's data is set to null.
		ReturnResult result = new ReturnResult();
		Gson gson = new Gson();

		JsonParser parser = new JsonParser();
		JsonObject obj;
		try {
			obj = (JsonObject) parser.parse(jsonString);
		} catch (JsonSyntaxException e) {
			Log.e("parse", jsonString);
			// The first retry drops the first and last characters and the second drops one more
			// trailing character. For [{"a":1}]x the first retry gives {"a":1}], which still fails
			// on the extra bracket, and the second gives {"a":1}. If all three attempts fail, null
			// is returned.
			String s = jsonString.substring(1, jsonString.length() - 1);
			try {
				obj = (JsonObject) parser.parse(s);
			} catch (JsonSyntaxException e1) {
				Log.e("reparse", s);
				s = s.substring(0, s.length() - 1);
				try {
					obj = (JsonObject) parser.parse(s);
				} catch (JsonSyntaxException e2) {
					Log.e("reparse", s);
					return null;
				}
			}
		}

		JsonElement errorCode = null;
		JsonElement errorMessage = null;
		// Gson's get returns null for a member that is not in the object, so a missing ErrorCode
		// or ErrorMessage leaves that result field unset.
		errorCode = obj.get("ErrorCode");
		errorMessage = obj.get("ErrorMessage");

		if (errorCode != null)
			result.setErrorCode(errorCode.getAsInt());
		if (errorMessage != null)
			result.setErrorMessage(errorMessage.getAsString());

		JsonElement data;
		data = obj.get("Data");

		// A JSON null Data leaves the result's data unset, so callers have to check it even when
		// ErrorCode is present.
		if (!data.isJsonNull()) {
			Object entity = null;
			if (cls == AdsProviderModel.class)
				entity = gson.fromJson(data, AdsProviderModel.class);

			result.setData(entity);
		}
		return result;
	}

	/**
	 * Prepares a raw service reply for parse: JSON escape sequences are unescaped, then the text
	 * from the first { at or after index 2 is kept up to two characters before the end. For a
	 * 30-character text whose first such brace is at index 4, characters 4 to 27 remain. A null
	 * input is returned as null.
	 */
	private String filterJsonString(String json) {
		if (json != null) {
			Log.i("original", json);
			json = StringEscapeUtils.unescapeJson(json);
			json = json.substring(json.indexOf("{", 2), json.length() - 2);
		}
		return json;
	}
}
