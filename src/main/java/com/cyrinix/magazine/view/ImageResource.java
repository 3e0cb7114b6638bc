package com.cyrinix.magazine.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyrinix.magazine.util.Application;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The magazine's pages, read from the assets: pages.txt holds one line a page (image|audio|link),
 * search.txt one line a page (title|text). An image given as an absolute path is read from the
 * SD card.
 */
public class ImageResource {
	private static ImageResource	__instance = null;
	private ArrayList<String[]>		__pages = new ArrayList<String[]>();
	private ArrayList<String[]>		__texts = null;
	private Bitmap[]				__thumbnails = new Bitmap[0];

	public static ImageResource Instance() {
		if (__instance == null) {
			__instance = new ImageResource();
			try {
				__instance.load(__instance.open("pages.txt"));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return __instance;
	}

	void load(InputStream list) throws IOException {
		__pages = readLines(list, 3);
		__thumbnails = new Bitmap[__pages.size()];
	}

	/**
	 * This builds every thumbnail, so the strip and the pages are ready to show.
	 */
	public void init() {
		for (int i = 0; i < imageCount(); i++) {
			getThumbnail(i);
		}
	}

	public int imageCount() {
		return __pages.size();
	}

	public boolean needSDCard() {
		for (String[] page : __pages) {
			if (onSDCard(page[0])) {
				return true;
			}
		}
		return false;
	}

	public boolean isEffective(int index) {
		return index >= 0 && index < imageCount();
	}

	public String getAudioName(int index) {
		return __pages.get(index)[1];
	}

	public String getLink(int index) {
		return __pages.get(index)[2];
	}

	/**
	 * This returns null when the page's image cannot be read, e.g. without an SD card.
	 */
	public Bitmap getPage(int index) {
		try {
			InputStream in = open(__pages.get(index)[0]);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		}
		catch (IOException e) {
			return null;
		}
	}

	public Bitmap getThumbnail(int index) {
		if (__thumbnails[index] == null) {
			Bitmap page = getPage(index);
			if (page != null) {
				__thumbnails[index] = Bitmap.createScaledBitmap(page, 60, 80, true);
				page.recycle();
			}
		}
		return __thumbnails[index];
	}

	public void loadSearchText() {
		try {
			__texts = readLines(open("search.txt"), 2);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean hasLoadSearch() {
		return __texts != null;
	}

	/**
	 * A page is found when its title or text holds every typed word, in any case. Each row
	 * carries the zero-based page as "search_page".
	 */
	public ArrayList<HashMap> searchFromPages(String text) {
		ArrayList<HashMap> results = new ArrayList<HashMap>();
		String[] words = text.trim().toLowerCase().split("\\s+");
		for (int i = 0; i < __texts.size(); i++) {
			String[] page = __texts.get(i);
			String sPage = (page[0] + " " + page[1]).toLowerCase();
			boolean bFound = true;
			for (String sWord : words) {
				bFound = bFound && sPage.contains(sWord);
			}
			if (bFound) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("search_page", Integer.toString(i));
				row.put("search_title", page[0]);
				row.put("search_text", page[1]);
				results.add(row);
			}
		}
		return results;
	}

	private static boolean onSDCard(String name) {
		return name.startsWith("/");
	}

	private InputStream open(String name) throws IOException {
		if (onSDCard(name)) {
			return new FileInputStream(name);
		}
		return Application.context.getAssets().open(name);
	}

	private ArrayList<String[]> readLines(InputStream in, int fields) throws IOException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String sLine;
		while ((sLine = reader.readLine()) != null) {
			if (!sLine.trim().equals("")) {
				rows.add(sLine.split("\\|", fields));
			}
		}
		reader.close();
		return rows;
	}
}
