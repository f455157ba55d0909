/*
 * Shows the resident directory for the property stored in preferences and filters it as the user
 * types. Keystrokes are debounced through a Timer: each change cancels the pending task, and a new
 * task runs 200 ms later. That task stores the search term and starts a GetResidentList task.
 * GetResidentList calls getProfileData on a background thread, which posts mid, aid and the term
 * to the server and turns connection failures into error JSON. It then hands the reply to
 * loadResidentList on the main thread. The bottom bar buttons replace this fragment in the main
 * container with other screens.
 */
package com.garlato.dashlite.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.garlato.dashlite.R;
import com.garlato.dashlite.activity.AppMainActivity;
import com.garlato.dashlite.adapter.ProfileListAdapter;
import com.garlato.dashlite.models.ProfileList;
import com.garlato.dashlite.util.HttpConUtil;
import com.garlato.dashlite.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Resident Directory Fragment
public class ProfileListFragment extends Fragment {
    private View rootview;
    /**
     * Both ids are read from preferences in onCreateView and sent with every search; "NULL" is the
     * default when a key is missing.
     */
    private String mid;
    private String aid;
    private SweetAlertDialog swal;
    public GetResidentList getResidents;
    private ListView residentListView;
    /**
     * Written by the timer thread just before a task starts and read in getProfileData, so each
     * request carries the term that stood when the delay ran out. It starts empty for the first
     * load in onCreateView.
     */
    private String searchKeyTerm = "";
    /**
     * Replaced on every text change. A cancelled Timer cannot schedule again, which is why
     * afterTextChanged creates a new one.
     */
    private Timer timer = new Timer();
    /**
     * Debounce delay in milliseconds between the last keystroke and the request.
     */
    private final long tdelay = 200;

