/*
 * Shows the package-management screen: a grid of residents with pending packages, plus buttons
 * that swap other fragments into the main container. onCreateView reads the building id and
 * permission flags from shared preferences and sets which buttons are visible. When a network is
 * up and the activity reports a connection, it starts a GetPackageResidentList task. That task
 * posts the stored id to "package/getGrid" off the main thread and hands the JSON, or a synthetic
 * error object, to loadPackageAdapter on the main thread. onPause cancels a task that is still
 * pending or running, so a late result is not drawn into a paused screen.
 */
package com.garlato.dashlite.fragments;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.adapter.PackageMgmtAdapter;
import com.garlato.dashlite.models.PackageMgmt;
import com.garlato.dashlite.util.HttpConUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageMgmtFragment extends Fragment {
	public View rootview;
	/**
	 * Building id read from the "bid" preference and sent as "mid" by the background task; it is
	 * "NULL" when the preference is absent.
	 */
	private String mid;

	/**
	 * Current list-loading task: rebuilt when absent or finished, and set to null by onPause when
	 * it is cancelled.
	 */
	private GetPackageResidentList packageListFecthWorker;
	private SweetAlertDialog swal;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		rootview = inflater.inflate(R.layout.packagemgmt_activity,container,false);
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		mid= sharedPreferences.getString("bid", "NULL");
		// Each feature flag below is on only for the exact string "1"; a missing key yields
		// "NULL", which hides the button.
		String pkgEntry = sharedPreferences.getString("pkgEntry", "NULL");
		String signoutPkgs = sharedPreferences.getString("signoutPkgs", "NULL");

		ImageButton  packagemgmt_home=  rootview.findViewById(R.id.pkgmgmt_home);
		ImageButton  pkgmgmt_rpe=  rootview.findViewById(R.id.pkgmgmt_rpe);
		ImageButton  pkgmgmt_grid=  rootview.findViewById(R.id.pkgmgmt_grid);
		ImageButton pkgmgmt_settings=rootview.findViewById(R.id.pkgmgmt_settings_main);
		ImageButton packagemgmt_webportal=  rootview.findViewById(R.id.webportal_btn_view);
		ImageButton packagemgmt_profileportal=  rootview.findViewById(R.id.profile_directory);

		if(pkgEntry.equals("1"))
		{
			pkgmgmt_rpe.setVisibility(View.VISIBLE);
		}
		else
		{
			pkgmgmt_rpe.setVisibility(View.GONE);
		}
		if(signoutPkgs.equals("1"))
		{
			pkgmgmt_grid.setVisibility(View.VISIBLE);
		}
		else
		{
			pkgmgmt_grid.setVisibility(View.GONE);
		}

		pkgmgmt_grid.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Replacing this fragment with a fresh instance rebuilds the view, and so fetches
				// the grid again.
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.mainFragment, PackageMgmtFragment.newInstance(), "PKG_GRID")
						.commit();
			}
		});

		packagemgmt_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.mainFragment, DashboardFragment.newInstance(), "DASH_HOME")
						.commit();
			}
		});
		pkgmgmt_rpe.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.mainFragment, RapidPackageEntryFragment.newInstance(),"RPE_FRG")
						.commit();
			}
		});
		pkgmgmt_settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppMainActivity.showInputDialog(1,getActivity());
			}
		});
		packagemgmt_webportal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.mainFragment, WebPortalFragment.newInstance(),"WEB_FRG")
						.commit();
			}
		});

		String profileVisibility = sharedPreferences.getString("profilePermission", "0");
		// Without the "1" permission no listener is attached and the button is hidden; the default
		// "0" hides it.
		if(profileVisibility.equals("1")) {
			packagemgmt_profileportal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.mainFragment, ProfileListFragment.newInstance(), "PROF_FRG")
							.commit();
				}
			});
		}
		else
			packagemgmt_profileportal.setVisibility(View.GONE);

		packagemgmt_webportal.setVisibility(View.GONE);


		// Both checks must pass: isNetworkAvailable asks the system for a connected active
		// network, and AppMainActivity.isAppConn is a flag held by the activity.
		if(isNetworkAvailable() && AppMainActivity.isAppConn){

			// onPause cancels an unfinished worker and clears it, and a finished one is kept, so a
			// new one is built here in both cases. An AsyncTask can only be executed once.
			if(packageListFecthWorker == null || packageListFecthWorker.getStatus() == AsyncTask.Status.FINISHED)
				packageListFecthWorker = new GetPackageResidentList();
			// Runs on the shared thread pool rather than the default serial executor, so it does
			// not queue behind other AsyncTasks.
			packageListFecthWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			swal = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
			swal.setTitleText("No Network Connection");
			swal.setContentText("Please check that your device and wireless network are active.");
			swal.show();

		}
		return rootview;
	}


	/**
	 * Opens this app's store page through the market: scheme; if no activity handles that intent,
	 * startActivity throws ActivityNotFoundException and the https store page is opened instead.
	 */
	private void updateApplication() {
		final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}
	public static PackageMgmtFragment newInstance() {
		Bundle args = new Bundle();
		PackageMgmtFragment fragment = new PackageMgmtFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only error false with response_code 200 and totalpackages above zero adds rows. Error true
	 * with code 500, which every failure from doInBackground produces, reveals the no-network
	 * frame. Any other combination leaves the screen unchanged, and a missing key makes a getter
	 * throw JSONException, which onPostExecute logs.
	 */
	private void loadPackageAdapter( JSONObject jobj) throws JSONException{

		boolean error = jobj.getBoolean("error");
		// The value is discarded, but getString still throws if the key is absent, so a reply
		// without it is rejected.
		jobj.getString("error_message");
		int responseCode = jobj.getInt("response_code");
		JSONArray packages;

		if(!error) {
			if(responseCode == 200) {
				JSONObject jsonResponse = jobj.getJSONObject("response");
				int totalPackages = jsonResponse.getInt("totalpackages");
				if(totalPackages > 0) {
					packages = jsonResponse.getJSONArray("packages");

					ArrayList<PackageMgmt> packageList = new ArrayList<PackageMgmt>();
					PackageMgmtAdapter pkgMgmtAdapter = new PackageMgmtAdapter(getActivity(),packageList);

					GridView pkgMgmtGrid = rootview.findViewById(R.id.package_view);
					pkgMgmtGrid.setAdapter(pkgMgmtAdapter);
					// Every element must carry the five string fields read below, or the loop
					// stops part way with a JSONException, keeping the rows already added.
					for(int i=0;i<packages.length();i++){
						JSONObject package_obj  = packages.getJSONObject(i);

						String package_unit = package_obj.getString("unitid");
						String package_contactName = package_obj.getString("contactname");
						String package_packagesPending = package_obj.getString("packagesPending");
						String package_residentId = package_obj.getString("residentid");
						String package_cnctID = package_obj.getString("contactid");

						PackageMgmt pm = new PackageMgmt(package_residentId,package_unit,package_cnctID,package_contactName,package_packagesPending);

						pkgMgmtAdapter.add(pm);
					}
				}
			}
		} else{
			if(responseCode == 500 ){
				FrameLayout no_network_frame = rootview.findViewById(R.id.noNetworkpkgmgmt);
				no_network_frame.setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * False when there is no active network at all, so a disconnected device takes the
	 * error-dialog branch.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * WifiManager gives the IPv4 address as an int with the first octet in the lowest byte, so the
	 * bytes are read low to high: 0x0100A8C0 gives 192.168.0.1.
	 */
	public String getIpAddress()
	{
		WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		return String.format("%d.%d.%d.%d",
				(ip & 0xff),
				(ip >> 8 & 0xff),
				(ip >> 16 & 0xff),
				(ip >> 24 & 0xff));
	}

	@Override
	public void onPause(){
		// A finished task is left in place; only a pending or running one is cancelled, with
		// interruption allowed, and cleared so that onCreateView builds a new one.
		if(packageListFecthWorker != null && (packageListFecthWorker.getStatus() == AsyncTask.Status.RUNNING || packageListFecthWorker.getStatus() == AsyncTask.Status.PENDING)){
			packageListFecthWorker.cancel(true);
			packageListFecthWorker = null;
		}
		super.onPause();
	}

	private class GetPackageResidentList extends AsyncTask<JSONObject, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			ContentValues nvps = new ContentValues();
			nvps.put("mid", mid);
			JSONObject jsonResponse = null;
			try {
				jsonResponse = HttpConUtil.HttpConnect(nvps, "package/getGrid");
			} catch (SocketTimeoutException e) {
				jsonResponse = new JSONObject();

				try {
					jsonResponse.put("error", true);
					jsonResponse.put("error_message", "Unable to connect to Network ");
					jsonResponse.put("response_code", 500);
				} catch (JSONException e1) {
					Crashlytics.logException(e);
				}
			} catch (IOException e) {
				jsonResponse = new JSONObject();

				try {
					jsonResponse.put("error", true);
					jsonResponse.put("error_message", "IO Exception " + e.toString());
					jsonResponse.put("response_code", 500);
				} catch (JSONException e1) {
					Crashlytics.logException(e);
				}
			} catch (JSONException e) {
				jsonResponse = new JSONObject();

				try {
					jsonResponse.put("error", true);
					jsonResponse.put("error_message", "JSON Exception : " + e.toString());
					jsonResponse.put("response_code", 500);
				} catch (JSONException e1) {
					Crashlytics.logException(e);
				}
			}

			return jsonResponse;
		}

		@Override
		protected void onPostExecute(JSONObject jobj) {

			try {
				// A result that arrives after onPause cancelled the task is dropped, and any
				// exception from building the grid is logged rather than thrown.
				if(!isCancelled())
					loadPackageAdapter(jobj);
			} catch (Exception e){
				Crashlytics.logException(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// HARDKEYBOARDHIDDEN_NO means a hardware keyboard is now exposed, so the input-method
		// picker opens and a toast asks the user to turn it off.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			// Hard Keyboard
			InputMethodManager  imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showInputMethodPicker();

			Toast.makeText(getActivity(), "Barcode Scanner detected. Please turn OFF Hardware/Physical keyboard to enable softkeyboard to function.", Toast.LENGTH_LONG).show();
		}
	}

}
