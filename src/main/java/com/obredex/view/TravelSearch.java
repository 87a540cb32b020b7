/*
 * Search box with a suggestion list for choosing a travel city. Each edit of the text is mapped by
 * its length onto one method of the registered TravelSearchCallback, and a click on a suggestion
 * is passed on by position. The owner feeds new suggestions through setAdapter and switches
 * between the background layout and the list with showListView and hideListView.
 */
package com.obredex.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.obredex.control.adapters.SuggestionsAdapter;
import com.obredex.model.WeatherModel;
import com.obredex.wtfweather.R;

import org.json.JSONArray;

public class TravelSearch extends LinearLayout implements AdapterView.OnItemClickListener {
	private AQuery aq;
	private EditText searchEdit;
	private TravelSearchCallback callback;
	private ListView listView;
	private SuggestionsAdapter adapter;
	
	TextWatcher textWatcher = new TextWatcher()
	{
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        // Lengths map as follows: 1 to onEditBegin, 0 to onEditCleared, 2 or 3 to
	        // onEditNotMinLimit, and 4 or more to onSearchBegin. Typing "Rome" gives onEditBegin,
	        // then onEditNotMinLimit twice, then onSearchBegin("Rome"), and each further character
	        // starts another search. With no callback registered, edits are ignored.
	        if(s.length() == 1){
	        	if(callback != null) callback.onEditBegin();
	        } else if(s.length() < 1){
	        	if(callback != null) callback.onEditCleared();
	        } else if(s.length() < 4){
	        	if(callback != null) callback.onEditNotMinLimit();
	        }
	        
	        if(s.length() >= 4){
	        	
	        	if(callback != null) callback.onSearchBegin(s.toString());
	        }
	            
	        
	    }
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    @Override
	    public void afterTextChanged(Editable s) {}
	};
	
	
	public interface TravelSearchCallback {
		void onItemClicked(int position);
		void onSearchBegin(String text);
		void onEditBegin();
		void onEditCleared();
		void onEditNotMinLimit();
	}


	public TravelSearch(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		aq = new AQuery(this);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.v_travel_search, this);

		aq.recycle(this);

	    searchEdit =  aq.id(R.id.edit_search).getEditText();
		searchEdit.addTextChangedListener(textWatcher);
		
	    listView = aq.id(R.id.list_search).getListView();
		// The adapter starts with null data; setAdapter later hands it each new JSON array of
		// suggestions.
		adapter = new SuggestionsAdapter(context, null);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);
		
		// The hint shows the saved travel city when there is one, and clearInput restores it the
		// same way.
		String city = WeatherModel.single().getTravelCity();
		if(city != null){
			searchEdit.setHint(city);
		}
	}
	
	public void setSearchHint(){
		searchEdit.setHint("Search");
	}
	
	public void hideBackground(){
		aq.id(R.id.lt_travel).gone();
	}
	
	public SuggestionsAdapter getAdapter(){
		return adapter;
	}

	
	public void registerCallback(TravelSearchCallback callback){
		this.callback = callback;
	}
	
	public void setAdapter(JSONArray array){
		adapter.setNewSuggestions(array);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(callback != null){
			callback.onItemClicked(position);
		}
	}

	/**
	 * The two layouts are toggled together so the background and the suggestion list are not shown
	 * at once; hideBackground hides only the background.
	 */
	public void showListView(){
		aq.id(R.id.lt_travel).gone();
		aq.id(R.id.lt_search_suggs).visible();
	}
	
	public void hideListView(){
		aq.id(R.id.lt_travel).visible();
		aq.id(R.id.lt_search_suggs).gone();
	}
	
	/**
	 * Clears search EditText input.
	 */
	public void clearInput() {
		// setText fires the text watcher with an empty text, so a registered callback also gets
		// onEditCleared.
		searchEdit.setText("");
		
		String city = WeatherModel.single().getTravelCity();
		if(city != null){
			searchEdit.setHint(city);
		}
	}
	
}
