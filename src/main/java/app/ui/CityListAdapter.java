/*
 * Binds City items to list rows, each showing the city name, a country name looked up from its
 * code, and a background tinted by the city's state. getView reuses a recycled row or inflates a
 * new one, then calls the overridden getItem. That override swaps the adapter's stored City for
 * the matching entry in the app-wide cities repository, so the name and state shown come from the
 * repository, not from the list passed in. A city missing from the repository has its state reset
 * to 0 and is drawn on white.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.minonor.visited.R;
import com.minonor.visited.users.AppController;
import com.minonor.visited.users.CitiesList;

import java.util.List;

import lookup.CountryNameResolver;

import model.City;
import model.CityFlags;

public class CityListAdapter extends ArrayAdapter<City>
{
	Context context;
	CountryNameResolver countryNames;

	public CityListAdapter(Context context, int idTxVwResource, List<City> cityList) {
		super(context, idTxVwResource, cityList);
		this.context = context;
		countryNames = new CountryNameResolver(context);
	}

	/**
	 * Get the visited city list item to provide the visualization of this item
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; inflation happens only when none is given, with
		// attachToRoot false because the list attaches the row itself.
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.list_cities, parent, false);
		}

		// This is the overridden getItem, so the object may be the repository's City rather than
		// the list element.
		City cityItem = getItem(position);
		TextView etCiudad = view.findViewById(R.id.txtCiudad);
		TextView etPais = view.findViewById(R.id.txtPais);
		LinearLayout llCity = view.findViewById(R.id.llCity);

		PreferenceManager.getDefaultSharedPreferences(context);
		// Cities without flags get a plain white background
		if (cityItem.state == 0) {
			llCity.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
		} else {
			// Any nonzero state is mapped to its flag colour, then made darker and translucent by
			// dimColor.
			llCity.setBackgroundColor(dimColor(CityFlags.getColor(context, cityItem.state)));
		}

		etCiudad.setText(cityItem.name);
		etPais.setText(countryNames.getCountryName(cityItem.countryCode));

		return view;
	}

	@Override
	public City getItem(int index) {
		City cityItem = super.getItem(index);
		if (cityItem == null) {
			return null;
		}
		try {
			var cities = AppController.getInstance(context).citiesRepository.getCities();
			return cities.getCity(cityItem);
		} catch (CitiesList.CityNotFoundException e) {
			// This changes the list's own City object, so later calls see state 0 too.
			cityItem.state = 0;
			return cityItem;
		}
	}

	/**
	 * Scales each channel by 0.85 and sets alpha to 120 of 255, so colour (200, 100, 50) becomes
	 * (170, 85, 43) after Math.round.
	 */
	private int dimColor(int color) {
		final double CONTRAST_FACTOR = 0.85;
		return Color.argb(120,
						 (int) Math.round(Color.red(color) * CONTRAST_FACTOR),
						 (int) Math.round(Color.green(color) * CONTRAST_FACTOR),
						 (int) Math.round(Color.blue(color) * CONTRAST_FACTOR));
	}
}
