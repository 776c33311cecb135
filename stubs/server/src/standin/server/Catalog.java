// Stand-in for the app's servers (the epaper SOAP service at ws.epaper.example, its image host and
// the ads feed): the catalogue and seed accounts read from stubs/server/data (class path
// "server-data/").
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.gson.Gson;

public class Catalog {
	public List<Edition> editions = new ArrayList<Edition>();
	public int appVersion;
	public int vndPerUsd;
	public String smsNumber;
	public List<Category> categories = new ArrayList<Category>();
	public List<Issue> issues = new ArrayList<Issue>();
	public List<Account> accounts = new ArrayList<Account>();
	public List<Coupon> coupons = new ArrayList<Coupon>();

	public static class Edition {
		public int id;
		public String name;
		public int subscriptionIssues;
		public int subscriptionDiscount;
	}

	public static class Category {
		public int id;
		public String name;
		public int ordinal;
		public int parent;
	}

	public static class Issue {
		public int id;
		/** The title (magazine type) the issue belongs to. */
		public int edition;
		public String name;
		public String date;
		public String description;
		public int category;
		public int hot;
		public int price;
		public int smsPrice;
		public int previewPages;
		public String version;
		public List<Page> pages = new ArrayList<Page>();
		public List<Section> toc = new ArrayList<Section>();

		public boolean isFree() {
			return price == 0;
		}

		public Date published() {
			try {
				return new SimpleDateFormat("dd/MM/yyyy").parse(date);
			} catch (ParseException e) {
				throw new IllegalStateException("bad date " + date, e);
			}
		}

		/** Page ids are issue id * 100 + page number (1-based). */
		public int pageId(int number) {
			return id * 100 + number;
		}
	}

	public static class Page {
		public List<Article> articles = new ArrayList<Article>();
	}

	public static class Article {
		public int id;
		public String title;
		public String text;
		public int category;
		public int mark;
		/** 1 when the article runs over its page and the next. */
		public int doublePage;
	}

	public static class Section {
		public String name;
		public List<TocItem> items = new ArrayList<TocItem>();
	}

	public static class TocItem {
		public String title;
		public int page;
		/** 0 when the entry points at a page, not an article. */
		public int article;
	}

	public static class Account {
		public String email;
		public String password;
		public String name;
		public String phone;
		public List<Integer> library = new ArrayList<Integer>();
	}

	public static class Coupon {
		public String code;
		public int percent;
		public int discount;
		public String from;
		public String to;
	}

	public static Catalog load() {
		try (InputStream in = resource("catalog.json")) {
			return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalog.class);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A data file's bytes, or null when there is none. */
	public static byte[] read(String name) {
		try (InputStream in = resource(name)) {
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static InputStream resource(String name) {
		return Catalog.class.getClassLoader().getResourceAsStream("server-data/" + name);
	}

	public Edition edition(int id) {
		for (Edition e : editions)
			if (e.id == id)
				return e;
		return null;
	}

	public Issue issue(int id) {
		for (Issue i : issues)
			if (i.id == id)
				return i;
		return null;
	}
}
