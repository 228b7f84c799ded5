package com.nearme.gamecenter.open.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nearme.gamecenter.open.R;

@RunWith(RobolectricTestRunner.class)
public class GetResourceTest {

	@Test
	public void findsTheResourcesOfTheGamePackageByName() {
		Context context = RuntimeEnvironment.getApplication();
		GetResource.PLUGIN_PACKAGE_NAME = context.getPackageName();

		View adView = LayoutInflater.from(context).inflate(GetResource.getLayoutResource("nmgc_adview"), null);
		assertNotNull(adView.findViewById(GetResource.getIdResource("nmgc_ad_x")));
		assertEquals(R.style.Theme_Dialog_Custom_SwitchAccount,
				GetResource.getStyleResource("Theme_Dialog_Custom_SwitchAccount"));
		assertEquals(0, GetResource.getStringResource("no_such_string"));
	}
}
