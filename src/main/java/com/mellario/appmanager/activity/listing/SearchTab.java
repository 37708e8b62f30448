/*
 * Search page with a drop-down of past terms. setupContent inflates the list layout, sets the
 * title and calls showData(null). showData inflates the search layout, loads past terms from the
 * "history" preference as a comma-separated string, and wires the input, clear, search and back
 * views. A search hides the keyboard, stores a new term once and sets DownloadTask.searchKeyword.
 * It then places a new AppListTab's content inside the back view.
 */
package com.mellario.appmanager.activity.listing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellario.appmanager.AppManagerApplication;
import com.mellario.appmanager.R;
import com.mellario.appmanager.activity.BaseActivity;
import com.mellario.appmanager.model.DownloadTask;
import com.mellario.session.Constants;

import java.util.Arrays;

/**
 * Search page with a drop-down of earlier search terms.
 * 
 */
public final class SearchTab extends HeaderPage implements View.OnClickListener{
	
	InputMethodManager inputMethodManager;
	AutoCompleteTextView searchInput;
	ImageView clearButton;

	public SearchTab(BaseActivity activity) {
		super(activity);
	}
	
	@Override
	protected void setupContent(ViewGroup container) {
		inflater.inflate(R.layout.apps_list_view, container);
		setTitle("搜应用").hideDownloadButton().hideAppName();
		showData(null);
	}
	
	@Override
	protected void showData(Object data) {
		super.showData(data);
		ViewGroup searchLayout = (ViewGroup) inflater.inflate(R.layout.activity_search, null);
		contentLayout.addView(searchLayout);
		searchInput = (AutoCompleteTextView) contentLayout.findViewById(R.id.autoCompleteTextView1);	
		clearButton = (ImageView) contentLayout.findViewById(R.id.button_search_clear);
		clearButton.setOnClickListener(this);
		// Terms are stored each with a trailing comma, as in "apps,maps,"; String.split drops
		// trailing empty strings, so that yields two items.
		String history = PreferenceManager.getDefaultSharedPreferences(AppManagerApplication.instance).getString("history", "");
		String[] historyItems=history.split(",");
		historyAdapter = new ArrayAdapter<String>(activity, R.layout.down, historyItems);
		searchInput.setAdapter(historyAdapter);
		searchInput.setDropDownWidth(Constants.dropDownWidth);
		searchInput.setDropDownVerticalOffset(0);
		searchInput.setDropDownAnchor(R.id.activity_search_top);
		// The drop-down appears from the first typed character.
		searchInput.setThreshold(1);
		searchInput.setOnFocusChangeListener(new DropdownFocusListener(this));
		searchInput.addTextChangedListener(new SearchTextWatcher(this));
		
		
		ImageView btnSearch=(ImageView) contentLayout.findViewById(R.id.button_search);
		btnSearch.setOnClickListener(this);
		
		View btnBack=contentLayout.findViewById(R.id.activity_search_back);
		btnBack.setOnClickListener(this);
	}
	
	private ArrayAdapter<String> historyAdapter;
	
	/**
	 * The input method service is fetched once and reused; nothing is hidden when no view has
	 * focus.
	 */
	private void hideKeyboard(){
		if (inputMethodManager==null) {
			inputMethodManager =(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		View focus = activity.getCurrentFocus();
		if (focus!=null) {
			if (inputMethodManager.isActive()){
				inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.icon:{
			if(activity!=null){
				activity.finish();
			}
		}
			break;
		case R.id.button_search:{
			hideKeyboard();
			String searchText = searchInput.getText().toString().trim();
			// Blank or whitespace-only input does nothing beyond hiding the keyboard.
			if (!TextUtils.isEmpty(searchText)) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppManagerApplication.instance);
				String old = settings.getString("history", "");
				DownloadTask.searchKeyword=searchText;
				// A term is stored once: it is compared with each stored entry.
				if (!Arrays.asList(old.split(",")).contains(searchText)) {
					// For example, old "apps," and term "maps" store "apps,maps,"; the new term
					// also goes into the live drop-down.
					String newStr=old+searchText+",";
					historyAdapter.add(searchText);
					historyAdapter.notifyDataSetChanged();
					settings.edit().putString("history", newStr).commit();
				}
				// The input is cleared after the search so the next search starts empty.
				searchInput.setText("");
				// Each search builds a new AppListTab for the term; its content replaces
				// everything inside the activity_search_back layout and fills it.
				AppListTab tab=new AppListTab(activity,searchText);
				ViewGroup searchLayout = (ViewGroup) tab.createTabContent(null);
				LinearLayout linearLayout = (LinearLayout) contentLayout.findViewById(R.id.activity_search_back);
				linearLayout.removeAllViews();
				linearLayout.addView(searchLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
			break;
		case R.id.button_search_clear:{
			// Clearing the input also hides the clear button itself.
			searchInput.setText("");
			view.setVisibility(View.GONE);
		}
			break;
		}
	}
}
