/*
 * Builds a map from page index to the clickable regions on that page, from an XML document that is
 * either fetched from a URL or read from a local file, and can also save a fetched document to
 * disk. XMLParser supplies the fetched text, the DOM and each child value. Each Page element's
 * Number attribute, minus one, becomes the map key. Its Link, Video and Audio children become Link
 * objects of type 0, 1 and 2. Both loaders clear and refill the one static map and return that
 * same object, so a later load changes a map that an earlier caller still holds.
 */
package fensatec.android.xmlpaser;

import fensatec.android.objects.Link;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UtilsPaser {
	/**
	 * Tag names searched with getElementsByTagName, the Number attribute read with getAttribute,
	 * and keys passed to parser.getValue for each region's fields.
	 */
	static final String KEY_PAGE = "Page";
	static final String KEY_NUMBER = "Number";
	static final String KEY_PAGEID = "PageID";
	static final String KEY_LINK = "Link";
	static final String KEY_HREF = "Href";
	static final String KEY_EXTERNAL = "External";
	static final String KEY_X = "X";
	static final String KEY_Y = "Y";
	static final String KEY_WIDTH = "Width";
	static final String KEY_HEIGHT = "Height";
	static final String KEY_VIDEO = "Video";
	static final String KEY_THUMB = "Thumb";
	static final String KEY_AUTO_PLAY = "AutoPlay";
	static final String KEY_AUDIO = "Audio";
	/**
	 * Shared by both loaders, which clear it first, so it holds only the last document's pages; a
	 * page key seen again has its list replaced.
	 */
	private static HashMap<Integer, ArrayList<Link>> list = new HashMap<Integer, ArrayList<Link>>();

	/**
	 *  ghi noi dung file xml do vao duong dan path
	 * @param txt
	 * @param path
	 * @return
	 */
	private static boolean writeXml(String txt, String path) {
		// Stays false if creating, opening or writing the file throws; the exception is printed,
		// not rethrown.
		boolean isSuccess = false;
		FileOutputStream fOut;
		try {
				File myFile = new File(path);
				// If the file already exists, createNewFile just returns false, and the
				// FileOutputStream below then truncates the file, so old content is replaced
				// rather than appended to.
				myFile.createNewFile();
				fOut = new FileOutputStream(myFile);
				// No charset is given, so the text is encoded with the platform default charset.
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				myOutWriter.append(txt);
				// Closing the writer flushes the buffered text into fOut before the stream itself
				// is closed.
				myOutWriter.close();
				fOut.close();
				isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * doc noi dung file xml trong duong dan path
	 * @param path
	 * @return
	 */
	private static String readFileXml(String path) {
		FileInputStream fIn;
		// Stays "" for a missing file or when any read step throws; callers take "" to mean there
		// is nothing to parse.
		String xml ="";
		try {
				File myFile = new File(path);
				if (null!=myFile && myFile.exists()) {
					fIn = new FileInputStream(myFile);
					BufferedReader myReader = new BufferedReader(
							new InputStreamReader(fIn));
					String aDataRow = "";
					String aBuffer = "";
					// readLine strips the line terminators and each row gets "\n" back, so
					// "a\r\nb" becomes "a\nb\n": line endings turn into LF and a trailing newline
					// is always added.
					while ((aDataRow = myReader.readLine()) != null) {
						aBuffer += aDataRow + "\n";
					}
					// Assigned only after the whole file is read, so an exception mid-read still
					// returns "" rather than a partial document.
					xml = aBuffer;
					myReader.close();
				}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xml;
	}

	/**
	 * ghi noi dung file xml tu url den duong dan path
	 * @param url
	 * @param path
	 * @return
	 */
	public static boolean writeXmlFile(String url,String path)
	{
		boolean isSuccess = false;
		XMLParser parser = new XMLParser();
		String xml = parser
				.getXmlFromUrl(url);
		// Empty text means nothing to save, so no file is created and false is returned.
		if (!xml.equals("")) {
			isSuccess = writeXml(xml, path);
		}
		return isSuccess;
	}
	
	/**
	 * lay ve tat ca cac links trong url
	 * @param url
	 * @return
	 */
	public static HashMap<Integer, ArrayList<Link>> getAllLinksOnline(
			String url) {
		XMLParser parser = new XMLParser();
		String xml = parser.getXmlFromUrl(url);
		// Cleared on every call, so pages from a previous load never mix with this one.
		list.clear();
		// On an empty response the shared map is returned empty.
		if (!xml.equals("")) {
			Document doc = parser.getDomElement(xml); // getting DOM
														// element
			// looping through all page nodes <Page>

			NodeList nl = doc.getElementsByTagName(KEY_PAGE);
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element parent = (Element) nl.item(i);
					// Page numbers in the XML start at 1 and keys start at 0: Number="3" gives key
					// 2. This parse sits outside the per-element try, so a missing or non-numeric
					// Number throws out of the method and leaves the map holding only the pages
					// read so far.
					int viTri = Integer.parseInt(parent.getAttribute(
							KEY_NUMBER)) - 1;
					ArrayList<Link> links = new ArrayList<Link>();
					NodeList child = parent.getElementsByTagName(KEY_LINK);

					// Each child is parsed in its own try, so one malformed Link is skipped while
					// the rest of the page is kept.
					for (int j = 0; j < child.getLength(); j++) {
						Element e = (Element) child.item(j);
						String href = parser
								.getValue(e, KEY_HREF);
						try {
							int external;
							int x;
							int y;
							int width;
							int height;

							external = Integer.parseInt(parser.getValue(
									e, KEY_EXTERNAL));
							// Coordinates may be written as decimals; the cast truncates toward
							// zero, so "12.9" gives 12 and "-3.7" gives -3.
							x = (int) Double.parseDouble(parser.getValue(
									e, KEY_X));
							y = (int) Double.parseDouble(parser.getValue(
									e, KEY_Y));
							width = (int) Double.parseDouble(parser.getValue(
									e, KEY_WIDTH));
							height = (int) Double.parseDouble(parser.getValue(
									e, KEY_HEIGHT));

							// tạo biến link
							Link link = new Link();
							link.setViTri(viTri);
							link.setHref(href);
							link.setExternal(external);
							link.setX(x);
							link.setY(y);
							link.setWidth(width);
							link.setHeight(height);
							// Type 0 marks a plain link, 1 a video and 2 an audio. The page's list
							// holds all links first, then all videos, then all audios, in document
							// order within each group.
							link.setType(0);

							links.add(link);
						} catch (NumberFormatException er) {
							er.printStackTrace();
						} catch (Exception er) {
							er.printStackTrace();
						}

					}
					// get videos link

					child = parent.getElementsByTagName(KEY_VIDEO);
					for (int j = 0; j < child.getLength(); j++) {
						Element e = (Element) child.item(j);
						String href = parser
								.getValue(e, KEY_HREF);
						try {
							int external;
							int x;
							int y;
							int width;
							int height;
							String thumb;
							String autoPlay;

							external = Integer.parseInt(parser.getValue(
									e, KEY_EXTERNAL));
							x = (int) Double.parseDouble(parser.getValue(
									e, KEY_X));
							y = (int) Double.parseDouble(parser.getValue(
									e, KEY_Y));
							width = (int) Double.parseDouble(parser.getValue(
									e, KEY_WIDTH));
							height = (int) Double.parseDouble(parser.getValue(
									e, KEY_HEIGHT));
							thumb = parser
									.getValue(e, KEY_THUMB);
							autoPlay = parser.getValue(e, KEY_AUTO_PLAY);
							// External value 0 marks a relative path. Non-empty href and thumb
							// values then get the fixed host base prepended, so "clip.mp4" becomes
							// that base followed by "clip.mp4". Any other value leaves both
							// strings as given.
							if (external == 0) {
								if (null != thumb && !thumb.equals("")) {
									thumb = "http://imageshare.example/" + thumb;
								}
								if (null != href && !href.equals("")) {
									href = "http://imageshare.example/" + href;
								}
							}
							// tạo biến link
							Link link = new Link();
							link.setViTri(viTri);
							link.setHref(href);
							link.setExternal(external);
							link.setX(x);
							link.setY(y);
							link.setWidth(width);
							link.setHeight(height);
							link.setType(1);
							link.setThumb(thumb);
							// Only the exact lowercase text "true" turns autoplay on; "TRUE" or
							// "1" turn it off.
							if (autoPlay.equals("true")) {
								link.setAutoPlay(true);
							} else {
								link.setAutoPlay(false);
							}
							links.add(link);
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						} catch (Exception e2) {
							e2.printStackTrace();
						}

					}

					// get audios link
					child = parent.getElementsByTagName(KEY_AUDIO);
					for (int j = 0; j < child.getLength(); j++) {
						Element e = (Element) child.item(j);
						String href = parser
								.getValue(e, KEY_HREF);
						try {
							int external;
							int x;
							int y;
							int width;
							int height;
							String thumb;
							String autoPlay;

							external = Integer.parseInt(parser.getValue(
									e, KEY_EXTERNAL));
							x = (int) Double.parseDouble(parser.getValue(
									e, KEY_X));
							y = (int) Double.parseDouble(parser.getValue(
									e, KEY_Y));
							width = (int) Double.parseDouble(parser.getValue(
									e, KEY_WIDTH));
							height = (int) Double.parseDouble(parser.getValue(
									e, KEY_HEIGHT));
							thumb = parser
									.getValue(e, KEY_THUMB);
							autoPlay = parser.getValue(e, KEY_AUTO_PLAY);
							if (external == 0) {
								if (null != thumb && !thumb.equals("")) {
									thumb = "http://imageshare.example/" + thumb;
								}
								if (null != href && !href.equals("")) {
									href = "http://imageshare.example/" + href;
								}
							}
							// tạo biến link
							Link link = new Link();
							link.setViTri(viTri);
							link.setHref(href);
							link.setExternal(external);
							link.setX(x);
							link.setY(y);
							link.setWidth(width);
							link.setHeight(height);
							link.setType(2);
							link.setThumb(thumb);
							if (autoPlay.equals("true")) {
								link.setAutoPlay(true);
							} else {
								link.setAutoPlay(false);
							}

							links.add(link);
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					// A second Page with the same Number replaces the earlier page's list instead
					// of merging with it.
					list.put(viTri, links);
				}
			}
		}
		// The returned map is the shared static field, not a copy, so the next call to either
		// loader clears it under the caller.
		return list;
	}
	
	/**
	 * lay ve danh sach links offline tu duong dan path
	 * @param path
	 * @return
	 */
	public static HashMap<Integer, ArrayList<Link>> getAllLinksOffline(String path)
	{
		XMLParser parser = new XMLParser();
		// Reads a file such as one saved by writeXmlFile, so saving once and then loading from the
		// same path gives an offline copy of the online data.
		String xml = readFileXml(path);
		// Cleared before the parse, as in the online loader, so a failed read returns an empty map
		// and not the previous document's pages.
		list.clear();
		// A missing or unreadable file gives "", and the shared map is returned empty.
		if (!xml.equals("")) {
			Document doc = parser.getDomElement(xml); // getting DOM
														// element
			// looping through all page nodes <Page>

			NodeList nl = doc.getElementsByTagName(KEY_PAGE);
			// Unlike the online loader, this loop has no null check on the node list before
			// iterating over it.
			for (int i = 0; i < nl.getLength(); i++) {
				Element parent = (Element) nl.item(i);
				// The same 1-based to 0-based shift: Number="1" gives key 0. A bad Number throws
				// out of the method here as well.
				int viTri = Integer.parseInt(parent.getAttribute(
						KEY_NUMBER)) - 1;
				ArrayList<Link> links = new ArrayList<Link>();
				NodeList child = parent.getElementsByTagName(KEY_LINK);

				for (int j = 0; j < child.getLength(); j++) {
					Element e = (Element) child.item(j);
					String href = parser
							.getValue(e, KEY_HREF);
					try {
						int external;
						int x;
						int y;
						int width;
						int height;

						external = Integer.parseInt(parser.getValue(
								e, KEY_EXTERNAL));
						// Decimal coordinates are truncated by the cast, exactly as in the online
						// loader.
						x = (int) Double.parseDouble(parser.getValue(
								e, KEY_X));
						y = (int) Double.parseDouble(parser.getValue(
								e, KEY_Y));
						width = (int) Double.parseDouble(parser.getValue(
								e, KEY_WIDTH));
						height = (int) Double.parseDouble(parser.getValue(
								e, KEY_HEIGHT));

						// tạo biến link
						Link link = new Link();
						link.setViTri(viTri);
						link.setHref(href);
						link.setExternal(external);
						link.setX(x);
						link.setY(y);
						link.setWidth(width);
						link.setHeight(height);
						link.setType(0);

						links.add(link);
					} catch (NumberFormatException er) {
						er.printStackTrace();
					} catch (Exception er) {
						er.printStackTrace();
					}

				}
				// get videos link

				child = parent.getElementsByTagName(KEY_VIDEO);
				for (int j = 0; j < child.getLength(); j++) {
					Element e = (Element) child.item(j);
					String href = parser
							.getValue(e, KEY_HREF);
					try {
						int external;
						int x;
						int y;
						int width;
						int height;
						String thumb;
						String autoPlay;

						external = Integer.parseInt(parser.getValue(
								e, KEY_EXTERNAL));
						x = (int) Double.parseDouble(parser.getValue(
								e, KEY_X));
						y = (int) Double.parseDouble(parser.getValue(
								e, KEY_Y));
						width = (int) Double.parseDouble(parser.getValue(
								e, KEY_WIDTH));
						height = (int) Double.parseDouble(parser.getValue(
								e, KEY_HEIGHT));
						thumb = parser
								.getValue(e, KEY_THUMB);
						autoPlay = parser.getValue(e, KEY_AUTO_PLAY);
						// Local files get the same host prefix for relative paths, so even an
						// offline load points media at the remote host when External is 0.
						if (external == 0) {
							if (null != thumb && !thumb.equals("")) {
								thumb = "http://imageshare.example/" + thumb;
							}
							if (null != href && !href.equals("")) {
								href = "http://imageshare.example/" + href;
							}
						}
						// tạo biến link
						Link link = new Link();
						link.setViTri(viTri);
						link.setHref(href);
						link.setExternal(external);
						link.setX(x);
						link.setY(y);
						link.setWidth(width);
						link.setHeight(height);
						link.setType(1);
						link.setThumb(thumb);
						// Only the exact text "true" enables autoplay; any other value stores
						// false.
						if (autoPlay.equals("true")) {
							link.setAutoPlay(true);
						} else {
							link.setAutoPlay(false);
						}
						links.add(link);
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}

				}

				// get audios link
				child = parent.getElementsByTagName(KEY_AUDIO);
				for (int j = 0; j < child.getLength(); j++) {
					Element e = (Element) child.item(j);
					String href = parser
							.getValue(e, KEY_HREF);
					try {
						int external;
						int x;
						int y;
						int width;
						int height;
						String thumb;
						String autoPlay;

						external = Integer.parseInt(parser.getValue(
								e, KEY_EXTERNAL));
						x = (int) Double.parseDouble(parser.getValue(
								e, KEY_X));
						y = (int) Double.parseDouble(parser.getValue(
								e, KEY_Y));
						width = (int) Double.parseDouble(parser.getValue(
								e, KEY_WIDTH));
						height = (int) Double.parseDouble(parser.getValue(
								e, KEY_HEIGHT));
						thumb = parser
								.getValue(e, KEY_THUMB);
						autoPlay = parser.getValue(e, KEY_AUTO_PLAY);
						// Same prefixing rule for audio regions: only an External value of 0 with
						// a non-empty value changes href or thumb.
						if (external == 0) {
							if (null != thumb && !thumb.equals("")) {
								thumb = "http://imageshare.example/" + thumb;
							}
							if (null != href && !href.equals("")) {
								href = "http://imageshare.example/" + href;
							}
						}
						// tạo biến link
						Link link = new Link();
						link.setViTri(viTri);
						link.setHref(href);
						link.setExternal(external);
						link.setX(x);
						link.setY(y);
						link.setWidth(width);
						link.setHeight(height);
						link.setType(2);
						link.setThumb(thumb);
						if (autoPlay.equals("true")) {
							link.setAutoPlay(true);
						} else {
							link.setAutoPlay(false);
						}

						links.add(link);
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				// A duplicate page number overwrites the earlier page's list here too.
				list.put(viTri, links);
			}
		}
		return list;
	}
}
