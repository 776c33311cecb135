// Stand-in for the app's epaper SOAP service (ws.epaper.example/MobileWS/MobileService.asmx,
// SOAP 1.1, namespace http://tempuri.org/, .NET style): accounts, libraries, the catalogue and
// orders, kept in memory and seeded from stubs/server/data. Billing is a stand-in that answers
// unpaid: orders are created, but nothing ever becomes paid, the wallet stays at 0, and the
// edition is never free. It also answers the card top-up (CardCharge, posted to
// nganluong.vn/mobile_card_api.php): it knows no card, so every card is refused.
package standin.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.server.Catalog.Article;
import standin.server.Catalog.Issue;

public class MobileService {
	private static final String NS = "http://tempuri.org/";

	private final Catalog catalog;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	private final Map<Integer, Integer> views = new HashMap<Integer, Integer>();
	private final List<String> deposits = new ArrayList<String>();
	private int nextUserID = 1;
	private int nextOrderID = 1;

	static class User {
		int id;
		String email, password, name, phone;
		final Set<Integer> library = new LinkedHashSet<Integer>();
		final Set<Integer> notified = new LinkedHashSet<Integer>();
		final List<String> devices = new ArrayList<String>();
	}

	static class Order {
		int id, userID, newsID, editionID, numOfPub, paymentMethod, amount;
		String coupon;
		boolean paid;
	}

	public static class Answer {
		public final int status;
		public final String xml;

		Answer(int status, String xml) {
			this.status = status;
			this.xml = xml;
		}
	}

	public MobileService(Catalog catalog) {
		this.catalog = catalog;
		for (Catalog.Account a : catalog.accounts) {
			User u = register(a.email, a.password, a.name, a.phone);
			u.library.addAll(a.library);
		}
	}

	private User register(String email, String password, String name, String phone) {
		User u = new User();
		u.id = nextUserID++;
		u.email = email.trim();
		u.password = password;
		u.name = name;
		u.phone = phone;
		users.put(u.id, u);
		return u;
	}