    public ProfileListFragment() {

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.profile_list, container, false);
        SharedPreferences settings = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        mid = settings.getString("bid", "NULL");
        aid = settings.getString("aid", "NULL");
        String pkgEntry = settings.getString("pkgEntry", "NULL");
        String signedPkg = settings.getString("signoutPkgs", "NULL");
        String propertyName = settings.getString("bname", "NULL");
        ImageButton homeView = rootview.findViewById(R.id.pkgmgmt_home);
        ImageButton rapidpkgEntry = rootview.findViewById(R.id.pkgmgmt_rpe);
        ImageButton pkgMgmtGrid = rootview.findViewById(R.id.pkgmgmt_grid);
        ImageButton settingsMain = rootview.findViewById(R.id.pkgmgmt_settings_main);
        ImageButton webPortalBtn = rootview.findViewById(R.id.webportal_btn_view);
        ImageButton profileDirectory = rootview.findViewById(R.id.profile_directory);
        // Each entry button shows only when its flag is "1"; a missing key reads as "NULL" and
        // hides it.
        if (pkgEntry.equals("1")) {
            rapidpkgEntry.setVisibility(View.VISIBLE);
        } else {
            rapidpkgEntry.setVisibility(View.GONE);
        }
        if (signedPkg.equals("1")) {
            pkgMgmtGrid.setVisibility(View.VISIBLE);
        } else {
            pkgMgmtGrid.setVisibility(View.GONE);
        }
        pkgMgmtGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileListFragment.this.getActivity().getSupportFragmentManager()
                        .beginTransaction().replace(R.id.mainFragment, PackageMgmtFragment.newInstance(), "PKG_GRID").commit();
            }
        });
        homeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileListFragment.this.getActivity().getSupportFragmentManager()
                        .beginTransaction().replace(R.id.mainFragment, DashboardFragment.newInstance(), "DASH_HOME").commit();
            }
        });
        rapidpkgEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileListFragment.this.getActivity().getSupportFragmentManager()
                        .beginTransaction().replace(R.id.mainFragment, RapidPackageEntryFragment.newInstance(), "RPE_FRG").commit();
            }
        });
        webPortalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileListFragment.this.getActivity().getSupportFragmentManager()
                        .beginTransaction().replace(R.id.mainFragment, WebPortalFragment.newInstance(), "WEB_FRG").commit();
            }
        });
        settingsMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMainActivity.showInputDialog(1, ProfileListFragment.this.getActivity());
            }
        });
        // Replacing this screen with a fresh instance reloads the directory and empties the search
        // box.
        profileDirectory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileListFragment.this.getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainFragment, ProfileListFragment.newInstance(), "PROF_FRG").commit();
            }
        });

        TextView directoryTitle = rootview.findViewById(R.id.directory_title);
        directoryTitle.setText(String.format("%s%s", propertyName, " Resident Directory"));

        EditText searchText = rootview.findViewById(R.id.resident_info);
        // The web portal button is always hidden on this screen, even though a listener is set on
        // it above.
        webPortalBtn.setVisibility(View.GONE);
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // user is typing: reset already started timer (if existing)
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Captured as final so that the task sends the text as it was at this change. If
                // "a" and then "b" are typed within 200 ms, the task scheduled for "a" is
                // cancelled before it runs, so only one request, for "ab", goes out.
                final String searchTerm = s.toString();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread. A task is started only when a
                                // network is connected and the app's connection flag is set.
                                searchKeyTerm = searchTerm;
                                if (isNetworkAvailable() && AppMainActivity.isAppConn) {
                                    getResidents = new GetResidentList(ProfileListFragment.this);
                                    getResidents.execute();
                                }
                            }
                        }, tdelay);
            }
        });
        residentListView = rootview.findViewById(R.id.profile_list_view);

        //To dismiss keyboard when cursor is tapped outside
        rootview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyBoard(v, ProfileListFragment.this.getContext());
                // Returning false lets the touch pass on to the views' other handling after the
                // keyboard is hidden.
                return false;
            }
        });

        residentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.hideKeyBoard(v, ProfileListFragment.this.getContext());
                return false;
            }
        });

        // The first load runs with an empty term. Without a network, only an error dialog shows
        // and the list stays empty.
        if (isNetworkAvailable() && AppMainActivity.isAppConn) {
            getResidents = new GetResidentList(this);
            getResidents.execute();
        } else {
            swal = new SweetAlertDialog(ProfileListFragment.this.getActivity(), SweetAlertDialog.ERROR_TYPE);
            swal.setTitleText("No Network Connection");
            swal.setContentText("Please check that your device and wireless network are active.");
            swal.show();
        }
        return rootview;
    }

    /**
     * Runs on the background thread. Timeout, I/O and JSON failures each become an object with
     * error set to true, a message and code 500, so the caller reads the same keys either way.
     * Other exception types are not caught here.
     */
    private JSONObject getProfileData() {
        ContentValues postParams = new ContentValues();
        postParams.put("mid", mid);
        postParams.put("aid", aid);
        postParams.put("keyterm", searchKeyTerm);
        JSONObject response = null;

        try {
            response = HttpConUtil.HttpConnect(postParams, "resident/getResidentList");
        } catch (final SocketTimeoutException e) {
            response = new JSONObject();
            try {
                response.put("error", true);
                response.put("error_message", "Unable to connect to Network ");
                response.put("response_code", HttpURLConnection.HTTP_INTERNAL_ERROR);
            } catch (JSONException e1) {
                // If building the error object fails, the original exception is logged and the
                // object is returned as far as it was filled.
                Crashlytics.logException(e);
            }
        } catch (final IOException e) {
            response = new JSONObject();
            try {
                response.put("error", true);
                response.put("error_message", "IO Exception " + e.toString());
                response.put("response_code", HttpURLConnection.HTTP_INTERNAL_ERROR);
            } catch (JSONException e1) {
                Crashlytics.logException(e);
            }
        } catch (final JSONException e) {
            response = new JSONObject();
            try {
                response.put("error", true);
                response.put("error_message", "JSON Exception : " + e.toString());
                response.put("response_code", HttpURLConnection.HTTP_INTERNAL_ERROR);
            } catch (JSONException e1) {
                Crashlytics.logException(e);
            }
        }
        return response;

    }

    /**
     * Reads "error", "error_message" and "response_code"; a missing key throws JSONException. The
     * list is refilled only when error is false and the code is 200. Each refill installs a new
     * adapter, so results replace earlier ones rather than appending.
     */
    private void loadResidentList(JSONObject response) throws JSONException {
        boolean error = response.getBoolean("error");
        String errormessage = response.getString("error_message");
        int responseCode = response.getInt("response_code");

        // On error, the server's message shows in a dialog that cannot be cancelled with back or
        // an outside tap.
        if (!error) {
            if (responseCode == HttpURLConnection.HTTP_OK) {
                ArrayList<ProfileList> profileList = new ArrayList<>();
                ProfileListAdapter profileListAdapter = new ProfileListAdapter(rootview.getContext(),
                        profileList);
                JSONObject responsedata = response.getJSONObject("responsedata");
                JSONArray resdata = responsedata.getJSONArray("rdir");
                // The adapter is attached before rows are added, so an empty "rdir" array leaves
                // an empty list on screen.
                residentListView.setAdapter(profileListAdapter);

                if (resdata.length() > 0) {
                    for (int i = 0; i < resdata.length(); i++) {
                        ProfileList plist;
                        JSONObject profileResident = resdata.getJSONObject(i);
                        plist = new ProfileList();
                        // Each key must exist in every entry. A missing key throws and stops the
                        // fill, leaving the rows added so far.
                        plist.rname = profileResident.getString("contactname");
                        plist.unitnum = profileResident.getString("unitid");
                        plist.rid = profileResident.getString("rid");
                        plist.homenum = profileResident.getString("contacthome");
                        plist.cellnum = profileResident.getString("contactcell");
                        plist.worknum = profileResident.getString("contactwork");
                        plist.residenttype = profileResident.getString("residentType");
                        profileListAdapter.add(plist);

                    }
                }
            }

        } else {
            swal = new SweetAlertDialog(getContext(), SweetAlertDialog.ERROR_TYPE);
            swal.setTitleText("Resident Profile List");
            swal.setContentText(errormessage);
            swal.setCancelable(false);
            swal.show();

        }
    }

    /**
     * A static class, so it holds no hidden reference to the fragment; each step fetches the
     * fragment again because it may be gone by then.
     */
    private static class GetResidentList extends AsyncTask<JSONObject, Void, JSONObject> {
        private WeakReference<ProfileListFragment> fragmentReference;

        // only retain a weak reference to the fragment
        GetResidentList(ProfileListFragment context) {
            fragmentReference = new WeakReference<>(context);
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            ProfileListFragment fragment = fragmentReference.get();
            // A fragment already collected has nothing to load into.
            return fragment == null ? null : fragment.getProfileData();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            ProfileListFragment fragment = fragmentReference.get();
            try {
                // A cancelled task or a collected fragment skips the update. Any failure while
                // loading, including missing keys, is logged rather than thrown.
                if (!isCancelled() && fragment != null) {
                    fragment.loadResidentList(result);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        Activity activity = getActivity();
        // The timer thread can call this after the screen was left.
        if (activity == null) {
            return false;
        }
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroyView() {
        // A search still waiting for its delay is dropped with the screen.
        if (timer != null) {
            // Cancelling the Timer also discards its scheduled task, so no request starts after
            // the view is gone.
            timer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * The arguments bundle is empty; it only gives the fragment an arguments object.
     */
    public static ProfileListFragment newInstance() {
        Bundle args = new Bundle();
        ProfileListFragment fragment = new ProfileListFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
