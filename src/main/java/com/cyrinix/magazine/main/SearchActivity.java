/*
 * Shows a search screen over the magazine's pages. Each time it resumes, it restores the last
 * saved query, runs it and lists the matching pages with a title and a text line per row. The
 * search button saves the typed query to MagazineConfig before searching, so the next resume shows
 * it again. getSearchResult fills the list and a parallel array of page numbers in the same order.
 * Tapping a row returns that row's page number to the calling activity, while cancel just closes.
 */
package com.cyrinix.magazine.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.MagazineConfig;
import com.cyrinix.magazine.view.ImageResource;
import com.iinmobi.adsdklib.AdSdk;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchActivity extends Activity {
	EditText __txtSearch = null;
	ImageView __btnSearch = null;
	ImageView __btnCancel = null;
	ListView __resultContent = null;
	/**
	 * Page numbers of the current results, indexed like the list rows. It is null until the first
	 * non-blank search runs.
	 */
	int[] __searchPages = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		AdSdk.initSdk(this);
        Application.setFullScreen(this);
		setContentView(com.cyan.adultimages.vpussy.R.layout.search);
		
		__txtSearch = (EditText)findViewById(com.cyan.adultimages.vpussy.R.id.text_search);
		
		__btnSearch = (ImageView)findViewById(com.cyan.adultimages.vpussy.R.id.btn_search);
		__btnSearch.setOnClickListener(__doSearch);
		
		__btnCancel = (ImageView)findViewById(com.cyan.adultimages.vpussy.R.id.btn_cancel_search);
		__btnCancel.setOnClickListener(__cancelSearch);
		
		__resultContent = (ListView)findViewById(com.cyan.adultimages.vpussy.R.id.result_content);
		__resultContent.setOnItemClickListener(__resultClick);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Run after layout so that the button widths are known
		__btnSearch.post(new Runnable() {
			@Override
			public void run() {
				onShow();
			}
		});
	}

	public void onShow() {
		resizeSearchText();
		String sSearchText = MagazineConfig.getSearchText();
		__txtSearch.setText(sSearchText);
		// Runs the search for the restored text, so coming back to this screen shows the last
		// results again.
		getSearchResult();
	}
	
	/**
	 * Resize the SearchText
	 */
	private void resizeSearchText(){
		//Calculate the width of the search text
		int iSearchWidth = __btnSearch.getWidth();
		int iCancelWidth = __btnCancel.getWidth();
		// Gives the text field the screen width minus both button widths and a fixed margin of 25.
		// For example, a 480 wide screen with buttons 60 and 55 wide gives 340. The widths read
		// zero before layout, which is why onResume posts this.
		int iTextWidth = Application.getScreenWidth(this) - iSearchWidth - iCancelWidth - 25;
		
		ViewGroup.LayoutParams lp = __txtSearch.getLayoutParams();
		lp.width = iTextWidth;
		__txtSearch.setLayoutParams(lp);
	}
	
	private View.OnClickListener __doSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String sSearchText = __txtSearch.getText().toString();
			MagazineConfig.setSearchText(sSearchText);
			getSearchResult();
		}
	};
	
	private View.OnClickListener __cancelSearch = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes without calling setResult, so the caller gets the default canceled result.
			finish();
		}
	};
	
	private void getSearchResult(){
		String sSearchText = __txtSearch.getText().toString();
		// A blank or whitespace-only query leaves both the list and __searchPages unchanged.
		if (!sSearchText.trim().equals("")){
			ArrayList<HashMap> searchResults=ImageResource.Instance().searchFromPages(sSearchText);
			refreshSearchResult(searchResults);
			int iCount = searchResults.size();
			__searchPages = new int[iCount];
			String sPage = null;
			for (int i=0;i<iCount;i++){
				// Each result map must hold a "search_page" value whose string form is a whole
				// number, or parseInt throws NumberFormatException.
				sPage = searchResults.get(i).get("search_page").toString();
				__searchPages[i] = Integer.parseInt(sPage);
			}
		}
	}
	
	public void refreshSearchResult(ArrayList<HashMap> results){
		// Each row binds the "search_title" and "search_text" entries of one result map to the
		// item's title and text views.
		SimpleAdapter listAdapter = new SimpleAdapter(this, (ArrayList) results, com.cyan.adultimages.vpussy.R.layout.search_item, new String[]{"search_title", "search_text"}, new int[]{com.cyan.adultimages.vpussy.R.id.item_title, com.cyan.adultimages.vpussy.R.id.item_text});
		__resultContent.setAdapter(listAdapter);
	}
	
	private ListView.OnItemClickListener __resultClick = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Bundle bundle = new Bundle();
			// The position indexes __searchPages directly, since the array and the adapter rows
			// come from the same list in the same order. The page goes back as a decimal string
			// under "search_selected_page".
			bundle.putString("search_selected_page", Integer.toString(__searchPages[position]));
			Intent it = new Intent();
			it.putExtras(bundle);
			setResult(RESULT_OK, it);
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdSdk.dismissFloat(this);
	}
}
