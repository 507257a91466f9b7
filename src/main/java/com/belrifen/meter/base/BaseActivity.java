/*
 * Common base for the app's screens. Before any view is built, it reads the saved language index,
 * stores it in Config.flaglanguageItem and switches the resources' locale to match, so every
 * layout and string loads in that language. Subclasses supply the four build steps and act as
 * their own click listener. The helpers open and close screens with matching transition
 * animations.
 */
package com.belrifen.meter.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrifen.meter.actions.Config;
import com.belrifen.meter.utils.SharedPreferencesUtil;
import com.belrifen.meter.utils.StaticUtil;

import java.util.Locale;

/**
 * Base of every screen: applies the saved language, then builds the screen in the order
 * getLayout, initViews, initEvents, inits.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
	/** Locale of each entry of languageArray, by the same index. */
	private static final String[] LANGUAGES = { "en", "zh" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 0 is used when nothing is saved, and a stored index outside LANGUAGES would throw on the
		// next line.
		Config.flaglanguageItem = (Integer) SharedPreferencesUtil.getData(this, "language", 0);
		Configuration config = getResources().getConfiguration();
		config.locale = new Locale(LANGUAGES[Config.flaglanguageItem]);
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		// Views must be found before listeners are attached, and inits relies on both being ready.
		getLayout();
		initViews();
		initEvents();
		inits();
	}

	protected abstract void getLayout();

	protected abstract void initViews();

	protected abstract void initEvents();

	protected abstract void inits();

	/** Loads the stored price, "0.55" until one is saved. */
	protected void initperElectricityPrice() {
		Config.perElectricityPrice = (String) SharedPreferencesUtil.getData(this, "price_for_electricity", "0.55");
	}

	protected void defaultFinish() {
		finish();
		// overridePendingTransition has to follow finish or startActivity to apply to that
		// transition.
		StaticUtil.exitAnimation(this);
	}

	protected void startActivity(Class<?> cls) {
		startActivity(new Intent(this, cls));
		StaticUtil.enterAnimation(this);
	}

	protected void startActivity(String action, String uri) {
		startActivity(new Intent(action, Uri.parse(uri)));
	}
}
