/*
 * Configures a home-screen widget by binding its id to one stored profile's LS value. onCreate
 * reads the widget id from the launching intent, finishes at once if there is none, and presets a
 * cancelled result. Each onResume rebuilds the list of profile LS strings for the RecyclerView.
 * Choosing an entry, or having exactly one profile, calls saveWidget, which records the widget,
 * reports RESULT_OK and refreshes widgets. With no profiles, the login screen is started, and
 * onActivityResult either finishes or saves the widget when login leaves a single profile.
 */
package my.tenet.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import my.tenet.MyWidgetProvider;
import my.tenet.ProfilesRecyclerAdapter;
import my.tenet.R;
import my.tenet.model.WidgetList;
import my.tenet.profiles.ProfilesList;

public class ConfigActivity extends BaseActivity implements ProfilesRecyclerAdapter.OnProfileSelected {

  public static final String WIDGET_PREF = "mytenetwidget_pref";
  public static final String WIDGET_ALPHA = "widget_alpha_";
  public static final String WIDGET_LS = "widget_ls_";
  final String LOG_TAG = "myLogs";
  /**
   * Starts as INVALID_APPWIDGET_ID, so an intent without the extra keeps this value and triggers
   * the early finish below.
   */
  int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
  Intent resultValue;
  private RecyclerView mRecyclerView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(LOG_TAG, "onCreate config");

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      widgetID = extras.getInt(
              AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    // and check its correctness
    if (widgetID == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }

    resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
    // The cancelled result is set first, so backing out or finishing before saveWidget tells the
    // widget host that configuration did not complete, and the host does not add the widget.
    setResult(RESULT_CANCELED, resultValue);

    setContentView(R.layout.config_dialog);

    mRecyclerView = findViewById(R.id.recycleLS);
    mRecyclerView.setHasFixedSize(true);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(layoutManager);
  }


  /**
   * A WidgetList entry is added only when none exists for this id, so an existing binding keeps
   * its old LS. finish() does not stop this method, so MyWidgetProvider.updateWidgets() still runs
   * afterwards.
   */
  public void saveWidget(String ls) {
    WidgetList widgetList = WidgetList.get();
    if (widgetList.getWidgetById(widgetID) == null)
      widgetList.addNewWidget(widgetID, ls);

    setResult(RESULT_OK, resultValue);
    finish();
    MyWidgetProvider.updateWidgets();
  }

  /**
   * Returns each profile's email text (its LS) in list order. With zero profiles it starts the
   * login flow and returns an empty array. With exactly one profile it saves the widget right
   * away, and the activity finishes while the array is still built and returned.
   */
  private String[] getDataSet() {
    ProfilesList profilesList = ProfilesList.get();
    Log.d(LOG_TAG, "MainActivity.listProfiles.size " + profilesList.size());
    if (profilesList.size() < 1) MainActivity.runForLogin(this);
    if (profilesList.size() == 1) {
      String ls_check = profilesList.get(0).getEmail().getText().toString();
      saveWidget(ls_check);
    }
    String[] myDataset = new String[profilesList.size()];
    for (int i = 0; i < profilesList.size(); i++) {
      myDataset[i] = profilesList.get(i).getEmail().getText().toString();
    }
    return myDataset;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(LOG_TAG, "onActivityResult MainActivity.listProfiles.size" +
            " requestCode:" + requestCode + " resultCode:" + resultCode + " Activity.RESULT_OK:" + Activity.RESULT_OK);
    super.onActivityResult(requestCode, resultCode, data);
    // A failed or cancelled login ends configuration with the RESULT_CANCELED already set in
    // onCreate.
    if (requestCode == MainActivity.REQUEST_LOGIN && resultCode != Activity.RESULT_OK) {
      Log.d(LOG_TAG, "onActivityResult MainActivity.listProfiles.size " + ProfilesList.get().size());
      finish();
    }
    if (requestCode == MainActivity.REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
      ProfilesList profilesList = ProfilesList.get();
      // Only the single-profile case saves automatically, using the LS returned by the login
      // screen. With more profiles, onResume runs after this callback and rebuilds the list so the
      // user can pick one.
      if (profilesList.size() == 1) {
        String LS = data.getStringExtra("LS");
        Log.d(LOG_TAG, "LS: " + LS);
        saveWidget(LS);
      }
    }
  }

  @Override
  protected void onResume() {
    Log.d(LOG_TAG, "onResume() MainActivity.listProfiles.size " + ProfilesList.get().size());
    super.onResume(); // Always call the superclass method first

    // The list is rebuilt on every resume, so profiles added by a login started from getDataSet
    // appear when this screen returns.
    String[] myDataset = getDataSet();
    ProfilesRecyclerAdapter adapter = new ProfilesRecyclerAdapter(myDataset, this);
    mRecyclerView.setAdapter(adapter);
  }

  @Override
  public void onProfileSelected(String ls) {
    saveWidget(ls);
  }
}