	private User user(String email) {
		if (email == null)
			return null;
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email.trim()))
				return u;
		return null;
	}

	/** Parameters of the request, by local name; an xsi:nil (i:null) value is null. */
	private static class Params {
		final Map<String, String> values = new HashMap<String, String>();

		String s(String name) {
			return values.get(name);
		}

		int i(String name) {
			String v = values.get(name);
			return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
		}
	}

	public synchronized Answer call(byte[] request) {
		String method = "?";
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
			Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
			Element call = firstElement(body);
			method = call.getLocalName();
			Params p = new Params();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					Element e = (Element) n;
					boolean nil = "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
							|| "true".equals(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "null"))
							|| "true".equals(e.getAttribute("i:null"));
					p.values.put(e.getLocalName(), nil ? null : e.getTextContent());
				}
			}
			String result = dispatch(method, p);
			return new Answer(200, envelope("<" + method + "Response xmlns=\"" + NS + "\">"
					+ (result == null ? "" : result) + "</" + method + "Response>"));
		} catch (UnknownMethod e) {
			return fault("Client", "Unknown method " + method);
		} catch (Exception e) {
			return fault("Server", method + ": " + e);
		}
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		throw new IllegalArgumentException("no element");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static Answer fault(String code, String message) {
		return new Answer(500, envelope("<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>"
				+ esc(message) + "</faultstring></soap:Fault>"));
	}

	private static class UnknownMethod extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** The &lt;MethodResult&gt; element, or null to leave it out (a null .NET result). */
	private String dispatch(String m, Params p) {
		String r = m + "Result";
		switch (m) {
		// accounts
		case "KiemTraTenDangNhap":
			return t(r, user(p.s("Email")) != null);
		case "KiemTraDangNhap":
			return t(r, login(p.s("Email"), p.s("Password")));
		case "DangKy_A":
			return t(r, register(p));
		case "DoiMatKhau":
			return t(r, changePassword(p.s("Email"), p.s("OldPassword"), p.s("NewPassword")));
		case "QuenMatKhau":
			return t(r, resetPassword(p.s("Email"), p.s("NewPassword")));
		case "getUserID":
			return t(r, openIDUser(p.s("Email"), p.s("FullName")));
		case "updateDeviceLogin":
			return t(r, deviceLogin(p));
		// library
		case "getUserLibrary":
			// TopN is not applied: the app's sync deletes whatever this list leaves out.
			return x(r, issueList(library(p.i("UserID")), p.i("UserID")));
		case "addToLibrary":
			return t(r, addToLibrary(p.i("UserID"), p.i("NewsID")));
		case "getUserNewestListString":
			return t(r, newestString(p.i("UserID")));
		// catalogue
		case "getSingleIssueList":
			return x(r, issueList(singleIssues(p.i("MaAnPham"), p.i("MaLoaiAnPham"), p.i("TopN")), p.i("UserID")));
		case "getSingleIssueList_A":
			return x(r, issueList(otherIssues(p.i("MaAnPham"), p.i("MaLoaiAnPham")), p.i("UserID")));
		case "getInfo": {
			Issue i = catalog.issue(p.i("MaAnPham"));
			return i == null ? null : x(r, issueFields(i, p.i("UserID")));
		}
		case "getSearchResult":
			return x(r, issueList(search(p.s("Keyword"), p.i("CategoryID"), p.i("PageIndex"), p.i("PageSize")),
					p.i("UserID")));
		case "getHotListByCategory":
			return x(r, issueList(limit(byCategory(p.i("CategoryID"), true), p.i("TopN")), p.i("UserID")));
		case "getNewListByCategory":
			return x(r, issueList(limit(byCategory(p.i("CategoryID"), false), p.i("TopN")), p.i("UserID")));
		case "getBestSellerListByCategory":
			return x(r, issueList(limit(bestSellers(p.i("CategoryID")), p.i("TopN")), p.i("UserID")));
		case "getCategoryList":
			return x(r, categories(p.i("ParentID")));
		case "getArticleList_A":
			return x(r, featured(p.i("TopN"), p.i("CategoryID"), p.i("IsMark")));
		case "getTOC": {
			Issue i = catalog.issue(p.i("NewsID"));
			return x(r, i == null ? "" : toc(i));
		}
		case "LayDanhSachTrangTheoAnPham": {
			Issue i = catalog.issue(p.i("MaAnPham"));
			return x(r, i == null ? "" : pages(i));
		}
		case "getXMLLink": {
			Issue i = catalog.issue(p.i("NewsID"));
			return i == null ? null : t(r, StandInServer.BASE + "/Upload/XML/" + i.id + ".xml");
		}
		case "getNewsVersion": {
			Issue i = catalog.issue(p.i("MaAnPham"));
			// A test may announce a newer version through the system property standin.newsVersion.<id>.
			return i == null ? null : t(r, System.getProperty("standin.newsVersion." + i.id, i.version));
		}
		case "GetAppVersion":
			// A test may announce a newer version through the system property standin.appVersion.
			return x(r, t("AppVersion", Integer.getInteger("standin.appVersion", catalog.appVersion)));
		case "checkEditionIsFree":
			// The stand-in never makes the edition free.
			return t(r, false);
		case "updateUserView":
			return t(r, countView(p.i("UserID"), p.i("NewsID")));
		case "convertVND2USD":
			return t(r, String.format(Locale.US, "%.2f", p.i("val") / (double) catalog.vndPerUsd));
		case "getCouponInfo":
			return coupon(r, p.s("CouponCode"));
		// orders and billing (never paid)
		case "CreateOrderSingleIssue_A":
			return t(r, singleOrder(p.i("UserID"), p.i("NewsID"), p.i("PaymentMethodID"), p.s("CouponCode")));
		case "CreateOrderBooking_A":
			return t(r, bookingOrder(p.i("UserID"), p.i("EditionID"), p.i("NumOfPub"), p.i("Discount"),
					p.i("PaymentMethodID"), p.s("CouponCode")));
		case "CreateOrderSingleIssue_UpdateVSB":
			return t(r, walletOrder(p.i("UserID"), amount(catalog.issue(p.i("NewsID")), p.s("CouponCode"))));
		case "CreateOrderBooking_UpdateVSB":
			return t(r, walletOrder(p.i("UserID"), bookingAmount(p.i("EditionID"), p.i("NumOfPub"), p.i("Discount"),
					p.s("CouponCode"))));
		case "CreateSMSOrder":
			return t(r, smsOrder(p.i("UserID"), p.i("NewsID")));
		case "GetPaypalCheckoutUrl": {
			Order o = orders.get(p.i("OrderID"));
			return o == null ? null : t(r, "EC-STANDIN-" + o.id);
		}
		case "getOrderPayStatus": {
			Order o = orders.get(p.i("OrderID"));
			return t(r, o != null && o.paid);
		}
		case "updateOrderPaySuccess":
			// Only the payment provider can confirm a payment; the stand-in has none.
			return t(r, false);
		case "getAccountBalance":
			return t(r, users.containsKey(p.i("UserID")) ? 0 : -1);
		case "userDeposit":
			return t(r, deposit(p.s("t")));
		// card top-up: "error_code|..." in the result; 05 is a card number that is wrong or used
		case "CardCharge":
			return t(r, "05");
		default:
			throw new UnknownMethod();
		}
	}

	// ---- accounts

	private int login(String email, String password) {
		User u = user(email);
		if (u == null)
			return 0;
		return u.password != null && u.password.equals(password) ? u.id : -1;
	}

	private boolean register(Params p) {
		String email = p.s("Email"), password = p.s("Password");
		if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null
				|| password.isEmpty() || user(email) != null)
			return false;
		register(email, password, p.s("FullName"), p.s("Phone"));
		return true;
	}

	/** 1 changed, -1 wrong old password, 0 no such account or no new password. */
	private int changePassword(String email, String oldPassword, String newPassword) {
		User u = user(email);
		if (u == null || newPassword == null || newPassword.isEmpty())
			return 0;
		if (u.password == null || !u.password.equals(oldPassword))
			return -1;
		u.password = newPassword;
		return 1;
	}

	/** The real service mails a confirmation first; the stand-in sets the new password at once. */
	private boolean resetPassword(String email, String newPassword) {
		User u = user(email);
		if (u == null || newPassword == null || newPassword.isEmpty())
			return false;
		u.password = newPassword;
		return true;
	}

	/** An account for an outside (open ID) sign-in: found by email, or made without a password. */
	private int openIDUser(String email, String fullName) {
		if (email == null || email.trim().isEmpty())
			return 0;
		User u = user(email);
		return u != null ? u.id : register(email, null, fullName, null).id;
	}

	private boolean deviceLogin(Params p) {
		User u = users.get(p.i("UserID"));
		if (u == null)
			return false;
		u.devices.add(p.s("Manufacturer") + " " + p.s("Model") + " " + p.s("FirmwareVersion") + " " + p.s("LastLoginIP"));
		return true;
	}

	// ---- library

	private List<Issue> library(int userID) {
		User u = users.get(userID);
		List<Issue> list = new ArrayList<Issue>();
		if (u != null)
			for (int id : u.library)
				list.add(catalog.issue(id));
		return newestFirst(list);
	}

	private boolean holds(int userID, int newsID) {
		User u = users.get(userID);
		return u != null && u.library.contains(newsID);
	}

	/** A free issue, or one with a paid order, goes into the library; a paid issue unpaid does not. */
	private boolean addToLibrary(int userID, int newsID) {
		User u = users.get(userID);
		Issue i = catalog.issue(newsID);
		if (u == null || i == null)
			return false;
		boolean paid = orders.values().stream().anyMatch(o -> o.userID == userID && o.paid
				&& (o.newsID == newsID || o.editionID == i.edition));
		if (!i.isFree() && !paid)
			return false;
		u.library.add(newsID);
		return true;
	}

	/** One line naming the issues that the user neither holds nor was told of yet; "" when none. */
	private String newestString(int userID) {
		User u = users.get(userID);
		if (u == null)
			return "";
		List<String> names = new ArrayList<String>();
		for (Issue i : newestFirst(catalog.issues))
			if (!u.library.contains(i.id) && u.notified.add(i.id))
				names.add(i.name);
		return names.isEmpty() ? "" : catalog.editions.get(0).name + " - Ấn phẩm mới: " + String.join(", ", names);
	}

	private boolean countView(int userID, int newsID) {
		if (!users.containsKey(userID) || catalog.issue(newsID) == null)
			return false;
		views.merge(newsID, 1, Integer::sum);
		return true;
	}

	// ---- catalogue

	private static List<Issue> newestFirst(List<Issue> list) {
		List<Issue> sorted = new ArrayList<Issue>(list);
		sorted.sort(Comparator.comparing(Issue::published).reversed());
		return sorted;
	}

	private static List<Issue> limit(List<Issue> list, int topN) {
		return topN > 0 && topN < list.size() ? list.subList(0, topN) : list;
	}

	private List<Issue> singleIssues(int maAnPham, int edition, int topN) {
		List<Issue> list = newestFirst(catalog.issues);
		list.removeIf(i -> i.edition != edition || (maAnPham > 0 && i.id != maAnPham));
		return limit(list, topN);
	}

	private List<Issue> otherIssues(int maAnPham, int edition) {
		List<Issue> list = singleIssues(-1, edition, -1);
		list.removeIf(i -> i.id == maAnPham);
		return list;
	}

	private List<Issue> byCategory(int categoryID, boolean hotOnly) {
		List<Issue> list = newestFirst(catalog.issues);
		list.removeIf(i -> (categoryID > 0 && i.category != categoryID) || (hotOnly && i.hot == 0));
		return list;
	}

	/** Most held and ordered first. */
	private List<Issue> bestSellers(int categoryID) {
		Map<Integer, Integer> sales = new HashMap<Integer, Integer>();
		for (User u : users.values())
			for (int id : u.library)
				sales.merge(id, 1, Integer::sum);
		for (Order o : orders.values())
			sales.merge(o.newsID, 1, Integer::sum);
		List<Issue> list = byCategory(categoryID, false);
		list.sort(Comparator.comparing((Issue i) -> sales.getOrDefault(i.id, 0)).reversed());
		return list;
	}

	private List<Issue> search(String keyword, int categoryID, int pageIndex, int pageSize) {
		String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		List<Issue> found = byCategory(categoryID, false).stream().filter(i -> text(i).contains(k))
				.collect(Collectors.toList());
		if (pageSize <= 0)
			return found;
		int from = Math.max(pageIndex - 1, 0) * pageSize;
		return from >= found.size() ? new ArrayList<Issue>() : found.subList(from, Math.min(from + pageSize, found.size()));
	}

	/** What a search looks in: the issue's and the title's names, its description and its articles. */
	private String text(Issue i) {
		StringBuilder sb = new StringBuilder(i.name + "\n" + catalog.edition(i.edition).name + "\n" + i.description);
		for (Catalog.Page page : i.pages)
			for (Article a : page.articles)
				sb.append('\n').append(a.title);
		return sb.toString().toLowerCase(Locale.ROOT);
	}

	private String categories(int parentID) {
		StringBuilder sb = new StringBuilder();
		for (Catalog.Category c : catalog.categories)
			if (c.parent == parentID)
				sb.append(x("Category", t("CateoryID", c.id) + t("CategoryName", c.name) + t("Ordinal", c.ordinal)
						+ t("ParentID", c.parent)));
		return sb.toString();
	}

	private String featured(int topN, int categoryID, int isMark) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (Issue i : newestFirst(catalog.issues))
			for (int p = 1; p <= i.pages.size(); p++)
				for (Article a : i.pages.get(p - 1).articles) {
					if ((isMark == 1 && a.mark != 1) || (categoryID > 0 && a.category != categoryID)
							|| (topN > 0 && n >= topN))
						continue;
					n++;
					boolean twoPages = a.doublePage == 1 && p < i.pages.size();
					String image = StandInServer.IMAGE_HOST + "articles/a" + a.id + ".png";
					sb.append(x("SB_ArticleINFO", t("ArticleID", a.id) + t("PageID", i.pageId(p)) + t("PageNumber", p)
							+ t("NewsID", i.id) + t("EditionID", i.edition) + t("ArticleTitle", a.title)
							+ t("ImageUrl", image) + t("ThumbUrl", image) + t("Contents", a.text)
							+ t("PublishNumber", i.name) + t("EditionName", catalog.edition(i.edition).name)
							+ t("CategoryName", categoryName(a.category)) + t("DoublePage", twoPages)
							+ t("PageUrl1", pageUrl(i, p)) + t("PageUrl2", twoPages ? pageUrl(i, p + 1) : "")));
				}
		return sb.toString();
	}

	private String categoryName(int id) {
		for (Catalog.Category c : catalog.categories)
			if (c.id == id)
				return c.name;
		return "";
	}

	private static String pageUrl(Issue i, int number) {
		return StandInServer.BASE + "/Upload/IMG/" + i.id + "/p" + i.pageId(number) + ".png";
	}

	/** Sections get ids of their own per issue (issue id * 10 + section number). */
	private static String toc(Issue i) {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int s = 1; s <= i.toc.size(); s++) {
			Catalog.Section section = i.toc.get(s - 1);
			for (int k = 0; k < section.items.size(); k++) {
				Catalog.TocItem item = section.items.get(k);
				n++;
				sb.append(x("TOC", t("TOCID", i.id * 100 + n) + t("NewsID", i.id) + t("IsArticle", item.article > 0 ? 1 : 0)
						+ t("ItemID", item.article > 0 ? item.article : i.pageId(item.page)) + t("Title", item.title)
						+ t("PageNumber", item.page) + t("SortNum", n) + t("SectionID", i.id * 10 + s)
						+ t("SectionName", section.name) + t("Ordinal", k + 1)));
			}
		}
		return sb.toString();
	}

	/** Pages in reading order; FullUrl is the plain image at the IMG path (the reader asks for ENC). */
	private static String pages(Issue i) {
		StringBuilder sb = new StringBuilder();
		for (int p = 1; p <= i.pages.size(); p++) {
			StringBuilder articles = new StringBuilder();
			List<Article> list = i.pages.get(p - 1).articles;
			for (int k = 0; k < list.size(); k++) {
				Article a = list.get(k);
				articles.append(x("Articles", t("MaBaiViet", a.id) + t("MaTrang", i.pageId(p)) + t("TieuDe", a.title)
						+ t("NoiDung", a.text) + t("ThuTu", k + 1)));
			}
			sb.append(x("Page", t("MaTrang", i.pageId(p)) + t("FullUrl", pageUrl(i, p))
					+ t("ThumbUrl", StandInServer.BASE + "/Upload/Thumb/" + i.id + "/t" + i.pageId(p) + ".png")
					+ t("MaAnPham", i.id) + t("SoThuTu", p) + x("BaiVietLienQuan", articles.toString())));
		}
		return sb.toString();
	}

	private String issueList(List<Issue> issues, int userID) {
		StringBuilder sb = new StringBuilder();
		for (Issue i : issues)
			sb.append(x("AnPham", issueFields(i, userID)));
		return sb.toString();
	}

	/** Every field the callers read, in every item; both cover fields carry the same URL. */
	private String issueFields(Issue i, int userID) {
		String cover = StandInServer.BASE + "/Upload/Cover/c" + i.id + ".png";
		Catalog.Edition edition = catalog.edition(i.edition);
		int paid = i.isFree() ? 0 : 1;
		return t("MaAnPham", i.id) + t("TenAnPham", i.name) + t("NgayPhatHanh", i.date) + t("SoTrang", i.pages.size())
				+ t("Description", i.description) + t("MaLoaiAnPham", edition.id)
				+ t("LoaiAnPham", edition.name) + t("HinhBiaSizeLon", cover) + t("HinhDaiDien", cover)
				+ t("AllowFull", 1) + t("NeedLogin", paid) + t("AllowPreview", 1) + t("PreviewPageCount", i.previewPages)
				+ t("SaleOnline", paid) + t("PriceOnline", i.price) + t("SalePrint", 0) + t("PricePrint", 0)
				+ t("SaleSMS", i.smsPrice > 0 ? 1 : 0) + t("PriceSMS", i.smsPrice)
				+ t("InLibrary", holds(userID, i.id) ? 1 : 0) + t("IsRemove", 0) + t("UnRead", 0)
				+ t("SoKy", edition.subscriptionIssues) + t("GiamGia", edition.subscriptionDiscount);
	}

	// ---- coupons and orders

	/** Status 1 valid, -1 expired, -2 not yet valid, 0 unknown code. */
	private String coupon(String r, String code) {
		Catalog.Coupon c = findCoupon(code);
		return x(r, t("Status", status(c)) + t("IsPercent", c == null ? 0 : c.percent) + t("Discount", c == null ? 0 : c.discount));
	}

	private static int status(Catalog.Coupon c) {
		if (c == null)
			return 0;
		Date now = new Date();
		return now.before(date(c.from)) ? -2 : now.after(date(c.to)) ? -1 : 1;
	}

	private Catalog.Coupon findCoupon(String code) {
		for (Catalog.Coupon c : catalog.coupons)
			if (c.code.equalsIgnoreCase(code == null ? "" : code.trim()))
				return c;
		return null;
	}

	private static Date date(String ddMMyyyy) {
		try {
			return new SimpleDateFormat("dd/MM/yyyy").parse(ddMMyyyy);
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The price after a valid coupon ("noValue" means none); -1 for no such issue. */
	private int amount(Issue i, String coupon) {
		return i == null ? -1 : discounted(i.price, coupon);
	}

	private int discounted(int price, String coupon) {
		Catalog.Coupon c = findCoupon(coupon);
		if (status(c) != 1)
			return price;
		return Math.max(0, c.percent == 1 ? price - price * c.discount / 100 : price - c.discount);
	}

	private int bookingAmount(int editionID, int numOfPub, int discount, String coupon) {
		if (catalog.edition(editionID) == null || numOfPub <= 0)
			return -1;
		// a subscription is priced at the title's dearest issue, times the issues, less its discount
		int price = catalog.issues.stream().filter(i -> i.edition == editionID).mapToInt(i -> i.price).max().orElse(0)
				* numOfPub;
		return discounted(price - price * discount / 100, coupon);
	}

	private Order order(int userID, int amount, int payMethod, String coupon) {
		Order o = new Order();
		o.id = nextOrderID++;
		o.userID = userID;
		o.amount = amount;
		o.paymentMethod = payMethod;
		o.coupon = coupon;
		orders.put(o.id, o);
		return o;
	}

	private int singleOrder(int userID, int newsID, int payMethod, String coupon) {
		Issue i = catalog.issue(newsID);
		if (!users.containsKey(userID) || i == null || i.isFree())
			return 0;
		Order o = order(userID, amount(i, coupon), payMethod, coupon);
		o.newsID = newsID;
		return o.id;
	}

	private int bookingOrder(int userID, int editionID, int numOfPub, int discount, int payMethod, String coupon) {
		int amount = bookingAmount(editionID, numOfPub, discount, coupon);
		if (!users.containsKey(userID) || amount < 0)
			return 0;
		Order o = order(userID, amount, payMethod, coupon);
		o.editionID = editionID;
		o.numOfPub = numOfPub;
		return o.id;
	}

	/** Paying from the wallet needs a balance that covers the amount; the stand-in wallet holds 0. */
	private int walletOrder(int userID, int amount) {
		int balance = 0;
		if (!users.containsKey(userID) || amount <= 0 || amount > balance)
			return 0;
		return order(userID, amount, 0, null).id;
	}

	/** "code|number" for an issue sold by SMS; "" otherwise. The order stays unpaid. */
	private String smsOrder(int userID, int newsID) {
		Issue i = catalog.issue(newsID);
		if (!users.containsKey(userID) || i == null || i.smsPrice == 0)
			return "";
		Order o = order(userID, i.smsPrice, 0, null);
		o.newsID = newsID;
		return "SB" + o.id + "|" + catalog.smsNumber;
	}

	/** The deposit note is recorded; the stand-in credits nothing. */
	private boolean deposit(String t) {
		try {
			deposits.add(new String(StandInServer.decrypt(Base64.getMimeDecoder().decode(t)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// an unreadable note is not recorded
		}
		return false;
	}

	// ---- XML

	private static String t(String name, Object value) {
		String s = String.valueOf(value);
		return s.isEmpty() ? "<" + name + " />" : "<" + name + ">" + esc(s) + "</" + name + ">";
	}

	private static String x(String name, String inner) {
		return inner.isEmpty() ? "<" + name + " />" : "<" + name + ">" + inner + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
