package com.quararex.youni.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.exception.WOAStateException;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.login.LoginActivity;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.utils.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * RegistActivity as the contacts tab's wine row opens it on a phone without a number: only once the
 * code request has made the Woa registration, which loads assets/license.key. The project ships
 * none, so the route stops at the licence and the row opens the login screen instead.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

	@Test
	public void wineRowWithoutANumberStopsAtTheLicenceAndOpensTheLogin() {
		Application app = RuntimeEnvironment.getApplication();
		AccountUtils.clearAccount(app, false);
		// the number the login screen stores before it asks for the code
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("countrycode", "86")
				.putString("phone_number", "13800007788").commit();
		try {
			RegisterManager.getInstance().requestSmsFromPrefs();
			fail("code requested without the licence");
		} catch (WOAStateException e) {
			// no Woa registration: RegistActivity is not needed
		}
		assertFalse(RegistActivity.needsRegiste(app));

		app.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		ActivityController<YouniActivity> tab = Robolectric.buildActivity(YouniActivity.class,
				new Intent(app, YouniActivity.class).putExtra("param_youni_index", 1)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearNextStartedActivities();
		ListView list = (ListView) tab.get().findViewById(R.id.contact_listview);
		ListAdapter rows = list.getAdapter();
		View wine = null;
		int position = 0;
		for (int i = 0; i < rows.getCount() && wine == null; i++) {
			View row = rows.getView(i, null, list);
			if (row != null && Integer.valueOf(2).equals(row.getTag())) {
				wine = row;
				position = i;
			}
		}
		assertNotNull("the wine row is listed", wine);
		list.performItemClick(wine, position, 0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		tab.pause().stop().destroy();
	}

	@Test
	public void aCountryPickedFromTheListLetsTheLoginUseTheNumber() {
		Application app = RuntimeEnvironment.getApplication();
		// a single-SIM phone on a network in a country the list leaves out (Andorra, +376)
		AppContext.putPreference("disable_phone_width_dual_sim", "true");
		ReflectionHelpers.setStaticField(DualSimManager.class, "instance", null);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("AD");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent(app, LoginActivity.class).putExtra("international", true)).setup().get();
		login.findViewById(R.id.init_view_country_code).performClick();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("code", "852").putExtra("name", "Hong Kong"));
		((EditText) login.findViewById(R.id.init_view_phone_number)).setText("91234567");
		((CheckBox) login.findViewById(R.id.check)).setChecked(true);
		try {
			login.findViewById(R.id.btn_start).performClick();
		} catch (WOAStateException e) {
			// the code request stops at the licence, as above
		}
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("91234567", PreferenceManager.getDefaultSharedPreferences(app).getString("phone_number", null));
		AppContext.removePreference("disable_phone_width_dual_sim");
		ReflectionHelpers.setStaticField(DualSimManager.class, "instance", null);
	}
}
