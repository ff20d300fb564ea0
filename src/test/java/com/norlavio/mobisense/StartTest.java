/*
 * Checks under Robolectric that the application from the manifest is the running one and has
 * started the sensing API. It also checks that IndiceActivity, with no pods, shows an empty pod
 * list and the empty-list toast.
 */
package com.norlavio.mobisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.norlavio.senscore.SenseApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsMainScreenWithEmptyListMessage() {
		// The application from the manifest has run its onCreate, which starts the sensing API.
		assertSame(SensApplication.getInstance(), RuntimeEnvironment.getApplication());
		assertTrue(SenseApi.instance() != null);

		// setup runs the full create, start and resume sequence, so the toast shown during startup
		// is already recorded.
		IndiceActivity activity = Robolectric.buildActivity(IndiceActivity.class).setup().get();

		ViewGroup list = (ViewGroup) activity.findViewById(R.id.listView_indice_pod_list);
		assertEquals(0, list.getChildCount());
		assertEquals("Pod list is empty Please select a SensPod (+)", ShadowToast.getTextOfLatestToast());
	}
}
