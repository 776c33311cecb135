package fensatec.android.cache;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;

import fensatec.android.MyListAdapter;
import fensatec.android.objects.AnPhamSapBao;
import fensatec.android.objects.Articles;
import fensatec.android.objects.Link;
import fensatec.android.objects.Page;
import fensatec.android.objects.TOC;
import fensatec.android.utils.MyUtils;

/**
 * The application: server settings and the state that the screens share while the app runs.
 */
public class Cache extends Application {
	/** The SOAP service that every WebServices call posts to. */
	public static String URL = "http://ws.epaper.example/MobileWS/MobileService.asmx";
	/** Sent with every SOAP call as SystemID and SPassword. */
	public static int systemID = 1;
	public static String sPassword = "";

	/** Milliseconds before a footer menu hides itself. */
	public static int timeout = 5000;
	/** Set by LoadingActivity for the tablets that report their screen differently. */
	public static boolean isChina = false;
	/** Chosen entries of the library and list screens' menus. */
	public static int choiceLibrary = 0;
	public static int choiceHienThi = 0;
	public static int choiceSapXep = 0;
	/**
	 * Original page width over the shown bitmap's width; link coordinates are divided by it.
	 */
	public static float tyle = 1f;
	/** The tap areas of the open issue, by 0-based page index. */
	public static HashMap<Integer, ArrayList<Link>> listLinks = new HashMap<Integer, ArrayList<Link>>();
	/** The list row last opened, and the row whose details are being fetched. */
	public static MyListAdapter.ViewHolder activeHolder;
	public static MyListAdapter.ViewHolder getThongTinHolder;
	/** The last server answer of WebServices.createSMSOrder. */
	public static String smsOrderResponse;
	public static String userKey;

	private static ArrayList<AnPhamSapBao> arrayLibrary = new ArrayList<AnPhamSapBao>();
	private static ArrayList<Page> arrayPage = new ArrayList<Page>();
	private static ArrayList<TOC> listToc = new ArrayList<TOC>();
	private static ArrayList<Articles> listArticles = new ArrayList<Articles>();

	public enum TrackerName {
		APP_TRACKER
	}

	public void getTracker(TrackerName trackerId) {
		GoogleAnalytics.getInstance(this);
	}

	/** 0 when the screen is taller than wide, 1 when it is wider. */
	public static int changeOrientation(int width, int height) {
		return width > height ? 1 : 0;
	}

	/** The key kept for the logged-in user: the md5 of the email. */
	public static String setUserKey(String email) {
		userKey = email == null ? null : MyUtils.md5(email);
		return userKey;
	}

	/** The device's first IPv4 address that is not the loopback, or "" when there is none. */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(intf.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void setArrayLibrary(ArrayList<AnPhamSapBao> list) {
		arrayLibrary = list;
	}

	public static ArrayList<Page> getArrayPage() {
		return arrayPage;
	}

	public static void setArrayPage(ArrayList<Page> list) {
		arrayPage = list;
	}

	public static ArrayList<TOC> getListToc() {
		return listToc;
	}

	public static void setListToc(ArrayList<TOC> list) {
		listToc = list;
	}

	public static ArrayList<Articles> getListArticles() {
		return listArticles;
	}

	public static void setListArticles(ArrayList<Articles> list) {
		listArticles = list;
	}
}
